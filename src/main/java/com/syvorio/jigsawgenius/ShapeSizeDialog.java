/*
 * Lets the player choose a piece shape, a puzzle size, rotation and oval pieces before cutting a
 * picture, and stores each choice in prefs as soon as it changes. onCreate builds the colour lists
 * and reads the size count. onCreateView restores and clamps the saved choices, loads tinted icons
 * and wires the buttons, and onViewCreated then styles the panels. Each click updates the
 * selection, the rotation icon, the OK label and which buttons are enabled, while OK or Cancel
 * sends a yes or no result with the request code. Tutorial hints are shown on resume and dismissed
 * on pause.
 */
package com.syvorio.jigsawgenius;

import androidx.core.view.ViewCompat;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.gridlayout.widget.GridLayout;

import androidx.core.content.ContextCompat;

import androidx.core.graphics.drawable.DrawableCompat;

import app.util.AnchorPosition;
import app.util.FileUtils;

import help.HintItem;
import help.HintSequence;
import help.TutorialManager;

import java.util.ArrayList;

public final class ShapeSizeDialog extends BaseDialogFragment
	implements View.OnClickListener
{
	/**
	 * Indexed by shape button position; the rotated array keeps the same order, so one shapeIndex
	 * picks matching icons in both.
	 */
	private static final int[] shapeImageIds = {
		R.drawable.rect_icon, R.drawable.square_icon, R.drawable.tri_icon,
		R.drawable.hex_icon, R.drawable.tri_octagon_icon
	};
	private static final int[] rotatedShapeImageIds = {
		R.drawable.rotate_rect_icon, R.drawable.rotate_square_icon, R.drawable.rotate_tri_icon,
		R.drawable.rotate_hex_icon,	R.drawable.rotate_tri_octagon_icon
	};
	private final Drawable[] shapeDrawables = new Drawable[shapeImageIds.length];
	private final Drawable[] rotatedShapeDrawables = new Drawable[rotatedShapeImageIds.length];
	private ViewGroup rootView;
	private ViewGroup shapesGroup;
	private ViewGroup footerGroup;
	private GridLayout sizeGrid;
	private ImageButton helpButton;
	private Button okButton;
	private Button cancelButton;
	private ImageButton ovalButton;
	private Drawable ovalIcon;
	private ImageButton rotationButton;
	/**
	 * preferences is the per-puzzle store named by puzzleUid, separate from prefs, which holds the
	 * js* selection keys.
	 */
	private SharedPreferences preferences;
	private String puzzleUid;
	private int pictureNumber;
	private Resources resources;
	private TutorialManager tipHelper;
	/**
	 * sizeCount comes from the number_of_sizes integer resource in onCreate and bounds every size
	 * index.
	 */
	private int sizeCount;
	private int sizeIndex;
	private int shapeIndex;
	private boolean rotationSupported;
	private boolean ovalSelected;
	private ThemeManager.Theme.DialogColors themeStyle;
	private ColorStateList tintColors;
	private ColorStateList textColors;

	/**
	 * Each icon is wrapped and tinted with tintColors, so tintColors must exist first; onCreate
	 * builds it before onCreateView calls loadDrawables.
	 */
	private Drawable loadDrawable(int drawableId) {
		Drawable d = DrawableCompat.wrap(ContextCompat.getDrawable(requireContext(), drawableId));
		DrawableCompat.setTintList(d, tintColors);
		return d;
	}
	/**
	 * True only when rotation has never been recorded as used, at least 7 sessions have been
	 * counted and the stats count exceeds 10. For example, 7 sessions with a count of 10 still
	 * returns false.
	 */
	private boolean shouldShowRotationPrompt(TutorialManager.Stats stats) {
		return tipHelper.getUseCount("usedRotation") <= 0 && tipHelper.getSessionCount() >= 7 &&
			stats.getCount() > 10;
	}
	private void loadDrawables() {
		for (int i = 0; i < shapeImageIds.length; ++i) {
			shapeDrawables[i] = loadDrawable(shapeImageIds[i]);
		}
		for (int i = 0; i < rotatedShapeImageIds.length; ++i) {
			rotatedShapeDrawables[i] = loadDrawable(rotatedShapeImageIds[i]);
		}
		ovalIcon = loadDrawable(R.drawable.oval_button);
	}
	/**
	 * Reads the four selection keys, then clamps them. With oval pieces, only shape 0 and sizes
	 * below min(sizeCount, 5) are allowed; otherwise any size below sizeCount and shapes 0 to 4
	 * are allowed. Out-of-range values reset to 0, so a stored size of 8 with sizeCount 6 becomes
	 * 0, and any change is written back at once.
	 */
	private void restoreState() {
		shapeIndex = prefs.getInt("jsShapeNumber", 0);
		sizeIndex = prefs.getInt("jsSizeNumber", 0);
		rotationSupported = prefs.getBoolean("jsRotationSupport", false);
		ovalSelected = prefs.getBoolean("jsOvalSelected", false);
		int oldSize = sizeIndex;
		int oldShape = shapeIndex;
		if (ovalSelected) {
			shapeIndex = 0;
			int maxSize = Math.min(sizeCount, 5);
			sizeIndex = (sizeIndex >= 0 && sizeIndex < maxSize
				? sizeIndex : 0);
		} else {
			sizeIndex = (sizeIndex >= 0 && sizeIndex < sizeCount
				? sizeIndex : 0);
			shapeIndex = (shapeIndex >= 0 && shapeIndex < 5 ? shapeIndex : 0);
		}
		if (sizeIndex != oldSize || shapeIndex != oldShape) {
			savePreferences();
		}
	}
	/**
	 * Depends on loadDrawables having filled shapeDrawables, one icon per shape button, so the
	 * layout must not hold more shape buttons than there are icons.
	 */
	private void bindViews(ViewGroup rootView) {
		shapesGroup = (ViewGroup)rootView.findViewById(R.id.shapes);
		footerGroup = (ViewGroup)rootView.findViewById(R.id.footer);
		sizeGrid = (GridLayout)rootView.findViewById(R.id.size);
		helpButton = (ImageButton)rootView.findViewById(R.id.help_button);
		cancelButton = (Button)rootView.findViewById(R.id.cancel_button);
		okButton = (Button)rootView.findViewById(R.id.ok_button);
		// Sizes are laid out in two rows with the column count rounded up: 9 sizes give (9 + 1) /
		// 2 = 5 columns.
		int sizeColumnCount = (sizeCount + 1) / 2;
		sizeGrid.setColumnCount(sizeColumnCount);
		sizeGrid.setRowCount(2);
		helpButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		ovalButton = (ImageButton)rootView.findViewById(R.id.oval_button);
		ovalButton.setImageDrawable(ovalIcon);
		ovalButton.setOnClickListener(this);
		rotationButton = (ImageButton)rootView.findViewById(R.id.rotation);
		rotationButton.setOnClickListener(this);
		for (int i = 0; i < shapesGroup.getChildCount(); ++i) {
			Button b = (Button)shapesGroup.getChildAt(i);
			b.setOnClickListener(this);
			b.setCompoundDrawablesWithIntrinsicBounds(null,
				shapeDrawables[i], null, null);
		}
		// Walks backwards so that removing surplus buttons at index sizeCount and above does not
		// shift the indices still to be visited.
		for (int i = sizeGrid.getChildCount(); i-- > 0; ) {
			Button b = (Button)sizeGrid.getChildAt(i);
			if (i >= sizeCount) {
				sizeGrid.removeView(b);
			} else {
				b.setOnClickListener(this);
			}
		}
		int oldIndex = shapeIndex;
		int oldSizeIndex = sizeIndex;
		// The shape selection moves down to the nearest visible button, stopping at 0, so a hidden
		// shape button is not left selected; the size index is likewise capped at sizeCount - 1.
		shapeIndex = Math.min(shapeIndex, shapesGroup.getChildCount() - 1);
		while (shapeIndex > 0 && shapesGroup.getChildAt(shapeIndex)
			.getVisibility() != View.VISIBLE) {
			--shapeIndex;
		}
		shapesGroup.getChildAt(shapeIndex).setSelected(true);
		sizeIndex = Math.min(sizeIndex, sizeCount - 1);
		sizeGrid.getChildAt(sizeIndex).setSelected(true);
		if (sizeIndex != oldSizeIndex || shapeIndex != oldIndex) {
			savePreferences();
		}
	}
	/**
	 * Scales each RGB channel by scaleFactor and keeps alpha, so 0.8 turns a channel of 200 into
	 * 160. The cap at 255 only matters for factors above 1.
	 */
	private int darken(int inputColor, float scaleFactor) {
		int a = Color.alpha(inputColor);
		int r = Math.round(Color.red(inputColor) * scaleFactor);
		int g = Math.round(Color.green(inputColor) * scaleFactor);
		int b = Math.round(Color.blue(inputColor) * scaleFactor);
		return Color.argb(a,
			Math.min(r,255), Math.min(g,255), Math.min(b,255));
	}
	static ShapeSizeDialog newInstance(int requestCode, String uid,
		int pictureNumber) {
		ShapeSizeDialog f = new ShapeSizeDialog();
		Bundle args = new Bundle();
		BannerLayout layout = BannerLayout.createStandardBanner();
		// The standard banner spec is serialized without its height spec and marked for small
		// screens only, then stored under size.
		String sSize = layout.clearHeightSpec().withSmallScreenOnly().serialize();
		args.putInt("requestCode", requestCode);
		args.putString("size", sSize);
		args.putString("uid", uid);
		args.putInt("pictureNumber", pictureNumber);
		f.setArguments(args);
		return f;
	}
	private void showFirstAppearanceTip() {
		ArrayList<HintItem> items = new ArrayList<>();
		items.add(new HintItem(R.string.tip_new_shape_and_size, helpButton,
			0, AnchorPosition.AUTO));
		tipHelper.showHints(new HintSequence(items),
			rootView.getRootView(), "explainNewSizes", "firstAppearance");
	}
	private void showHelpTips() {
		ArrayList<HintItem> items = new ArrayList<>();

		items.add(new HintItem(R.string.tip_shape, shapesGroup,
			0, AnchorPosition.TOP_CENTER));
		items.add(new HintItem(R.string.tip_size, footerGroup,
			0, AnchorPosition.BOTTOM_CENTER));

		AnchorPosition pinRight = AnchorPosition.BOTTOM_RIGHT;
		items.add(new HintItem(R.string.tip_rotation, rotationButton,
			0, pinRight));
		items.add(new HintItem(R.string.tip_oval_shaped_pieces, ovalButton,
			0, pinRight));
		items.add(new HintItem(R.string.tip_cut_with_these_settings, okButton,
			0, pinRight));

		tipHelper.showHints(new HintSequence(items), rootView.getRootView());
	}
	private void showExplainSizesTip() {
		ArrayList<HintItem> items = new ArrayList<>();
		items.add(new HintItem(R.string.tip_five_new_sizes, rootView, 0,
			AnchorPosition.NONE));
		items.add(new HintItem(R.string.tip_explain_new_sizes, sizeGrid,
			0, AnchorPosition.BOTTOM_CENTER));
		tipHelper.showHints(new HintSequence(items), rootView.getRootView(),
			"explainNewSizes");
	}
	private void showRotationTip() {
		ArrayList<HintItem> items = new ArrayList<>();
		items.add(new HintItem(R.string.tip_try_rotation, rotationButton, 0,
			AnchorPosition.BOTTOM_RIGHT));
		tipHelper.showHints(new HintSequence(items), rootView.getRootView(),
			"promptRotation");
	}
	/**
	 * Writes all four selection keys in one apply, so each save replaces the whole stored
	 * selection.
	 */
	private void savePreferences() {
		prefs.edit()
			.putInt("jsShapeNumber", shapeIndex)
			.putInt("jsSizeNumber", sizeIndex)
			.putBoolean("jsRotationSupport", rotationSupported)
			.putBoolean("jsOvalSelected", ovalSelected)
			.apply();
	}
	private void updateEnabledStates() {
		// Oval pieces are only allowed with the first shape and the first five sizes; if the
		// selection breaks this, the oval flag is cleared and saved. While ovals are on, only
		// those five sizes and the first shape stay enabled, which keeps clicks inside that range.
		if (ovalSelected && (sizeIndex >= 5 || shapeIndex >= 1)) {
			ovalSelected = false;
			savePreferences();
		}
		int enabledSizes = sizeCount;
		int enabledShapes = shapesGroup.getChildCount();
		if (ovalSelected) {
			enabledSizes = 5;
			enabledShapes = 1;
		}
		ovalButton.setEnabled(sizeIndex < 5 && shapeIndex < 1);
		for (int i = 0; i < shapesGroup.getChildCount(); ++i) {
			shapesGroup.getChildAt(i).setEnabled(i < enabledShapes);
		}
		for (int i = 0; i < sizeGrid.getChildCount(); ++i) {
			sizeGrid.getChildAt(i).setEnabled(i < enabledSizes);
		}
	}
	/**
	 * Recurses into nested groups. Buttons and image buttons get textColors as background tint,
	 * which switches on selection. Plain Buttons also get tintColors on their text and compound
	 * icons, which switches on enabled state.
	 */
	private void styleViews(ViewGroup container) {
		for (int i = 0; i < container.getChildCount(); ++i) {
			View child = container.getChildAt(i);
			if (child instanceof ViewGroup) {
				styleViews((ViewGroup)child);
			} else if (child instanceof Button ||
				child instanceof ImageButton) {
				ViewCompat.setBackgroundTintList(child, textColors);
				if (child instanceof Button) {
					TextView b = (Button)child;
					b.setTextColor(tintColors);
					TextViewCompat.setCompoundDrawableTintList(b, tintColors);
				}
			}
		}
	}
	/**
	 * The rotation button shows the current shape's icon, in its rotated form when rotation is on,
	 * and the oval button's selection is refreshed at the same time.
	 */
	private void updateShapeImage(int shapeIndex) {
		if (rotationSupported) {
			rotationButton.setImageDrawable(rotatedShapeDrawables[shapeIndex]);
		} else {
			rotationButton.setImageDrawable(shapeDrawables[shapeIndex]);
		}
		setRotationSelected(rotationSupported);
		setOvalSelected(ovalSelected);
	}
	private void setOvalSelected(boolean selected) {
		ovalButton.setSelected(selected);
	}
	private void updateOkLabel() {
		// The key hashes the puzzle uid, the picture number, the cutter file, the rotation flag
		// and an oval marker of true or empty. If the per-puzzle preferences already hold that
		// key, the OK button shows correctImage; otherwise it shows new_puzzle.
		CutterCollection cutters = CutterCollection.getInstance(requireContext());
		CutterCollection.Cutter cutter = (!ovalSelected ?
			cutters.getCutter(sizeIndex, shapeIndex) :
			cutters.getOvalCutter(sizeIndex, shapeIndex));
		String cutterName = cutter.getCutterFile();
		String key = FileUtils.hashStrings(puzzleUid,
			Integer.toString(pictureNumber), cutterName,
			Boolean.toString(rotationSupported), ovalSelected ? "true" : "");
		if (preferences.contains(key)) {
			okButton.setText(R.string.correctImage);
		} else {
			okButton.setText(R.string.new_puzzle);
		}
	}
	private void setRotationSelected(boolean selected) {
		rotationButton.setSelected(selected);
	}
	/**
	 * At most one tip sequence starts per resume, in this priority order; the rotation prompt
	 * passes shouldShowRotationPrompt as its extra condition.
	 */
	private void showPendingTips() {
		if (tipHelper.shouldShow("firstAppearance", 1, null)) {
			showFirstAppearanceTip();
		} else if (tipHelper.shouldShow("explainNewSizes", 1, null)) {
			showExplainSizesTip();
		} else if (tipHelper.shouldShow("promptRotation", 3, (stats) -> {
			return shouldShowRotationPrompt(stats);
		})) {
			showRotationTip();
		}
	}
	@Override
	public void onClick(View v) {
		DialogListener listener = getDialogListener();
		Bundle args = getDialogArgs();
		int requestCode = args.getInt("requestCode");
		int id = v.getId();
		// Shape and size buttons are recognised by their parent group, so the clicked button's
		// position becomes the new index and the other buttons are deselected.
		if (v.getParent() == shapesGroup) {
			for (int i = 0; i < shapesGroup.getChildCount(); ++i) {
				View child = shapesGroup.getChildAt(i);
				if (child == v) {
					shapeIndex = i;
					savePreferences();
					child.setSelected(true);
				} else {
					child.setSelected(false);
				}
			}
			updateShapeImage(shapeIndex);
			updateOkLabel();
			updateEnabledStates();
		} else if (v.getParent() == sizeGrid) {
			for (int i = 0; i < sizeGrid.getChildCount(); ++i) {
				View child = sizeGrid.getChildAt(i);
				if (child == v) {
					sizeIndex = i;
					savePreferences();
					child.setSelected(true);
				} else {
					child.setSelected(false);
				}
			}
			updateOkLabel();
			updateEnabledStates();
		} else if (id == R.id.rotation) {
			rotationSupported = !rotationSupported;
			setRotationSelected(rotationSupported);
			savePreferences();
			updateOkLabel();
			updateShapeImage(shapeIndex);
		} else if (id == R.id.oval_button) {
			ovalSelected = !ovalSelected;
			setOvalSelected(ovalSelected);
			savePreferences();
			updateOkLabel();
			updateEnabledStates();
		} else if (id == R.id.help_button) {
			showHelpTips();
		} else if (id == R.id.ok_button) {
			//Proceed with new puzzle:
			if (rotationSupported) {
				tipHelper.recordUse("usedRotation");
			}
			// The result carries only the uid and picture number; the chosen shape, size and flags
			// stay in prefs, where each click already saved them.
			Bundle result = new Bundle();
			result.putBoolean("yes", true);
			result.putString("uid", puzzleUid);
			result.putInt("pictureNumber", pictureNumber);
			listener.onDialogAction(requestCode, result);
			dismiss();
		} else if (id == R.id.cancel_button) {
			Bundle result = new Bundle();
			result.putBoolean("no", true);
			listener.onDialogAction(requestCode, result);
			dismiss();
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// tintColors maps enabled and disabled to the theme text colours. textColors maps
		// unselected to the button colour darkened to 80% and selected to the selected button
		// colour.
		themeStyle = theme.dialogColors;
		tintColors = new ColorStateList(
			new int[][]{
				new int[] {android.R.attr.state_enabled},
				new int[] {-android.R.attr.state_enabled}
			},
			new int[] {
				themeStyle.textColor, themeStyle.disabledTextColor
			}
		);
		textColors = new ColorStateList(
			new int[][]{ new int[]{-android.R.attr.state_selected},
				new int[]{android.R.attr.state_selected}
			},
			new int[]{
				darken(themeStyle.buttonColor, 0.8f),
				themeStyle.selectedButtonColor
			}
		);
		// Created with the DlgPlay name; its session and use counts drive the rotation prompt.
		tipHelper = new TutorialManager(requireActivity(), "DlgPlay");
		resources = requireActivity().getResources();
		sizeCount = resources.getInteger(R.integer.number_of_sizes);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		rootView = (ViewGroup)inflater.inflate(R.layout.shape_size_dialog,
			container, false);
		final Bundle args = getDialogArgs();
		puzzleUid = args.getString("uid");
		pictureNumber = args.getInt("pictureNumber");
		// Mode 0 is Context.MODE_PRIVATE, and the file is named after the puzzle uid.
		preferences = requireActivity().getSharedPreferences(puzzleUid, 0);
		// Order matters: restoreState needs sizeCount from onCreate, bindViews needs the drawables
		// and clamped indices, and the update calls need the bound views.
		restoreState();
		loadDrawables();
		bindViews(rootView);
		updateShapeImage(shapeIndex);
		updateOkLabel();
		updateEnabledStates();
		return rootView;
	}
	@Override
	public void onPause() {
		super.onPause();

		// Open hints are dismissed on pause; showPendingTips picks them up again on resume.
		tipHelper.dismiss();
	}
	@Override
	public void onResume() {
		super.onResume();

		showPendingTips();
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (view instanceof ViewGroup) {
			ViewGroup dlgRoot = (ViewGroup)view;

			final int[] subPanelIds = { R.id.shape_size, R.id.cut_prefs,
				R.id.footer, R.id.shapes
			};

			// The border is one density-independent pixel, rounded and at least 1, so a density of
			// 2.625 gives 3 pixels.
			final int pixel = 1;
			int pixels = Math.max(1,
				Math.round(pixel * getResources().getDisplayMetrics().density));
			for (int i = 0; i < subPanelIds.length; ++i) {
				View child = dlgRoot.findViewById(subPanelIds[i]);
				// Only LinearLayout panels are styled: a GradientDrawable background gets the
				// theme border, and every button inside is tinted.
				if (child instanceof LinearLayout) {
					Drawable background = child.getBackground();
					if (background instanceof GradientDrawable) {
						GradientDrawable qRect = (GradientDrawable)background;
					    qRect.setStroke(pixels, themeStyle.borderColor);
					}
					styleViews((LinearLayout)child);
				}
			}
			// helpButton is bound in onCreateView, which runs before this method.
			helpButton.setColorFilter(themeStyle.iconColor);
		}
	}
}
