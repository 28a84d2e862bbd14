package com.syvorio.jigsawgenius;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import help.HintItem;
import help.HintSequence;
import help.TutorialManager;

import app.util.AnchorPosition;
import app.util.Preconditions;
import app.util.ViewGeometry;

import java.util.ArrayList;

/**
 * Dialog fragment that shows a horizontal strip of themes for the user to quickly pick one to apply
 * immediately.
 */
public final class ThemeDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    private ViewGroup        rootView;
    private ViewGroup        dismissArea;
    private ViewGroup        contentFrame;
    private RecyclerView     themeList;
    private TutorialManager  tourManager;

    /**
     * Handles clicks on individual theme items.
     *
     * @param view     The view that was clicked.
     * @param position The position of the clicked item.
     */
    private void onThemeClicked(View view, int position) {
        // The reported themeNumber is the adapter position, which matches an index into the
        // provider's theme map values in iteration order.
        DialogListener listener = getDialogListener();
        int requestCode = getDialogArgs().getInt("requestCode");

        Bundle data = new Bundle();
        data.putInt("themeNumber", position);

        listener.onDialogResult(requestCode, data);
    }

    /**
     * Binds views from the dialog layout. Currently includes the RecyclerView for the theme list and
     * the dismiss area.
     */
    private void bindViews(ViewGroup rootView) {
        // The lookups are chained: the content frame is searched only under the dismiss area and
        // the list only under the content frame, so the layout must keep that nesting or these
        // return null.
        dismissArea = rootView.findViewById(R.id.themeDismiss);

        contentFrame = dismissArea.findViewById(R.id.themeCellsFrame);

        themeList = contentFrame.findViewById(R.id.themeList);

        // Only the dismiss area gets this listener; theme taps go through the adapter's own
        // callback instead.
        dismissArea.setOnClickListener(this);
    }

    /**
     * Creates a new instance of the fragment, storing the anchor view's bounds in its arguments.
     *
     * @param requestCode Identifier for the request so listeners can distinguish between dialogs.
     * @param anchor      Anchor view whose bounds position the theme strip.
     * @return A configured {@link ThemeDialogFragment}.
     */
    static ThemeDialogFragment newInstance(int requestCode, View anchor) {
        ThemeDialogFragment dialogFragment   = new ThemeDialogFragment();
        Bundle              args             = new Bundle();

        args.putInt("requestCode", requestCode);

        // The anchor bounds below are stored only when a root frame is found; otherwise getInt
        // returns 0 for all four, so the strip sits at the left edge with a width of 0 - 24 = -24.
        BannerLayout sizeSpec = BannerLayout.createTopOnly();
        args.putString("size", sizeSpec.serialize());

        args.putBoolean("allowCancel", true);

        ViewGroup rootFrame = ViewGeometry.findRootFrame(anchor);
        if (rootFrame != null) {
            // Bounds are truncated to int, not rounded; a left of 40.9 is stored as 40.
            RectF anchorBounds = ViewGeometry.getBoundsInAncestor(anchor, rootFrame);
            args.putInt("leftMargin", (int) anchorBounds.left);
            args.putInt("topMargin", (int) anchorBounds.top);
            args.putInt("targetWidth", (int) anchorBounds.width());
            args.putInt("targetHeight", (int) anchorBounds.height());
        }

        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    /**
     * Shows the tutorial introducing the theme selection UI.
     */
    private void showTour() {
        ArrayList<HintItem> hints = new ArrayList<>();

        // Show the theme list.
        hints.add(new HintItem(R.string.tipTheme1, themeList, 0f, AnchorPosition.NONE));

        hints.add(new HintItem(R.string.tipTheme2, themeList, 0f, AnchorPosition.NONE));

        // The key "firstAppearance" must match the one checked in maybeShowTour, or the tour would
        // show again or never.
        tourManager.showHints(new HintSequence(hints), rootView.getRootView(), "firstAppearance");
    }

    /**
     * Prepares the theme list: determines the index of the current theme, sets up the adapter,
     * applies item decorations, and scrolls the list to the active theme.
     */
    private void setupList() {
        // This index is used both as the adapter's selected item and as the initial scroll target,
        // so both must agree on the theme ordering.
        int currentTheme =
                ThemeManager.getInstance(requireContext()).indexOfCurrent();    // Get index of current theme

        themeList.setHasFixedSize(false);
        themeList.addItemDecoration(
                new SpacingItemDecoration(SpacingItemDecoration.Orientation.HORIZONTAL,         // Set item spacing
                        getResources().getDimensionPixelOffset(R.dimen.size30),                          // Spacing from metric
                        false));
        themeList.setLayoutManager(
                new LinearLayoutManager(requireActivity(), LinearLayoutManager.HORIZONTAL,     // Use horizontal scrolling
                        false));
        themeList.setAdapter(
                new ThemeAdapter(requireActivity(),                             // Set adapter
                        currentTheme,                                                   // Current theme
                        this::onThemeClicked));

        themeList.scrollToPosition(currentTheme);                                        // Scroll to theme
    }

    /**
     * Shows the tutorial once on first presentation.
     */
    private void maybeShowTour() {
        // Called from onResume, so the check runs on every return to the foreground; the manager
        // decides whether the tour is still due.
        if (tourManager.shouldShow("firstAppearance", 1, null)) {
            showTour();
        }
    }

    /**
     * Handles clicks on non-recycler dialog controls (currently only the dismiss area).
     *
     * @param view The view that triggered the callback.
     */
    @Override
    public void onClick(View view) {
        DialogListener listener    = getDialogListener();
        int            requestCode = getDialogArgs().getInt("requestCode");

        int id = view.getId();

        // Only the dismiss area is handled here; a click from any other view is ignored.
        if (id == R.id.themeDismiss) {
            // The action carries null data, unlike the theme result which carries a bundle.
            listener.onDialogAction(requestCode, null);
            dismiss();
        }
    }

    /**
     * Called when the fragment is first created. Initializes the tutorial manager.
     *
     * @param savedInstanceState The previously saved state of the fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager needs the activity, so it is created in onCreate rather than at field
        // initialization.
        this.tourManager = new TutorialManager(requireActivity(), "DlgThemes");
    }

    /**
     * Hook point to customize the Dialog. Sets the window background drawable from a color
     * resource.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Add the background drawable.
        Window window = (Window) Preconditions.requireNonNull(dialog.getWindow(), "getWindow() returned null");

        ColorDrawable drawable = new ColorDrawable(getResources().getColor(R.color.dialogShadeBackground, null));
        window.setBackgroundDrawable(drawable);

        return dialog;
    }

    /**
     * Inflates the dialog layout, positions the theme strip relative to the anchor view, and
     * populates the theme list.
     *
     * @param inflater           The {@link LayoutInflater} to use.
     * @param container          Parent view that will host the dialog content.
     * @param savedInstanceState Previously saved state, if any.
     * @return The root view for the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window feature must be requested before content is added, which is why this comes
        // before inflation.
        if (getStyle() == STYLE_NORMAL) {
            getDialogOrThrow().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        rootView = (ViewGroup) inflater.inflate(R.layout.theme_dialog_layout, container, false);
        bindViews(rootView);

        BaseBundle arguments   = getDialogArgs();
        int        leftMargin  = arguments.getInt("leftMargin");
        int        targetWidth = arguments.getInt("targetWidth");

        ViewGroup.MarginLayoutParams marginParams =
                (ViewGroup.MarginLayoutParams) contentFrame.getLayoutParams();

        // The frame is inset 12 px on each side of the anchor: left margin adds 12, width
        // subtracts 24. For an anchor at left 100 and width 300 the frame starts at 112 and is 276
        // wide.
        marginParams.setMargins(leftMargin + 12, 0, 0, 0);
        marginParams.width = targetWidth - 24;

        // The layout params were changed in place, so a new layout pass is requested for them to
        // apply.
        contentFrame.requestLayout();

        setupList();

        return rootView;
    }

    /**
     * Cancels tutorial tips before the fragment leaves the foreground.
     */
    @Override
    public void onPause() {
        // Tips are cancelled before the superclass pause so none stay on screen over a paused
        // dialog.
        tourManager.dismiss();
        super.onPause();
    }

    /**
     * Shows the tutorial, if needed, when the dialog returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        maybeShowTour();
    }

    /**
     * Makes the background of the fragment's root view transparent once the view hierarchy is
     * available.
     *
     * @param view               Root view of the fragment.
     * @param savedInstanceState Previously saved state.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (view instanceof ViewGroup) {
            ViewGroup fragLayout = (ViewGroup) view;

            fragLayout.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * {@link RecyclerView.Adapter} backing the horizontal theme strip. Binds theme swatches and notifies
     * the fragment when a theme is selected.
     */
    private static class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ThemeViewHolder> {
        /**
         * Callback invoked when the user selects a theme from the list.
         */
        interface OnThemeSelectedListener {
            void onItemClick(View view, int position);
        }

        /**
         * View holder that displays a single theme swatch.
         */
        class ThemeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final View swatchView;

            /**
             * Creates a view holder for the provided item view.
             *
             * @param itemView Root view inflated from the theme tile layout.
             */
            ThemeViewHolder(View itemView) {
                super(itemView);

                swatchView = itemView.findViewById(R.id.themeSwatch);

                swatchView.setOnClickListener(this);
            }

            /**
             * Handles tap events on the theme swatch by applying the theme and notifying the listener.
             *
             * @param v The theme swatch view.
             */
            @Override
            public void onClick(View v) {
                // The position is read at click time because the holder may have been rebound to
                // another item since it was created.
                int adapterPosition = getAdapterPosition();

                ThemeManager.Theme theme = themes[adapterPosition];

                // Change the selected item.
                if (adapterPosition != selectedIndex) {
                    ThemeAdapter.this.notifyItemChanged(selectedIndex);
                    ThemeAdapter.this.notifyItemChanged(adapterPosition);

                    selectedIndex = adapterPosition;
                }

                // Set the new theme
                ThemeManager.getInstance(activity).setTheme(theme.name);

                // The position is read again for the callback; it is the same value as
                // adapterPosition unless the data changed in between.
                listener.onItemClick(v, getAdapterPosition());
            }
        }

        private final LayoutInflater                inflater;
        private final Activity                      activity;
        private       int                           selectedIndex;
        private final ThemeManager.Theme[]          themes;
        private final OnThemeSelectedListener       listener;

        /**
         * Creates an adapter configured with the active theme index and callback handler.
         *
         * @param activity      Hosting activity used to access theme metadata.
         * @param selectedIndex Index of the currently applied theme.
         * @param listener      Listener notified when the user selects a theme.
         */
        ThemeAdapter(Activity activity, int selectedIndex, OnThemeSelectedListener listener) {
            this.activity      = activity;
            this.selectedIndex = selectedIndex;
            // The array snapshot fixes the order of items for the adapter's lifetime; later theme
            // map changes are not reflected.
            this.themes        = (ThemeManager.Theme[]) ThemeManager.getInstance(activity).themes.values().toArray(new ThemeManager.Theme[0]);
            this.listener      = listener;

            this.inflater      = LayoutInflater.from(activity);
        }

        /**
         * Binds a theme to the view holder and applies a slight scale if it is currently selected.
         *
         * @param viewHolder Holder representing the view to bind.
         * @param position   Adapter position to obtain theme metadata.
         */
        @Override
        public void onBindViewHolder(ThemeViewHolder viewHolder, int position) {
            ThemeManager.Theme theme = themes[position];   // Get the item to bind

            // Populate the contents of the cell.
            viewHolder.swatchView.setBackground(theme.gameStyle.createBackground(activity, 0.45f));

            // The selected swatch is drawn 13% larger; other positions are reset to 1.0 because
            // holders are reused.
            float scale = (position == selectedIndex) ? 1.13f : 1.0f;

            viewHolder.swatchView.setScaleX(scale);
            viewHolder.swatchView.setScaleY(scale);
        }

        /**
         * Inflates a new theme swatch view and wraps it in a {@link ThemeViewHolder}.
         *
         * @param parent   Parent {@link ViewGroup} requesting the view.
         * @param viewType Unused view type identifier.
         * @return Newly created view holder.
         */
        @Override
        public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.theme_dialog_cell, parent, false);

            // Size the item to wrap its content
            itemView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            return new ThemeViewHolder(itemView);
        }

        /**
         * Returns the total number of selectable themes.
         *
         * @return Size of the theme array.
         */
        @Override
        public int getItemCount() {
            return themes.length;
        }
    }
}
