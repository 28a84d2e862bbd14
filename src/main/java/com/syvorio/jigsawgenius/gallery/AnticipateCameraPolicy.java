/*
 * Builds a per-child 3D transform for a horizontal gallery: a child's distance from the parent's
 * centre drives a Y rotation, a push along Z, a sideways shift and a fade. The constructor reads
 * optional styled attributes. On each call, applyTransformation clears and rebuilds the given
 * Transformation through the base class's factor helpers, sharing one Camera bracketed by save and
 * restore.
 */
package com.syvorio.jigsawgenius.gallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

import com.syvorio.jigsawgenius.R;

public class AnticipateCameraPolicy extends GalleryTransformPolicy {

    private static final int anchor = Alignment.CENTRE.getValue();
    private float startOffset;
    private Camera camera;
    private float maxAngle;
    private float depth;
    private float sensitivity;
    private float pivotScale;
    private Interpolator anticipator;
    private Interpolator decelerator;

    public AnticipateCameraPolicy(Context context, AttributeSet attrs) {
        super(context, -0.42f, 0);

        this.camera = new Camera();
        this.startOffset = 0.0f;
        this.maxAngle = 50.0f;
        this.depth = -400.0f;
        this.sensitivity = 0.575f;
        this.pivotScale = anchor * 0.5f;
        anticipator = new AnticipateInterpolator();
        decelerator = new DecelerateInterpolator(2.5f);

        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                    R.styleable.GalleryRecyclerView, 0, 0);
            try {
                startOffset = a.getInteger(2, 0);
                maxAngle = a.getInteger(3, 50);
                sensitivity = a.getFloat(5, 0.575f);
                // Index 6 holds an Alignment value of 0, 1 or 2; the finally block halves it into
                // a vertical pivot fraction of 0, 0.5 or 1, matching the default set above.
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
        int childCentre = child.getLeft() + childWidth / 2;
        int actionRange = (int) (childWidth * 1.66f);
        int distanceFromCentre = parentLeft - childCentre;
        float transformPivotOffsetX = childWidth * 0.5f;
        float transformPivotOffsetY = childHeight * pivotScale;

        // This factor is signed and bell-shaped. For childWidth 300 (actionRange 498) it reaches 1
        // near 110 px from centre, holds to 209 px, then falls back to 0. At 100 px the angle is
        // (int)(0.913 * 50) = 45.
        float currentAngle = computeSignedFactor(actionRange, distanceFromCentre, 0, 0.22f, 0.2f, true, null);
        int angle = (int) (currentAngle * maxAngle);
        // Depth adds an unsigned plateau to a linear term that starts at 109 px, so at 300 px
        // currentAngle is 1 + 0.491 = 1.491 and tz is about 559.
        currentAngle = Math.max(Math.abs(currentAngle), computeSignedFactor(actionRange, distanceFromCentre, 0, 0.22f, 1.0f, false, null));
        currentAngle += computeFactor(actionRange, distanceFromCentre, (int) (actionRange * 0.22f), false, null);
        float worldDepth = currentAngle * maxAngle;
        float tz = worldDepth * 7.5f;

        float offset = computeFactor(actionRange, distanceFromCentre, (int) (0.85f * childWidth), true, null);

        t.clear();

        // 3D work
        camera.save();
        Matrix m = t.getMatrix();
        camera.translate(0, 0, tz);
        camera.rotateY(angle);
        camera.getMatrix(m);
        camera.restore();
        // Camera matrices act about the origin, so the pivot is moved there first and back
        // afterwards, plus offset * childWidth sideways.
        m.preTranslate(-transformPivotOffsetX, -transformPivotOffsetY);
        m.postTranslate(transformPivotOffsetX + offset * childWidth, transformPivotOffsetY);

        child.setAlpha(1 - computeFactor(actionRange, distanceFromCentre, (int) (0.7f * childWidth), false, null));
	}
}
