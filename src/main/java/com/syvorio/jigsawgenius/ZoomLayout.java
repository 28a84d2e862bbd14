/*
 * Pinch-zooms and pans its first child by setting scale and translation on it with the pivot at
 * its top-left corner. Touches reach handleTouch both from onInterceptTouchEvent and from the
 * layout's own touch listener; handleTouch keeps a NONE, DRAG or ZOOM state, feeds the
 * ScaleGestureDetector, whose onScale updates zoom and translation, then applyTransform clamps and
 * applies them. The listener hears a start when the state leaves NONE and an end when it returns
 * there. Both zoom limits start at 1, so nothing zooms until the maximum is raised.
 */
package com.syvorio.jigsawgenius;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ZoomLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener
{
    /**
     * Gives animated setZoom calls a slight overshoot.
     */
    private final Interpolator interpolator = new OvershootInterpolator();

    private ZoomListener listener = null;
    private ScaleState state = ScaleState.NONE;
    private float minimumZoom = 1f, maximumZoom = 1f;
    /**
     * lastScaleFactor is 0 when there is no previous scale event to compare against.
     */
    private float zoom = 1f, lastScaleFactor = 0f;
    /**
     * Finger position minus the committed translation at touch-down, so each move sets the
     * translation to the finger position minus this.
     */
    private float dragStartX = 0f, dragStartY = 0f;
    private float translateX = 0f, translateY = 0f;
    /**
     * Committed only on ACTION_UP, and used as the base for the next drag.
     */
    private float savedTranslateX = 0f, savedTranslateY = 0f;
    private ScaleGestureDetector scaleDetector;
    private float downX = 0f, downY = 0f;
    /**
     * Whether the current pointer has moved farther than the touch slop since ACTION_DOWN.
     */
    private boolean pastSlop = false;

    public ZoomLayout(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        initGestures(context);
    }

    private void applyTransform(boolean animate)
    {
        View view = getContentView();

        if (view == null) {
            return;
        }

        // Allowed translation runs from minus the extra scaled size up to 0; with a width of 1000,
        // zoom 2 and minimum 1, translateX stays in -1000..0, so the scaled content always covers
        // the view. At minimum zoom the range is just 0.
        float maxTranslationX = -view.getWidth() * (zoom - minimumZoom);
        float maxTranslationY = -view.getHeight() * (zoom - minimumZoom);

        translateX = Math.min(Math.max(translateX, maxTranslationX), 0f);
        translateY = Math.min(Math.max(translateY, maxTranslationY), 0f);

        // With a top-left pivot, the translation bounds above and the focus maths in onScale are
        // measured from the view's origin.
        view.setPivotX(0f);
        view.setPivotY(0f);

        if (animate) {
            view.animate().setStartDelay(0)
                    .setDuration(250)
                    .setInterpolator(interpolator)
                    .scaleX(zoom)
                    .scaleY(zoom)
                    .translationX(translateX)
                    .translationY(translateY);
        }
        else {
            view.setScaleX(zoom);
            view.setScaleY(zoom);
            view.setTranslationX(translateX);
            view.setTranslationY(translateY);
        }
    }

    @Nullable
    private View getContentView()
    {
        return getChildAt(0);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initGestures(Context context)
    {
        scaleDetector = new ScaleGestureDetector(context, this);
        setOnTouchListener((view, event) -> handleTouch(scaleDetector, view, event));
    }

    private boolean handleTouch(ScaleGestureDetector detector, View view, MotionEvent event)
    {
        // Kept so that a change of state can be reported to the listener at the end.
        ScaleState saved = state;

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // At minimum zoom a single finger leaves the state at NONE, so no pan takes place.
                if (zoom > minimumZoom) {
                    state = ScaleState.DRAG;
                    dragStartX = event.getX() - savedTranslateX;
                    dragStartY = event.getY() - savedTranslateY;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (state == ScaleState.DRAG) {
                    translateX = event.getX() - dragStartX;
                    translateY = event.getY() - dragStartY;
                }
                break;

            case MotionEvent.ACTION_UP:
                state = ScaleState.NONE;
                savedTranslateX = translateX;
                savedTranslateY = translateY;

                break;

            // Lifting one finger of a pinch ends the gesture; the remaining finger does not pan
            // until a new ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
                state = ScaleState.NONE;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                state = ScaleState.ZOOM;
                break;
        }

        // Runs after the state update on every event; onScale changes zoom and translation but
        // applies nothing itself.
        detector.onTouchEvent(event);

        // While dragging or zooming, the parent is asked not to take the gesture, and the new
        // transform is applied at once without animation.
        if ((state == ScaleState.DRAG && zoom >= minimumZoom) ||
                (state == ScaleState.ZOOM)) {
            ViewParent parent = getParent();
            parent.requestDisallowInterceptTouchEvent(true);
            applyTransform(false);
        }

        if (state != saved && listener != null) {
            if (saved == ScaleState.NONE) listener.onGestureStart();
            if (state == ScaleState.NONE) listener.onGestureEnd();
        }

        // Consumes every event so that the rest of the gesture keeps arriving here.
        return true;
    }

    /**
     * The picture under the pieces takes taps, so a pinch, and a pan that has gone past the touch
     * slop (where a piece would already have started its drag), are taken from the children here.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                pastSlop = false;
                // ACTION_DOWN is fed in here because a child that takes the down would keep it
                // from this view's own listener; returning false still lets the child get the tap.
                handleTouch(scaleDetector, this, event);
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger means a pinch, so the gesture is taken from the children.
                handleTouch(scaleDetector, this, event);
                return true;
            case MotionEvent.ACTION_MOVE:
                // take uses the value from the previous move, so interception starts one move
                // after the slop is crossed; with a 16 px slop, the first move at 20 px only sets
                // pastSlop, and the next move is taken if the state is DRAG.
                boolean take = pastSlop && state == ScaleState.DRAG;
                pastSlop = Math.hypot(event.getX() - downX, event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
                return take;
            case MotionEvent.ACTION_UP:
                handleTouch(scaleDetector, this, event);
                return false;
        }
        return false;
    }

    public void setZoom(float targetZoom, boolean animate)
    {
        // Clamps into the limits; with limits 1 and 3, a target of 5 becomes 3, and nothing is
        // applied when the clamped value equals the current zoom.
        float newZoom = Math.max(minimumZoom, Math.min(targetZoom, maximumZoom));

        if (newZoom != zoom) {
            zoom = newZoom;
            applyTransform(animate);
        }
    }

    public float getMaximumZoom()
    {
        return maximumZoom;
    }

    public float getMinimumZoom()
    {
        return minimumZoom;
    }

    public float getZoom()
    {
        return zoom;
    }

    @Override
    public boolean onScale(@NonNull ScaleGestureDetector detector)
    {
        float scaleFactor = detector.getScaleFactor();

        // A flip between zooming in and out (factor above or below 1) skips one event and resets, damping jitter.
        if (lastScaleFactor != 0f && Math.signum(scaleFactor - 1f) != Math.signum(lastScaleFactor - 1f)) {
            lastScaleFactor = 0f;
            return true;
        }

        lastScaleFactor = scaleFactor;

        float saved = zoom;
        // After clamping, the factor is recomputed as the step actually taken; from zoom 2.8 with
        // maximum 3 and a factor of 1.2, zoom becomes 3 and the factor about 1.071.
        zoom *= scaleFactor;
        zoom = Math.max(minimumZoom, Math.min(zoom, maximumZoom));
        scaleFactor = zoom / saved;

        float focusX = detector.getFocusX();
        float focusY = detector.getFocusY();

        // Keeps the content under the focus point still; from translation 0 with focus 100 and
        // factor 2, the translation becomes -100.
        translateX += (translateX - focusX) * (scaleFactor - 1f);
        translateY += (translateY - focusY) * (scaleFactor - 1f);

        return true;
    }

    @Override
    public void onScaleEnd(@NonNull ScaleGestureDetector detector)
    {
    }

    @Override
    public boolean onScaleBegin(@NonNull ScaleGestureDetector detector)
    {
        // Returning true lets the detector go on to deliver onScale events.
        return true;
    }

    public void setListener(ZoomListener listener)
    {
        this.listener = listener;
    }

    /**
     * Changing a limit does not re-clamp the current zoom; the new limit applies from the next
     * setZoom or onScale.
     */
    public void setMaximumZoom(float maxZoom)
    {
        this.maximumZoom = maxZoom;
    }

    public void setMinimumZoom(float minZoom)
    {
        this.minimumZoom = minZoom;
    }

    private enum ScaleState
    {
        NONE,
        DRAG,
        ZOOM,
    }

    public interface ZoomListener
    {
        void onGestureEnd();

        /**
         * A no-op by default, so implementers only need onGestureEnd.
         */
        default void onGestureStart()
        {
        }
    }
}
