package ads;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvorio.jigsawgenius.R;

import java.util.function.Consumer;

/**
 * The coin-reward step of the end-of-puzzle dialog: a badge with the coins the player has earned
 * is shown over the puzzle frame, held, and taken away again, and the callback then hears whether
 * it was shown. A cancelled request removes the badge and reports nothing.
 */
public final class AdRequest {
    /** How long the badge stays at full size over the frame */
    private static final long HOLD_MILLIS = 1500;
    private static final long ANIMATION_MILLIS = 400;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView badge = null;
    private Consumer<Boolean> callback = null;

    /**
     * Shows the coin count over frame, which must be a ViewGroup; with animate the badge grows in
     * and fades out, otherwise it just appears and goes. A frame that cannot hold the badge is
     * reported as not shown.
     */
    public void load(View frame, int coins, boolean animate, Consumer<Boolean> callback) {
        // Any earlier badge, pending hold and callback are dropped first, so the earlier request's
        // callback is never called.
        cancel();
        this.callback = callback;
        if (!(frame instanceof ViewGroup)) {
            // Posted rather than called, so the callback always runs after load has returned.
            handler.post(() -> finish(false));
            return;
        }
        badge = new TextView(frame.getContext());
        badge.setText(frame.getResources().getQuantityString(R.plurals.coin_reward, coins, coins));
        badge.setTextAppearance(android.R.style.TextAppearance_Large);
        badge.setBackgroundResource(R.drawable.coin_reward_badge);
        badge.setGravity(Gravity.CENTER);
        ((ViewGroup) frame).addView(badge, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        if (animate) {
            badge.setAlpha(0f);
            badge.setScaleX(0.5f);
            badge.setScaleY(0.5f);
            badge.animate()
                    .setDuration(ANIMATION_MILLIS)
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The hold starts only once the grow-in has ended; a cancel in between
                            // removes this post.
                            handler.postDelayed(() -> hideBadge(true), HOLD_MILLIS);
                        }
                    });
        } else {
            handler.postDelayed(() -> hideBadge(false), HOLD_MILLIS);
        }
    }

    /** Removes the badge at once; the callback is dropped and never called. */
    public void cancel() {
        // The handler belongs to this request alone, so this clears only its own pending hold and
        // finish posts.
        handler.removeCallbacksAndMessages(null);
        callback = null;
        removeBadge();
    }

    private void hideBadge(boolean animate) {
        if (badge == null) {
            return;
        }
        if (!animate) {
            removeBadge();
            finish(true);
            return;
        }
        badge.animate()
                .setDuration(ANIMATION_MILLIS)
                .alpha(0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The end is posted, so the badge leaves its parent outside the animator
                        // callback.
                        handler.post(() -> {
                            removeBadge();
                            finish(true);
                        });
                    }
                });
    }

    private void removeBadge() {
        // The field is cleared before removal, so a hold that still fires finds no badge and
        // returns.
        TextView view = badge;
        badge = null;
        if (view != null) {
            // The listener is cleared before cancel, so a cancelled animation cannot post a hold
            // or a finish.
            view.animate().setListener(null).cancel();
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
    }

    private void finish(boolean shown) {
        // Cleared before the call, so each request reports at most once, even if the listener
        // calls load again.
        Consumer<Boolean> listener = callback;
        callback = null;
        if (listener != null) {
            listener.accept(shown);
        }
    }
}
