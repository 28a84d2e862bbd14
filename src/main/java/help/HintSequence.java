/*
 * Shows a queue of hint bubbles one at a time over a full-size container added to the anchor's
 * root frame. start builds the container and schedules the first hint. Each showNextHint call pops
 * the next HintItem, computes a highlight rectangle around its anchor, and confines a
 * margin-bounded overlay to one side of it. It then animates a callout-backed TextView in, and
 * Handler timers dismiss that bubble and show the next one; a tap on the container cuts the wait
 * short. When the queue empties, finish removes the container and notifies the DismissListener
 * once.
 */
package help;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvorio.jigsawgenius.CalloutDrawable;
import com.syvorio.jigsawgenius.R;
import com.syvorio.jigsawgenius.ThemeManager;

import app.util.AnchorPosition;
import app.util.ViewGeometry;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Shows a series of hints in sequence.
 */
public final class HintSequence implements View.OnClickListener {

    /**
     * This single static Rect is handed to every callout of every sequence as its padding.
     */
    private static final Rect padding = new Rect(15, 15, 15, 15);
    private final int mode;
    private final ArrayList hints = new ArrayList();
    private LayoutInflater inflater;
    private float density = 1;
    private FrameLayout container;
    private TextView hintView;
    private boolean active;
    /**
     * finish clears this field before calling it, so onDismissed fires at most once per sequence.
     */
    private volatile DismissListener dismissListener;
    private final Handler handler = new Handler();
    /**
     * These are dp offsets for the current placement: the bubble enters from this offset and exits
     * back toward it, both scaled by density.
     */
    private float offsetX = 0;
    private float offsetY = 0;
    private boolean finished = false;
    /**
     * This is the wait after start before the first hint appears.
     */
    public long delayMillis = 1250;
    private HintListener listener;
    private static final Interpolator enterInterpolator =
            new DecelerateInterpolator();
    private static final Interpolator exitInterpolator =
            new AccelerateInterpolator();

    private HintSequence(int mode, Collection hints) {
        this.mode = mode;
        this.hints.addAll(hints);
    }

    /**
     * The dismiss animation reads the listener through this accessor at animation end, so a
     * listener set or cleared in the meantime is honoured.
     */
    static HintListener getListener(HintSequence sequence) {
        return sequence.listener;
    }

    /**
     * Returns the child's content box, inside its padding, in parent's coordinates. Each step up
     * the tree scales the box by that view's scale and adds its x/y, stopping at parent or at a
     * non-View parent. The padding argument is a fraction that shrinks the box evenly; for
     * example, 200x100 with 0.2 is inset 20 and 10 per side, giving 160x80. A padding of zero or
     * less leaves the box unchanged.
     */
    private Rect computeHighlightBounds(View child, View parent,
                                        float padding) {
        View view = child;
        float left = view.getPaddingLeft();
        float top = view.getPaddingTop();
        float width =
                view.getWidth()
                        - (view.getPaddingLeft() + view.getPaddingRight());
        float height =
                view.getHeight()
                        - (view.getPaddingTop() + view.getPaddingBottom());

        while (view != parent) {
            left *= view.getScaleX();
            top *= view.getScaleY();
            width *= view.getScaleX();
            height *= view.getScaleY();
            left += view.getX();
            top += view.getY();
            if (!(view.getParent() instanceof View)) {
                break;
            }
            view = (View) view.getParent();
        }
        if (padding > 0) {
            left += (int) (width * padding / 2);
            top += (int) (height * padding / 2);
            width -= (int) (width * padding / 2) * 2;
            height -= (int) (height * padding / 2) * 2;
        }

        return new Rect((int) left, (int) top, (int) (left + width),
                (int) (top + height));
    }

    /**
     * This runs after the entry animation, and items whose textResId is 0 are not reported.
     */
    private void notifyHintDone(HintItem hintItem) {
        if (listener != null) {
            if (hintItem.textResId != 0) {
                listener.onHintShown(hintItem);
            }
        }
    }

    /**
     * Nulling hintView first makes repeat calls no-ops. The view slides for 250 ms toward the
     * current offset while fading, is then removed, and is reported unless its textResId is 0. The
     * item is recovered from the tag that showNextHint set.
     */
    private void dismissCurrentHint() {
        active = false;
        final View view = hintView;
        if (view == null) {
            return;
        }
        hintView = null;

        final HintItem item =
                (view.getTag() instanceof HintItem) ? (HintItem) view.getTag() :
                        null;
        view.animate().setInterpolator(exitInterpolator).setDuration(250)
                .translationX(offsetX * density)
                .translationY(offsetY * density).alpha(0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        ViewGeometry.removeFromParent(view);
                        if (getListener(HintSequence.this) != null) {
                            if (item != null && item.textResId != 0) {
                                getListener(HintSequence.this)
                                        .onHintDismissed(item);
                            }
                        }
                    }
                });
    }

    /**
     * Hints are taken from the front of the queue. A hint the listener rejects is skipped by
     * recursing straight to the next one, and an empty queue ends the sequence with finish(true).
     */
    private void showNextHint() {
        if (finished) {
            return;
        }
        if (hints.isEmpty()) {
            finish(true);
            return;
        }
        // This drops the previous hint's overlay before the new one is added.
        container.removeAllViews();

        final HintItem hint = (HintItem) hints.remove(0);
        if (listener != null) {
            if (!listener.shouldShow(hint)) {
                showNextHint();
                return;
            }
        }


        // The highlight is computed relative to the container's parent, the root frame, and then
        // passed through ViewGeometry.mapRect.
        final View borrowedParent = (View) container.getParent();
        final Rect highlight =
                ViewGeometry.mapRect(computeHighlightBounds(hint.getAnchor(),
                        borrowedParent, hint.scale), borrowedParent, container, borrowedParent);
        final Rect fullBounds =
                new Rect(0, 0, container.getWidth(), container.getHeight());
        final int deviceWidth = container.getWidth();
        final int deviceHeight = container.getHeight();
        int leftCutout;
        int rightCutout;
        int topCutout;
        int bottomCutout;
        int highlightWidth;
        int highlightHeight;
        int centerX = highlight.centerX();
        int centerY = highlight.centerY();
        // cutoutRect is centred on the highlight and reaches the nearer container edge on each
        // axis. For a container spanning 0 to 1080 with centerX 300, highlightWidth is min(300,
        // 780) = 300, so the rect runs from 0 to 600.
        highlightWidth =
                Math.min(centerX - container.getLeft(),
                        container.getRight() - centerX);
        highlightHeight =
                Math.min(centerY - container.getTop(),
                        container.getBottom() - centerY);
        final Rect cutoutRect =
                new Rect(centerX - highlightWidth, centerY - highlightHeight,
                        centerX + highlightWidth, centerY + highlightHeight);

        // Final layout placement of content
        int gravity = Gravity.BOTTOM | Gravity.RIGHT;

        // AUTO lets AnchorPosition pick a side from the highlight and the full container bounds;
        // any other placement is used as given.
        final AnchorPosition position =
                (hint.placement == AnchorPosition.AUTO)
                        ? AnchorPosition.getAnchorPosition(highlight,
                        fullBounds) : hint.placement;
        // Margins confine the bubble to one side of the highlight: LEFT_* cases start at
        // highlight.right, RIGHT_* end at highlight.left, TOP_* start at highlight.bottom and
        // BOTTOM_* end at highlight.top. Gravity then places the bubble inside that region, and
        // the tail side follows the same position.
        switch (position) {
            // A resolved AUTO, like NONE, centres the bubble, but only NONE confines it to
            // cutoutRect.
            case AUTO:
                leftCutout = rightCutout = topCutout = bottomCutout = 0;
                offsetX = offsetY = 0;
                gravity = Gravity.CENTER;
                break;
            case NONE:
                leftCutout = cutoutRect.left;
                topCutout = cutoutRect.top;
                rightCutout = deviceWidth - cutoutRect.right;
                bottomCutout = deviceHeight - cutoutRect.bottom;
                offsetX = offsetY = 0;
                gravity = Gravity.CENTER;
                break;
            case LEFT_CENTER:
                rightCutout = bottomCutout = 0;
                leftCutout = highlight.right;
                topCutout = cutoutRect.top;
                bottomCutout = deviceHeight - cutoutRect.bottom;
                // Each offset points away from the target, so the bubble slides toward the
                // highlight as it enters; here it starts 8 dp further right.
                offsetX = 8f;
                offsetY = 0;
                gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                break;
            case LEFT_TOP:
                rightCutout = bottomCutout = 0;
                leftCutout = highlight.right;
                topCutout = highlight.centerY();
                offsetX = offsetY = 8f;
                gravity = Gravity.TOP | Gravity.LEFT;
                break;
            case LEFT_BOTTOM:
                rightCutout = topCutout = 0;
                leftCutout = highlight.right;
                bottomCutout = deviceHeight - highlight.centerY();
                offsetX = 8f;
                offsetY = -8f;
                gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
            case RIGHT_CENTER:
                leftCutout = bottomCutout = 0;
                rightCutout = deviceWidth - highlight.left;
                topCutout = cutoutRect.top;
                bottomCutout = deviceHeight - cutoutRect.bottom;
                offsetX = -8f;
                offsetY = 0;
                gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                break;
            case RIGHT_TOP:
                leftCutout = bottomCutout = 0;
                rightCutout = deviceWidth - highlight.left;
                topCutout = highlight.centerY();
                offsetX = -8f;
                offsetY = 8f;
                gravity = Gravity.TOP | Gravity.RIGHT;
                break;
            case RIGHT_BOTTOM:
                leftCutout = topCutout = 0;
                rightCutout = deviceWidth - highlight.left;
                bottomCutout = deviceHeight - highlight.centerY();
                offsetX = -8f;
                offsetY = -8f;
                gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
            case TOP_CENTER:
                leftCutout = cutoutRect.left;
                rightCutout = deviceWidth - cutoutRect.right;
                topCutout = highlight.bottom;
                bottomCutout = 0;
                offsetX = 0;
                offsetY = 8f;
                gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            case TOP_LEFT:
                topCutout = highlight.bottom;
                leftCutout = highlight.centerX();
                offsetX = offsetY = 8f;
                rightCutout = bottomCutout = 0;
                gravity = Gravity.TOP | Gravity.LEFT;
                break;
            case TOP_RIGHT:
                topCutout = highlight.bottom;
                rightCutout = deviceWidth - highlight.centerX();
                offsetX = -8f;
                offsetY = 8f;
                leftCutout = bottomCutout = 0;
                gravity = Gravity.TOP | Gravity.RIGHT;
                break;
            case BOTTOM_CENTER:
                bottomCutout = deviceHeight - highlight.top;
                leftCutout = cutoutRect.left;
                rightCutout = deviceWidth - cutoutRect.right;
                offsetX = 0;
                offsetY = -8f;
                gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                topCutout = 0;
                break;
            case BOTTOM_LEFT:
                bottomCutout = deviceHeight - highlight.top;
                leftCutout = highlight.centerX();
                offsetX = 8f;
                offsetY = -8f;
                topCutout = rightCutout = 0;
                gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
            case BOTTOM_RIGHT:
                bottomCutout = deviceHeight - highlight.top;
                rightCutout = deviceWidth - highlight.centerX();
                offsetX = offsetY = -8f;
                leftCutout = topCutout = 0;
                gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
            // Positions without a case of their own are centred with no margins and a -8 dp offset
            // on both axes.
            default:
                offsetX = offsetY = -8f;
                leftCutout = rightCutout = topCutout = bottomCutout = 0;
                gravity = Gravity.CENTER;
                break;
        }
        final ThemeManager.Theme.Colors style =
                ThemeManager.getCurrentThemeFor(container.getContext()).currentTheme;

        // The overlay fills the container minus the margins chosen above, so gravity acts only
        // within the allowed region.
        final FrameLayout overlay = new FrameLayout(container.getContext());
        FrameLayout.MarginLayoutParams flp =
                new FrameLayout.LayoutParams(-1, -1, Gravity.LEFT | Gravity.TOP);
        flp.setMargins(leftCutout, topCutout, rightCutout, bottomCutout);
        container.addView(overlay, flp);
        // The view is inflated without a root, so the layout params given below decide its size;
        // the tag lets dismissCurrentHint recover the item.
        hintView = (TextView) inflater.inflate(R.layout.body_layout, null);
        hintView.setTag(hint);
        hintView.setTextColor(style.textColor);
        hintView.setText(hint.text);
        CalloutDrawable callout =
                new CalloutDrawable(container.getContext()).setTailSide(position)
                        .setFillColor(style.fillColor)
                        .setStrokeColor(style.strokeColor)
                        .setShadowColor(Color.argb(0x1f, 0, 0, 0))
                        .setCornerRadiusDp(16f).setArrowSize(32, 32)
                        .setPaddingRect(padding);
        hintView.setBackground(callout);
        // The bubble starts invisible and shifted by the offset, so the 400 ms entry animation
        // slides it into place; onHintShown fires only when that animation ends.
        hintView.setAlpha(0f);
        hintView.setTranslationX(offsetX * density);
        hintView.setTranslationY(offsetY * density);
        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(-2, -2, gravity);
        overlay.addView(hintView, lp);

        final HintSequence self = this;
        hintView.animate().setInterpolator(enterInterpolator).setDuration(400)
                .translationX(0).translationY(0).alpha(1f)
                .withEndAction(() -> self.notifyHintDone(hint));

        // The on-screen time is 5000 ms plus 175 ms for each full five characters beyond 25. For a
        // 100-character hint, (20-5)*175 = 2625 ms, so the dismiss runs at 7625 ms and the next
        // hint appears at hint.delay + 8125 ms.
        long delay = 5000;
        long manualShowDelay =
                Math.max(0, (hint.text.length() / 5) - 5) * 175L;
        // While active is true, a tap advances the sequence.
        active = true;
        handler.postDelayed(() -> self.dismissCurrentHint(), delay + manualShowDelay);
        handler.postDelayed(() -> self.showNextHint(),
                hint.delay + delay + manualShowDelay + 500);
    }

    /**
     * The finished flag makes repeat calls no-ops. Removing every pending callback stops any
     * scheduled dismiss or next hint, and the listener is cleared before it is called.
     */
    void finish(boolean result) {
        if (finished) {
            return;
        }
        finished = true;
        handler.removeCallbacksAndMessages(null);
        if (dismissListener != null) {
            DismissListener listener = dismissListener;
            dismissListener = null;
            listener.onDismissed(result);
        }
        ViewGeometry.removeFromParent(container);
    }

    public void setHintListener(HintListener listener) {
        this.listener = listener;
    }

    /**
     * The listener is stored first so the empty-queue and no-root paths still report through
     * finish. They pass true and false respectively.
     */
    void start(View anchorView, DismissListener listener) {
        dismissListener = listener;

        if (hints.isEmpty()) {
            finish(true);
            return;
        }

        final FrameLayout root =
                (FrameLayout) ViewGeometry.findRootFrame(anchorView);
        if (root == null) {
            finish(false);
        } else {
            density = root.getResources().getDisplayMetrics().density;
            inflater = (LayoutInflater) root.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The full-size container takes taps anywhere, and onClick turns each tap into an
            // advance of the sequence.
            container = new FrameLayout(root.getContext());
            container.setTag("helpContainer");

            FrameLayout.LayoutParams flp =
                    new FrameLayout.LayoutParams(-1, -1);
            root.addView(container, flp);
            container.setOnClickListener(this);

            final HintSequence self = this;
            handler.postDelayed(() -> self.showNextHint(), delayMillis);
        }
    }

    @Override
    public void onClick(View view) {
        // A tap cancels both pending timers, dismisses the bubble now and shows the next one 500
        // ms later, without that item's own delay.
        if (active) {
            active = false;
            handler.removeCallbacksAndMessages(null);
            dismissCurrentHint();

            final HintSequence self = this;
            handler.postDelayed(() -> self.showNextHint(), 500);
        }
    }

    /**
     * The public constructor always passes mode 1.
     */
    public HintSequence(Collection hints) {
        this(1, hints);

    }

    /**
     * completed is true when the queue ran out and false when start found no root frame.
     */
    public interface DismissListener {
        void onDismissed(boolean completed);
    }

    /**
     * shouldShow is consulted before each hint. onHintShown and onHintDismissed follow the entry
     * and exit animations, and neither is called for an item whose textResId is 0.
     */
    public interface HintListener {
        void onHintShown(HintItem item);

        boolean shouldShow(HintItem item);

        void onHintDismissed(HintItem item);
    }
}
