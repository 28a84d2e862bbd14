/*
 * Base for the app's dialog fragments. onCreate reads the theme, preferences, style, size and
 * immersive setting from the arguments bundle, onStart applies the requested window size, and
 * onViewCreated installs an insets listener, recolours the view tree and hides the system bars.
 * Immersive mode hides the bars unless the "pImmersive" preference is off or the
 * "suppressImmersiveMode" argument is set. While the soft keyboard shows, a main-thread handler
 * polls every 750 ms and reapplies immersive mode once the keyboard is gone. Creation and
 * cancellation are reported with the "requestCode" argument to a DialogListener, which is the
 * parent fragment or else the activity.
 */
package com.syvorio.jigsawgenius;

import androidx.core.graphics.Insets;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.widget.CompoundButtonCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import app.util.Preconditions;
import app.util.WriteOnceHolder;

/**
 * Subclasses need an arguments bundle before onCreate, because getDialogArgs throws when there is
 * none.
 */
abstract class BaseDialogFragment extends AppCompatDialogFragment {
	public ConsentManager consentManager;
	public SharedPreferences prefs;
	public ThemeManager.Theme theme;
	/**
	 * DialogStyle value chosen in onCreate and passed again to setStyle by applySize.
	 */
	private int style;
	/**
	 * Zero leaves that dimension at the window default. onStart copies only positive values.
	 */
	private int width = 0;
	private int height = 0;
	private int windowGravity = 0;
	/**
	 * Created in onCreate, so neither immersive task may be posted before then.
	 */
	private Handler handler;
	private final Runnable immersiveRecheckTask = () -> this.recheckImmersive();
	private final Runnable immersiveApplyTask = () -> this.applyImmersiveMode();
	private boolean suppressImmersive = false;
	/**
	 * One holder per side, read by onApplyWindowInsets on every insets pass to get the base
	 * padding.
	 */
	private final WriteOnceHolder leftPadding = new WriteOnceHolder();
	private final WriteOnceHolder topPadding = new WriteOnceHolder();
	private final WriteOnceHolder rightPadding = new WriteOnceHolder();
	private final WriteOnceHolder bottomPadding = new WriteOnceHolder();
	
	/**
	 * Reposts itself every 750 ms while the keyboard is up. Once the root insets show the keyboard
	 * hidden, it stops polling and schedules applyImmersiveMode 750 ms later. Without a view or
	 * insets it keeps polling until onPause clears the handler.
	 */
	private void recheckImmersive() {
		this.handler.removeCallbacks(this.immersiveRecheckTask);
		this.handler.postDelayed(this.immersiveRecheckTask, 750L);
		if (this.getView() != null) {
			WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(this.getView());
			if (insets != null && !insets.isVisible(WindowInsetsCompat.Type.ime())) {
				this.handler.removeCallbacks(this.immersiveRecheckTask);
				this.handler.postDelayed(this.immersiveApplyTask, 750L);
			}
		}
	}
	
	/**
	 * Does nothing unless immersive mode is on and both the dialog and its window exist. It first
	 * lets content draw behind the bars through applyInsets(false), then hides the bars, which a
	 * swipe can show for a moment.
	 */
	private void applyImmersiveMode() {
		if (this.isImmersive()) {
			Dialog dialog = this.getDialog();
			if (dialog != null) {
				Window window = dialog.getWindow();
				if (window != null) {
					WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
					this.applyInsets(window, false);
					controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
					controller.hide(WindowInsetsCompat.Type.systemBars());
				}
			}
		}
	}
	
	/**
	 * Callback handed to BannerLayout in onCreate. It stores the size and gravity for onStart.
	 */
	private void applySize(final int themeResId, final int width, final int height, final int gravity) {
		// The existing style field is passed as the style and the given themeResId as the theme.
		this.setStyle(this.style, themeResId);
		this.width = width;
		this.height = height;
		this.windowGravity = gravity;
	}
	
	private void notifyDialogCreated() {
		// The listener is resolved as in getDialogListener(), so a parent fragment takes precedence
		// over the activity.
		DialogListener listener = getDialogListener();
		listener.onDialogCreated(getDialogArgs().getInt("requestCode"));
	}
	
	public int getWindowGravity() {
		return this.windowGravity;
	}
	
	/**
	 * A ClassCastException is thrown if the parent fragment, or the activity when there is no
	 * parent, does not implement DialogListener.
	 */
	DialogListener getDialogListener() {
		Fragment parent = getParentFragment();
		if (parent != null) return (DialogListener) parent;
		DialogListener listener = (DialogListener) requireActivity();
		return listener;
	}
	
	/**
	 * Throws with this message when no arguments were set, so every argument read depends on the
	 * bundle being present.
	 */
	Bundle getDialogArgs() {
		return Preconditions.requireNonNull(this.getArguments(), "getArguments() returned null");
	}
	
	Dialog getDialogOrThrow() {
		return Preconditions.requireNonNull(this.getDialog(), "getDialog() returned null");
	}
	
	int getStyle() {
		return this.style;
	}
	
	/**
	 * The suppress flag wins. Otherwise the preference decides, and it defaults to on.
	 */
	public boolean isImmersive() {
		if (this.suppressImmersive) return false;
		return this.prefs.getBoolean("pImmersive", true);
	}
	
	/**
	 * Runs for each insets dispatch to the root view. A visible keyboard starts the recheck
	 * polling. In immersive mode only cutout insets are added because the bars are hidden;
	 * otherwise the system bar insets are added too.
	 */
	protected WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
		if (insets.isVisible(WindowInsetsCompat.Type.ime())) {
			this.handler.postDelayed(this.immersiveRecheckTask, 750L);
		}
		Insets systemInsets;
		if (this.isImmersive()) {
			systemInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
		} else {
			systemInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.systemBars());
		}
		
		// Each side is the holder's getOrSet result for the view's current padding plus the inset.
		// For example, a holder value of 16 and a top cutout of 24 give a top padding of 40.
		v.setPadding((Integer) this.leftPadding.getOrSet(v.getPaddingLeft()) + systemInsets.left, (Integer) this.topPadding.getOrSet(v.getPaddingTop()) + systemInsets.top, (Integer) this.rightPadding.getOrSet(v.getPaddingRight()) + systemInsets.right, (Integer) this.bottomPadding.getOrSet(v.getPaddingBottom()) + systemInsets.bottom);
		return WindowInsetsCompat.CONSUMED;
	}
	
	/**
	 * Only the arguments bundle changes. The suppressImmersive field takes the value when onCreate
	 * next reads the bundle, for example after recreation.
	 */
	public void setSuppressImmersive(final boolean suppress) {
		this.getDialogArgs().putBoolean("suppressImmersiveMode", suppress);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		Bundle args = this.getDialogArgs();
		// getInt yields 0 if "requestCode" was never put in the arguments.
		this.getDialogListener().onDialogCancelled(args.getInt("requestCode"));
	}
	
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		// prefs and handler are assigned before anything else, because isImmersive and the handler
		// tasks read them.
		Context context = this.requireContext();
		this.theme = ThemeManager.getCurrentThemeFor(context);
		this.prefs = PreferenceDefaults.getPreferences(context);
		this.consentManager = ConsentManager.getInstance(context);
		this.handler = new Handler(Looper.getMainLooper());
		Bundle args = this.getDialogArgs();
		this.suppressImmersive = args.getBoolean("suppressImmersiveMode", false);
		if (args.containsKey("style")) {
			// The style name must be a DialogStyle constant or valueOf throws. Without a "style"
			// argument the style is NO_TITLE.
			style = DialogStyle.valueOf(args.getString("style")).value;
		} else {
			style = STYLE_NO_TITLE;
		}
		
		// A missing "size" argument is passed as an empty string. applySize is the callback that
		// receives theme, width, height and gravity.
		BannerLayout.fromString(args.getString("size", "")).applyTo(context.getResources(), this::applySize);
		// Runs only on first creation, so the listener is not told again when the fragment is
		// restored from saved state.
		if (savedState == null) this.notifyDialogCreated();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedState) {
		AppCompatDialog dialog = (AppCompatDialog) super.onCreateDialog(savedState);
		// Outside touches cancel the dialog only when "allowCancel" is true, and it defaults to
		// false.
		boolean allowCancel = this.getDialogArgs().getBoolean("allowCancel", false);
		dialog.setCanceledOnTouchOutside(allowCancel);
		return dialog;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The null token removes every pending recheck and apply task, so none runs while paused.
		// onResume reapplies immersive mode.
		this.handler.removeCallbacksAndMessages((Object) null);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		this.applyImmersiveMode();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Example: a width of -1 and a height of 0 enter this block, but neither attribute changes
		// because only positive values are copied.
		if (this.width != 0 || this.height != 0) {
			Dialog dialog = this.getDialog();
			if (dialog != null) {
				Window w = dialog.getWindow();
				if (w != null) {
					WindowManager.LayoutParams attrs = w.getAttributes();
					if (this.width > 0) attrs.width = this.width;
					if (this.height > 0) attrs.height = this.height;
					w.setAttributes(attrs);
				}
			}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedState) {
		super.onViewCreated(view, savedState);
		ViewCompat.setOnApplyWindowInsetsListener(view, this::onApplyWindowInsets);
		Dialog dialog = this.getDialog();
		if (dialog != null) {
			Window w = dialog.getWindow();
			if (w != null) {
				// Window flag 8 is set before the dialog shows and is cleared by a one-shot show
				// listener. That listener removes itself, so later shows do not repeat the step.
				w.addFlags(8);
				dialog.setOnShowListener((di) -> {
					w.clearFlags(8);
					dialog.setOnShowListener((DialogInterface.OnShowListener) null);
				});
			}
		}
		this.applyImmersiveMode();
		if (!(view instanceof ViewGroup)) return;
		// The root gets a background, and its descendants get theme colours.
		this.applyColors((ViewGroup) view);
	}
	
	/**
	 * Recurses depth-first through containers. The containers themselves get no colour.
	 */
	private void applyTextColors(final ViewGroup vg, final ColorStateList overrideTextColors) {
		for (int i = 0; i < vg.getChildCount(); ++i) {
			View v = vg.getChildAt(i);
			// TabLayout is tested before ViewGroup, so its tabs get controlColors and its children
			// are not recursed into.
			if (v instanceof TabLayout) {
				((TabLayout) v).setTabTextColors(this.theme.dialogStyle.controlColors);
			} else if (v instanceof ViewGroup) this.applyTextColors((ViewGroup) v, overrideTextColors);
			else {
				// A CompoundButton also passes the TextView check, so it gets both the tint and
				// the text colour.
				if (v instanceof CompoundButton) {
					CompoundButtonCompat.setButtonTintList((CompoundButton) v, overrideTextColors);
				}
				if (v instanceof TextView) {
					((TextView) v).setTextColor(overrideTextColors);
				}
			}
		}
	}
	
	/**
	 * Changing decor fitting and requesting insets makes onApplyWindowInsets run again under the
	 * new setting.
	 */
	private void applyInsets(final Window w, final boolean decorFitsSystemWindows) {
		View root = this.getView();
		if (root instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) root;
			WindowCompat.setDecorFitsSystemWindows(w, decorFitsSystemWindows);
			vg.requestApplyInsets();
			vg.invalidate();
		}
	}
	
	// allows custom theming of Dialog contents
	void applyColors(ViewGroup root) {
		root.setBackgroundColor(this.theme.dialogStyle.background);
		this.applyTextColors(root, this.theme.dialogStyle.textColors);
		// Only direct Button children of dialogButtons get buttonColors, overriding the textColors
		// the earlier pass gave them.
		ViewGroup buttons = root.findViewById(R.id.dialogButtons);
		if (buttons != null) {
			for (int i = 0; i < buttons.getChildCount(); ++i) {
				View v = buttons.getChildAt(i);
				if (v instanceof Button) ((Button) v).setTextColor(this.theme.dialogStyle.buttonColors);
			}
		}
	}
	
    /**
     * The values match DialogFragment's STYLE_ constants, and onCreate maps the "style" argument
     * name to them.
     */
    public enum DialogStyle {
	    NORMAL(0),      // give me a standard dialog frame
	    NO_FRAME(2),    // give me a dialog without a frame
	    NO_INPUT(3),    // give me a dialog that is non-focusable so user can interact with underlying window
	    NO_TITLE(1);    // give me a dialog without a title
	
	    final int value;
	
	    DialogStyle(final int value) {
	        this.value = value;
	    }
    }
	
	/**
	 * This class calls only onDialogCreated and onDialogCancelled. The other callbacks are left to
	 * subclasses and hosts.
	 */
	public interface DialogListener {
		void onDialogAction(int requestCode, Bundle result);
		
		default void onDialogResult(int requestCode, Bundle result) {
		}
		
		default void onDialogCreated(int requestCode) {
		}
		
		void onDialogCancelled(int requestCode);
	}
	


}
