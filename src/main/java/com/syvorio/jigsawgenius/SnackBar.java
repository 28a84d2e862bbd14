/*
 * Shows short-lived message bars inside a given FrameLayout. Every bar shown while one is visible
 * is stacked into a single shared vertical container. The static current and container fields hold
 * that shared state: the first show() builds the container through attachView and slides it in,
 * and later show() calls just add their view to it. Info bars dismiss themselves after a delay,
 * and progress bars after a stretch without updates. Removing the last bar animates the whole
 * container away and resets the statics, so the next show() starts fresh.
 */
package com.syvorio.jigsawgenius;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.transition.TransitionManager;

import ui.ToastUtil;

import app.util.ViewGeometry;

public final class SnackBar {

	/**
	 * The bar whose attachView built the live container; its gravity sets placement and exit
	 * direction for every bar stacked in it.
	 */
	@Nullable public static SnackBar current;
	@Nullable private static LinearLayout container;

	private enum MessageType {INFO, PROGRESS}

	private MessageType type = MessageType.INFO;
	private int gravity = Gravity.BOTTOM;
	private long duration = 4000L;
	/**
	 * Kept as one instance so the same Runnable can be both posted to and removed from the view's
	 * queue.
	 */
	@NonNull private final Runnable dismissRunnable = this::dismiss;
	private boolean shown = false;
	private boolean dismissed = false;
	@NonNull private final FrameLayout parent;
	@NonNull private final View view;
	@NonNull private final String key;

	private TextView messageText;
	@Nullable private TextView percentText; // For progress view
	@Nullable private ImageView icon; // For info view
	@Nullable private ProgressBar progressBar; // For progress view

	private SnackBar(@NonNull FrameLayout parent, @LayoutRes int layoutRes, @NonNull String key) {
		this.parent = parent;
		this.key = key;
		// Inflated without a root, so the layout's own root params are dropped; show() supplies
		// wrap-content params when it adds the view.
		view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, null, false);
		view.setTag(this); // Store reference to this SnackBar
	}

	/**
	 * Removes every bar at once with no exit animation, cancelling pending dismiss callbacks first
	 * so none fire against detached views.
	 */
	public static void dismissAll() {
		if (current == null || container == null) return;
		clearCallbacks();
		container.removeAllViews();
		ViewGroup parent = (ViewGroup) container.getParent();
		if (parent != null) parent.removeView(container);
		current = null;
		container = null;
	}

	private static void clearCallbacks() {
		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			Object tag = child.getTag();
			if (tag instanceof SnackBar) child.removeCallbacks(((SnackBar) tag).dismissRunnable);
			child.setTag(null); // Clear the references
		}
	}

	/**
	 * The dismissed flag turns repeat calls into no-ops. If other bars are still stacked, only
	 * this view is removed; if it is the last one, the whole container animates out.
	 */
	private void dismiss() {
		if (view != null && !dismissed) {
			dismissed = true;
			view.removeCallbacks(dismissRunnable); // Remove any pending callbacks
			view.setTag(null); // Clear references
			if (container != null) {
				if (container.getChildCount() > 1) {
					container.removeView(view);
				} else {
					animateOut();
				}
			}
		}
	}

	/**
	 * Both statics are cleared before the animation starts, so a show() during the 300 ms exit
	 * builds a fresh container instead of joining the one leaving.
	 */
	public static void animateOut() {
		if (current == null || container == null) return;
		clearCallbacks();
		ViewGroup box = container;
		int      g   = current.gravity;
		container = null;
		current = null;
		box.setTranslationY(0);
		float yTo;
		// Moves the box by its own height toward its edge, e.g. a 120 px bar at BOTTOM ends at
		// +120; a CENTER bar stays put and only fades to half alpha.
		switch (g) {
			case Gravity.TOP -> yTo = -box.getHeight();
			case Gravity.BOTTOM -> yTo = box.getHeight();
			default -> yTo = 0;
		}
		box.animate().setDuration(300).translationY(yTo).alpha(0.5f).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				ViewGeometry.removeFromParent(box);
			}
		});
	}

	@NonNull
	public static SnackBar createInfo(FrameLayout parent, @NonNull CharSequence msg, ToastUtil.Level level) {
		ThemeManager.Theme.Colors colors  = ThemeManager.getCurrentThemeFor(parent.getContext()).currentTheme;
		// Info bars get an empty key, so findByKey never returns them.
		SnackBar snackBar = new SnackBar(parent, R.layout.snackbar_info, "");
		snackBar.type = MessageType.INFO;
		snackBar.messageText = snackBar.view.findViewById(R.id.snackbar_text);
		snackBar.messageText.setText(msg);
		snackBar.icon = snackBar.view.findViewById(R.id.snackbar_icon);
		// INFO level hides the icon and centres plain-coloured text; WARNING and ERROR keep the
		// icon and tint it and the text with the accent colour.
		switch (level) {
			case INFO -> {
				snackBar.messageText.setTextColor(colors.textColor);
				snackBar.messageText.setGravity(Gravity.CENTER);
				snackBar.icon.setVisibility(View.GONE);
			}
			case WARNING, ERROR -> {
				snackBar.messageText.setTextColor(colors.accentColor);
				snackBar.icon.setColorFilter(colors.accentColor);
			}
		}
		return snackBar;
	}

	@NonNull
	public static SnackBar createProgress(FrameLayout parent, @NonNull String key, @NonNull CharSequence msg) {
		ThemeManager.Theme.Colors colors  = ThemeManager.getCurrentThemeFor(parent.getContext()).currentTheme;
		SnackBar snackBar = new SnackBar(parent, R.layout.snackbar_progress, key);
		snackBar.type = MessageType.PROGRESS;
		snackBar.messageText = snackBar.view.findViewById(R.id.snackbar_text);
		snackBar.messageText.setText(msg);
		snackBar.percentText = snackBar.view.findViewById(R.id.snackbar_progress_percent);
		snackBar.progressBar = snackBar.view.findViewById(R.id.snackbar_progress_bar);
		snackBar.messageText.setTextColor(colors.textColor);
		snackBar.percentText.setTextColor(colors.textColor);
		return snackBar;
	}

	@Nullable
	public static SnackBar findByKey(@Nullable String key) {
		// Searches only while the container's owner is a progress bar; a dismissed bar has had its
		// tag cleared, so it is skipped.
		if (key == null || key.isEmpty() || current == null || !current.isProgress()) return null;
		if (container == null) return null;
		for (int i = 0; i < container.getChildCount(); i++) {
			Object tag = container.getChildAt(i).getTag();
			if (tag instanceof SnackBar && ((SnackBar) tag).key.equals(
			  key)) return (SnackBar) tag;
		}
		return null;
	}

	public int getQueueSize() {
		return container == null ? 0 : container.getChildCount();
	}

	public boolean isProgress() {
		return type == MessageType.PROGRESS;
	}

	public void show() {
		// attachView calls back into show() after building the container, and that inner call
		// adds the view, so the first show stops here.
		if (current == null) {
			attachView();
			return;
		}
		// The transition animates the stack's re-layout only when joining existing bars; the first
		// bar arrives with the container's own slide-in.
		if (container.getChildCount() > 0) TransitionManager.beginDelayedTransition(container);
		container.addView(view, new LinearLayout.LayoutParams(-2, -2));
		switch (type) {
			case INFO -> {
				// A duration of zero or less leaves an info bar up until something else dismisses
				// it.
				if (duration > 0) view.postDelayed(dismissRunnable, duration);
			}
			// Progress bars start at 0 %, which also posts their inactivity dismiss.
			case PROGRESS -> setProgress(0f);
		}
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setGravity(int gravity) {
		// TOP, BOTTOM and CENTER are accepted and anything else throws; only the gravity of the
		// bar that builds the container takes effect.
		if (gravity != Gravity.TOP && gravity != Gravity.BOTTOM && gravity != Gravity.CENTER) {
			throw new IllegalArgumentException("Gravity can only be TOP or BOTTOM");
		}
		this.gravity = gravity;
	}

	public void attachView() {
		if (this.shown) return;
		this.shown = true;
		// Sends out any container still registered before this bar takes over the statics.
		animateOut();
		current = this;
		Context   context   = parent.getContext();
		Resources resources = context.getResources();
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setGravity(Gravity.CENTER);
		ThemeManager.Theme.Colors colors = ThemeManager.getCurrentThemeFor(context).currentTheme;
		int    startSides    = resources.getDimensionPixelSize(R.dimen.medium_margin);
		int    endSides      = resources.getDimensionPixelSize(R.dimen.large_margin);
		CalloutDrawable bg = new CalloutDrawable(parent.getContext()).setFillColor(
		  colors.fillColor).setStrokeColor(colors.strokeColor).setCornerRadiusDp(4f).setPaddingSides(
		  startSides,
		  endSides,
		  startSides,
		  endSides
		                                                                                    );
		container.setBackground(bg);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | gravity);
		parent.addView(container, lp);
		// Starts 100 px toward its edge (no offset for CENTER) and slides to 0 over 500 ms.
		int start = switch (gravity) {
			case Gravity.TOP -> -100;
			case Gravity.BOTTOM -> 100;
			default -> 0;
		};
		container.setTranslationY(start);
		ViewPropertyAnimator anim = container.animate();
		anim.setListener(null);
		anim.translationY(0f).setDuration(500L);
		// current is now set, so this call adds the view instead of coming back here.
		show();
	}

	public void setProgress(float progress) {
		if (type != MessageType.PROGRESS) return;
		if (dismissed) return;
		// Truncates rather than rounds, so 0.456 becomes 45 and shows "(45%)".
		int percent = (int) (progress * 100);
		progressBar.setProgress(percent);
		percentText.setText("(" + percent + "%)");
		// Each update re-arms the dismiss timer: 500 ms once progress is exactly 1.0, otherwise 6
		// s, so a bar that stops getting updates removes itself.
		view.removeCallbacks(dismissRunnable); // Remove previous dismiss callback
		view.postDelayed(dismissRunnable,
		                 // Set new dismiss callback
		                 progress == 1.0 ? 500 : 6000
		);
	}
}
