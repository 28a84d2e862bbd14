package com.syvorio.jigsawgenius;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lightweight overlay {@link View} that draws the drag shadow bitmap while the user drags a piece.
 */
public final class DragShadowView extends View {
    private final Point shadowSize = new Point();
    private final Point touchOffset = new Point();

    private PuzzlePieceView.PieceDragShadowBuilder shadowBuilder;
    private PuzzlePieceView localState;
    private Drawable shadowDrawable;

    /**
     * Creates the overlay view and pre-renders the drag shadow image using the provided builder.
     *
     * @param activity Hosting activity.
     * @param state    The puzzle piece being dragged.
     * @param builder  Builder responsible for supplying metrics and rendering the shadow.
     */
    public DragShadowView(Activity activity, PuzzlePieceView state, PuzzlePieceView.PieceDragShadowBuilder builder) {
        super(activity);

        shadowBuilder = builder;
        localState = state;

        // The builder fills in size and touch offset; everything below depends on these values.
        shadowBuilder.onProvideShadowMetrics(shadowSize, touchOffset);

        // The pivot is set to the touch point so rotation turns the shadow around the finger.
        updatePivot(touchOffset.x, touchOffset.y);
        setRotation(state.getOrientation());

        // Creating the bitmap fails if the builder reported a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(shadowSize.x, shadowSize.y, Bitmap.Config.ARGB_8888); // Create the shadow
        // Density 0 keeps the bitmap unscaled when the drawable is drawn.
        bitmap.setDensity(0);
        Canvas canvas = new Canvas(bitmap);
        builder.onDrawShadow(canvas);

        shadowDrawable = new BitmapDrawable(null, bitmap);
        shadowDrawable.setBounds(0, 0, shadowSize.x, shadowSize.y);
    }

    /**
     * Sets the rotation pivot to the given point, relative to the view's position.
     *
     * @param x Absolute x coordinate associated with the pivot.
     * @param y Absolute y coordinate associated with the pivot.
     */
    private void updatePivot(float x, float y) {
        setPivotX(x - getX());
        setPivotY(y - getY());
    }

    /**
     * Clears the references to the dragged piece and its shadow builder.
     */
    public void release() {
        // Break references
        localState = null;
        shadowBuilder = null;
    }

    /**
     * Positions the shadow view relative to the provided drop coordinates.
     *
     * @param x Absolute x coordinate where the finger currently resides.
     * @param y Absolute y coordinate where the finger currently resides.
     */
    public void moveTo(float x, float y) {
        // The touch offset puts the finger at the same spot on the shadow; the builder's extra
        // width and height shift it further.
        float newX = x - touchOffset.x + shadowBuilder.extraWidth();
        float newY = y - touchOffset.y + shadowBuilder.extraHeight();

        // Convert to parent coordinates as needed
        ViewGroup parent = (ViewGroup) getParent();

        if (parent != null) {
            // Positions are given as absolute coordinates, so the parent's offset is subtracted to
            // get view coordinates.
            newX -= parent.getLeft();
            newY -= parent.getTop();
        }

        setX(newX);
        setY(newY);
    }

    /**
     * Detaches from the parent view hierarchy once dragging terminates.
     */
    public void detach() {
        ViewGroup parent = (ViewGroup) getParent();

        if (parent != null) {
            parent.removeView(this);
        }
    }

    /**
     * Retrieves the puzzle piece currently being dragged.
     *
     * @return The associated puzzle piece or {@code null} after release.
     */
    public PuzzlePieceView getLocalState() {
        return localState;
    }

    /**
     * Returns the builder used to generate the shadow bitmap.
     *
     * @return The active {@link PuzzlePieceView.PieceDragShadowBuilder}.
     */
    public PuzzlePieceView.PieceDragShadowBuilder getShadowBuilder() {
        return shadowBuilder;
    }

    /**
     * Provides the rendered shadow height reported by the builder.
     *
     * @return Shadow height in pixels.
     */
    public int getShadowHeight() {
        return shadowSize.y;
    }

    /**
     * Provides the rendered shadow width reported by the builder.
     *
     * @return Shadow width in pixels.
     */
    public int getShadowWidth() {
        return shadowSize.x;
    }

    /**
     * Enables drawing caching only when the view is not hardware accelerated and the shadow is small.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Only enable caching if drawn in a software layer and the image is small
        boolean smallArea = (shadowSize.x * shadowSize.y) < 24576;

        setDrawingCacheEnabled(!isHardwareAccelerated() && smallArea);
    }

    /**
     * Releases the cached shadow drawable when the view leaves the hierarchy.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Release the shadow image
        shadowDrawable = null;
    }

    /**
     * Draws the cached shadow drawable.
     *
     * @param canvas Canvas supplied by Android for rendering.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw the shadow image
        if (shadowDrawable != null) {
            shadowDrawable.draw(canvas);
        }
    }
}
