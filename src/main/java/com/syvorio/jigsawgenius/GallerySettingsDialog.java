/*
 * Settings dialog for the gallery, with two tab pages in a view switcher, a grid of preference
 * checkboxes and a transition spinner. Each checkbox click is written to the shared preferences at
 * once. onCreateView first snapshots the values that affect the gallery. The OK handler compares
 * that snapshot with the stored values and tells the host, through onDialogAction, whether the
 * gallery or the top gallery must be refreshed. Opening on tab 1 marks the shop tab, which keeps
 * the zoom and immersive options disabled.
 */
package com.syvorio.jigsawgenius;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.Spinner;
import android.widget.ViewSwitcher;

import com.google.android.material.tabs.TabLayout;

import app.content.MusicManager;

import app.util.Preconditions;

public final class GallerySettingsDialog extends BaseDialogFragment implements
        View.OnClickListener, AdapterView.OnItemSelectedListener,
        TabLayout.OnTabSelectedListener {

    /**
     * Inflated in onCreateView. Every lookup below goes through it, so no helper may run before
     * then.
     */
    private ViewGroup rootView;
    /**
     * Transition index read from pTransition when the spinner is bound. Spinner changes go
     * straight to preferences and leave this field alone, so at OK it still holds the value the
     * dialog opened with.
     */
    private int transition;
    private ViewSwitcher viewSwitcher;

    /** The theme to use. */
    private ThemeManager.Theme.Colors themeColors;
    /** Remember the non-global options. */
    private boolean galleryCutter, hidePictures, alphaSort;
    /** Whether the dialog was opened on the shop tab. */
    private boolean shopTab;

    /** Configure a checkbox. */
    private void bindCheckBox(int id, String key, boolean defValue) {
        // Clicks go to onClick, which saves the new state under the same key. The initial state is
        // the stored value, or defValue when nothing is stored.
        CheckBox c = rootView.findViewById(id);
        c.setOnClickListener(this);
        c.setChecked(prefs.getBoolean(key, defValue));
    }

    /** Configure a spinner. */
    private void bindSpinner(int id, String key, int defValue) {
        Spinner s = rootView.findViewById(id);
        ArrayAdapter<CharSequence> a = ArrayAdapter.createFromResource(
                requireActivity(), R.array.transition_styles,
                R.layout.spinner_item);
        a.setDropDownViewResource(R.layout.spinner_dropdown_item);
        s.setAdapter(a);
        s.setOnItemSelectedListener(this);
        // A stored index past the end of transition_styles, e.g. 9 when the array has 7 entries,
        // falls back to defValue so setSelection gets a valid index.
        transition = prefs.getInt(key, defValue);
        if (transition >= a.getCount()) {
            transition = defValue;
        }
        s.setSelection(transition);
    }

    /**
     * Creates a new instance of the dialog.
     */
    static GallerySettingsDialog newInstance(int requestCode,
                                             int initialTab) {
        GallerySettingsDialog dialog = new GallerySettingsDialog();
        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        // The large banner layout, with its height spec cleared, travels in the arguments as its
        // serialized string under "size".
        BannerLayout b = BannerLayout.createLargeBanner().clearHeightSpec();
        args.putString("size", b.serialize());
        args.putInt("initialTab", initialTab);
        dialog.setArguments(args);
        return dialog;
    }

    /** Update the number of rows in the grid layout. */
    private void updateRowCount(GridLayout gl) {
        int count = 0;
        for (int i = 0; i < gl.getChildCount(); i++) {
            if (gl.getChildAt(i).getVisibility() == View.VISIBLE) {
                count++;
            }
        }
        // A partly filled last row counts as a row, e.g. 7 visible children in 2 columns give 4
        // rows. The hidden options must be set to GONE before this runs or they are still counted.
        int columnCount = gl.getColumnCount();
        gl.setRowCount((count + columnCount - 1) / columnCount);
    }

    /**
     * Update the enabled flag of a few options. Pinch-to-zoom and immersive
     * are disabled on the shop tab, and the auto filter options can only be
     * adjusted if pinch-to-zoom is enabled.
     */
    private void updateEnabledStates() {
        // Nothing here re-enables these views; shopTab is set once in onCreateView and not changed
        // afterwards.
        if (shopTab) {
            rootView.findViewById(R.id.gPinchToZoomLabel).setEnabled(false);
            rootView.findViewById(R.id.gPinchToZoom).setEnabled(false);
            rootView.findViewById(R.id.gImmersiveLabel).setEnabled(false);
            rootView.findViewById(R.id.gImmersive).setEnabled(false);
        }
        // Read from preferences rather than from the checkbox, so a click handler must save
        // pPinchToZoom before calling this.
        boolean pinchToZoom = prefs.getBoolean("pPinchToZoom", true);
        rootView.findViewById(R.id.gAutoFilter).setEnabled(pinchToZoom);
        rootView.findViewById(R.id.gAnimateToWhite).setEnabled(pinchToZoom);
    }

    /**
     * Updates a preference asynchronously.
     * @param key the key of the preference to set
     * @param value its value
     */
    private void savePreference(String key, boolean value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the OK handler's later reads already see the clicked value.
        prefs.edit().putBoolean(key, value).apply();
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Empty.
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        Animation in, out;
        // The tab index is not consulted: each selection flips the switcher to its other page,
        // using the _right animations when leaving page 0 and the _left ones when leaving page 1.
        if (viewSwitcher.getDisplayedChild() == 0) {
            in = AnimationUtils.loadAnimation(requireActivity(),
                    R.anim.slide_in_right);
            out = AnimationUtils.loadAnimation(requireActivity(),
                    R.anim.slide_out_right);
        } else {
            in = AnimationUtils.loadAnimation(requireActivity(),
                    R.anim.slide_in_left);
            out = AnimationUtils.loadAnimation(requireActivity(),
                    R.anim.slide_out_left);
        }
        viewSwitcher.setInAnimation(in);
        viewSwitcher.setOutAnimation(out);
        // A ViewSwitcher holds two children, so showNext alternates between them.
        viewSwitcher.showNext();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // Empty.
    }

    @Override
    public void onClick(View v) {
        // The host callback and request code are fetched for every click; each branch below
        // returns once it has handled its view.
        DialogListener callback = getDialogListener();
        int reqCode = getDialogArgs().getInt("requestCode");

        if (v.getId() == R.id.gdOkButton) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("yes", true);
            // Compares the values captured when the dialog opened with what the handlers have
            // stored since. For example, hidePictures captured as false with pHidePictures now
            // true sets refreshGallery.
            if (transition != prefs.getInt("pTransition", 1)
                    || galleryCutter
                    != prefs.getBoolean("pGalleryCutter", true)
                    || hidePictures
                    != prefs.getBoolean("pHidePictures", false)) {
                bundle.putBoolean("refreshGallery", true);
            }
            // A sort change on its own sets refreshTopGallery without refreshGallery.
            if (alphaSort
                    != prefs.getBoolean("pAlphaSort", false)) {
                bundle.putBoolean("refreshTopGallery", true);
            }
            // The bundle always carries yes=true; the refresh flags appear only when they are set.
            callback.onDialogAction(reqCode, bundle);
            dismiss();
            return;
        }

        if (v.getId() == R.id.gMusicRequired) {
            // Pause flag 1 is raised when music is unchecked and cleared when it is checked.
            boolean checked = ((CheckBox) v).isChecked();
            savePreference("pMusicRequired", checked);
            MusicManager.getInstance(requireContext())
                    .setPauseFlag(1, !checked);
            return;
        }

        if (v.getId() == R.id.gSoundRequired) {
            savePreference("pSoundRequired", ((CheckBox) v).isChecked());
            return;
        }

        if (v.getId() == R.id.gFlashRequired) {
            savePreference("pFlashRequired", ((CheckBox) v).isChecked());
            return;
        }

        if (v.getId() == R.id.gImmersive) {
            savePreference("pImmersive", ((CheckBox) v).isChecked());
            return;
        }

        if (v.getId() == R.id.gRightHanded) {
            savePreference("pRightHanded", ((CheckBox) v).isChecked());
            // Unlike the other toggles, handedness is reported to the host at once through
            // onDialogResult, while the dialog stays open.
            Bundle bundle = new Bundle();
            bundle.putString("action", "handedNess");
            callback.onDialogResult(reqCode, bundle);
            return;
        }

        if (v.getId() == R.id.gEdgesSelected) {
            savePreference("pEdgesSelected", ((CheckBox) v).isChecked());
            return;
        }

        if (v.getId() == R.id.gHidePictures) {
            savePreference("pHidePictures", ((CheckBox) v).isChecked());
            return;
        }

        if (v.getId() == R.id.gPinchToZoom) {
            savePreference("pPinchToZoom", ((CheckBox) v).isChecked());
            // Runs after the save because updateEnabledStates reads pPinchToZoom from preferences.
            updateEnabledStates();
            return;
        }

        if (v.getId() == R.id.gAnimateToWhite) {
            // This checkbox is stored under pAutoFilter, the same key bindCheckBox read for it.
            savePreference("pAutoFilter", ((CheckBox) v).isChecked());
            return;
        }

        if (v.getId() == R.id.gAlphaSort) {
            savePreference("pAlphaSort", ((CheckBox) v).isChecked());
            return;
        }

        if (v.getId() == R.id.gGalleryCutter) {
            savePreference("pGalleryCutter", ((CheckBox) v).isChecked());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retrieve the current theme.
        themeColors = theme.currentTheme;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // requestWindowFeature has to be called before the dialog's content is set, which is why
        // it runs here and not in onViewCreated.
        if (getStyle() == STYLE_NORMAL) {
            // Allow an icon to the left of the dialog title.
            getDialogOrThrow().requestWindowFeature(Window.FEATURE_LEFT_ICON);
        }

        rootView = (ViewGroup) inflater.inflate(
                R.layout.gallery_dialog, container, false);

        int initialTab = getDialogArgs().getInt("initialTab");
        // Tab index 1 is the shop tab; any other value leaves shopTab false.
        shopTab = initialTab == 1;

        viewSwitcher = rootView.findViewById(R.id.g_cluster_id);
        TabLayout tabLayout = rootView.findViewById(R.id.gTabLayout);

        // Uses the accent colour taken from the theme in onCreate.
        tabLayout.setSelectedTabIndicatorColor(themeColors.accentColor);
        // The listener is registered before the initial tab is selected, so selecting it also runs
        // the slide animation in onTabSelected.
        tabLayout.addOnTabSelectedListener(this);
        ((TabLayout.Tab) Preconditions.requireNonNull(tabLayout.getTabAt(
                initialTab), "getTabAt() returned null"))
                .select();

        // The OK button.
        rootView.findViewById(R.id.gdOkButton).setOnClickListener(this);

        // The checkboxes.
        bindCheckBox(R.id.gMusicRequired, "pMusicRequired", true);
        bindCheckBox(R.id.gSoundRequired, "pSoundRequired", true);
        bindCheckBox(R.id.gFlashRequired, "pFlashRequired", true);
        bindCheckBox(R.id.gImmersive, "pImmersive", true);
        bindCheckBox(R.id.gRightHanded, "pRightHanded", true);
        bindCheckBox(R.id.gEdgesSelected, "pEdgesSelected", true);
        bindCheckBox(R.id.gHidePictures, "pHidePictures", false);
        bindCheckBox(R.id.gPinchToZoom, "pPinchToZoom", true);
        bindCheckBox(R.id.gAnimateToWhite, "pAutoFilter", true);
        bindCheckBox(R.id.gAlphaSort, "pAlphaSort", false);

        // The transition style spinner.
        bindSpinner(R.id.gTransitionStyle, "pTransition", 0);

        // Bound like the others even though it is hidden below, so its checked state still mirrors
        // the stored value.
        bindCheckBox(R.id.gGalleryCutter, "pGalleryCutter", true);

        // Remember the non-global options so we can see if they have changed.
        galleryCutter = prefs.getBoolean("pGalleryCutter", true);
        hidePictures = prefs.getBoolean("pHidePictures", false);
        alphaSort = prefs.getBoolean("pAlphaSort", false);

        // Hide the options that are not offered.
        rootView.findViewById(R.id.gdGalleryLabel1).setVisibility(View.GONE);
        rootView.findViewById(R.id.gGalleryCutter).setVisibility(View.GONE);
        rootView.findViewById(R.id.gdTransition).setVisibility(View.GONE);
        rootView.findViewById(R.id.gTransitionStyle).setVisibility(View.GONE);
        rootView.findViewById(R.id.gImmersiveLabel).setVisibility(View.GONE);
        rootView.findViewById(R.id.gImmersive).setVisibility(View.GONE);

        // Update row counts.
        GridLayout gl = rootView.findViewById(R.id.gdGallery1Options);
        // Runs after the GONE calls above so the hidden options take no rows.
        updateRowCount(gl);
        gl = rootView.findViewById(R.id.gdGallery2Options);
        updateRowCount(gl);

        // Runs last, once every view it touches has been bound.
        updateEnabledStates();
        return rootView;
    }

    @Override
    public void onItemSelected(
            AdapterView<?> parent, View view, int position, long id) {
        // Saves the position at once. The transition field keeps the opening value so the OK
        // handler can detect the change.
        prefs.edit().putInt("pTransition", position).apply();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sets the icon whose feature onCreateView requested, so both places test the same style
        // condition.
        if (getStyle() == STYLE_NORMAL) {
            // Set the icon to the left of the title.
            Dialog dialog = getDialogOrThrow();
            dialog.setFeatureDrawableResource(
                    Window.FEATURE_LEFT_ICON,
                    R.drawable.theme_progress_gallery_settings_dialog_dark);

            // Set the dialog's title.
            dialog.setTitle(R.string.gGallerySettingsTitle);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Empty.
    }
}
