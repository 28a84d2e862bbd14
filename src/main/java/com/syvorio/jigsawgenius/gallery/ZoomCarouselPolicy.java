/*
 * Shrinks and fades gallery children by their distance from the parent's centre and slides them
 * toward it, with the action range scaled to the child's width. Each call clears the
 * Transformation, then scales about the pivot and translates so the child's centre lands on
 * newCentre.
 */
package com.syvorio.jigsawgenius.gallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;

import com.syvorio.jigsawgenius.R;

public class ZoomCarouselPolicy extends GalleryTransformPolicy {

    private static final int anchor = GalleryTransformPolicy.Alignment.CENTRE.getValue();
    private float zoomAmount;
    private float pivotScale;

    public ZoomCarouselPolicy(Context context, AttributeSet attrs) {
        super(context, -0.06f, 15);

        this.zoomAmount = 0.35f;
        this.pivotScale = anchor * 0.5f;

        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                    R.styleable.GalleryRecyclerView, 0, 0);
            try {
                zoomAmount = a.getFloat(5, 0.35f);
                // Float index 5 sets the zoom depth. The alignment value of 0 to 2 is halved in
                // the finally block into a pivot fraction.
                pivotScale = a.getInteger(6, anchor);
            } finally {
                a.recycle();
                pivotScale = pivotScale * 0.5f;
            }
        }
    }

    @Override
    protected void applyTransformation(View parent, View child, Transformation t) {
        int parentLeft = parent.getWidth() / 2;
        int childWidth = child.getWidth();
        int childHeight = child.getHeight();
        int halfWidth = childWidth / 2;
        int childCentre = child.getLeft() + halfWidth;
        int actionRange = (int) (childWidth * 1.66f);
        int distanceFromCentre = parentLeft - childCentre;
        float transformPivotOffsetX = childWidth * 0.5f;
        float transformPivotOffsetY = childHeight * pivotScale;

        // scale first to ensure they all get the same shrinkage
        float scale = 1.0f - computeFactor(actionRange, distanceFromCentre, 0, false,  factor -> (float) (1.0 - Math.pow(1.0f - factor, 2.5f))) * zoomAmount;
        float offset = computeFactor(actionRange, distanceFromCentre, (int) (0.75f * childWidth), true,  factor -> (float) Math.pow(factor, 1.7f));
        // keep the shifted centre within half a child width of the parent centre
        float newCentre = Math.min(Math.max(offset * childWidth + childCentre, parentLeft - halfWidth * 1.0f), parentLeft + halfWidth * 1.0f);
        t.clear();

        Matrix m = t.getMatrix();
        m.preTranslate(-transformPivotOffsetX, -transformPivotOffsetY);
        m.postScale(scale, scale);
        m.postTranslate(transformPivotOffsetX - (childCentre - newCentre), transformPivotOffsetY);
        // The fade starts 210 px out. At 400 px, (190 / 288) squared gives alpha 0.565.
        child.setAlpha(1 - computeFactor(actionRange, distanceFromCentre, (int) (0.7f * childWidth), false, accelerateInterpolator));
    }
}
