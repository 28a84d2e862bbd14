/*
 * Shrinks gallery children as they move away from the parent's centre and, when custom colours are
 * configured, blends their text and image colours by the same factor. Half the parent's width
 * serves as the action range. Each call clears the Transformation and scales the child about its
 * pivot, with no rotation.
 */
package com.syvorio.jigsawgenius.gallery;

import androidx.core.graphics.ColorUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;

import com.syvorio.jigsawgenius.R;

public class TintCarouselPolicy extends GalleryTransformPolicy {

    private static final int anchor = Alignment.CENTRE.getValue();
    private static final int fillColor = Color.parseColor("#FF928E4E");
    private static final int fallbackColor = Color.parseColor("#ff696a69");
    private float zoomAmount;
    private float pivotScale;
    private boolean hasCustomColors;
    private int startColor, endColor;

    public TintCarouselPolicy(Context context, AttributeSet attrs) {
        // The flag mask 15 sets the low four bits.
        super(context, -0.06f, 15);
        this.zoomAmount = 0.35f;
        this.pivotScale = anchor * 0.5f;
        this.hasCustomColors = false;
        this.startColor = fillColor;
        this.endColor = fallbackColor;

        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                    R.styleable.GalleryRecyclerView, 0, 0);
            try {
                zoomAmount = a.getFloat(5, 0.35f);
                pivotScale = a.getInteger(6, anchor);
                // Tinting is enabled if either colour attribute is present; the missing one falls
                // back to its default.
                if (a.hasValue(0) || a.hasValue(1)) {
                    endColor = a.getColor(0, fallbackColor);
                    startColor = a.getColor(1, fillColor);
                    hasCustomColors = true;
                }
            } finally {
                a.recycle();
                pivotScale = pivotScale * 0.5f;
            }
        }
    }

    @Override
    protected void applyTransformation(View parent, View child, Transformation t) {
        int parentLeft = parent.getWidth() / 2;
        int childW = child.getWidth();
        int childH = child.getHeight();
        int leftDelta = child.getLeft();
        int childCentre = leftDelta + childW / 2;
        int distanceFromCentre = parentLeft - childCentre;

        float transformPivotOffsetX = childW * 0.5f;
        float transformPivotOffsetY = childH * pivotScale;
        float scale;
        // scale first to ensure they all get the same shrinkage
        float color = computeFactor(parentLeft, distanceFromCentre, 0, false, factor -> (float) (1.0f - Math.pow(1.0f - factor, 2.5f)));
        scale = 1.0f - zoomAmount * color;
        float offset = computeFactor(parentLeft, distanceFromCentre, (int) (0.75f * childW), true, factor -> (float) Math.pow(factor, 1.7f));
        // newCentre equals childCentre, so the final translate only returns the pivot and the
        // child is not moved sideways.
        float newCentre = 0.0f * childW * 0.15f + childCentre;
        t.clear();

        Matrix m = t.getMatrix();
        m.preTranslate(-transformPivotOffsetX, -transformPivotOffsetY);
        m.postScale(scale, scale);
        m.postTranslate(transformPivotOffsetX - (childCentre - newCentre), transformPivotOffsetY);
        float rotationFactor = computeFactor(parentLeft, distanceFromCentre, (int) (0.7f * childW), false, accelerateInterpolator);
        if (hasCustomColors) {
            // The colour runs from startColor at centre to endColor at the edge of the range.
            tintView(child, ColorUtils.blendARGB(startColor, endColor, Math.abs(color)));
        }
    }

}
