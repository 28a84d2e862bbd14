/*
 * Turns gallery children on a carousel from their signed distance to the parent's centre. That
 * distance gives a linear Y rotation, a Z push proportional to the angle, a sideways shift that
 * starts three quarters of a child width out, and a fade. The constructor reads optional styled
 * attributes. On each call, applyTransformation clears and rebuilds the matrix with one shared
 * Camera.
 */
package com.syvorio.jigsawgenius.gallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;

import com.syvorio.jigsawgenius.R;

public class RotateCarouselPolicy extends GalleryTransformPolicy {

    private static final int anchor = GalleryTransformPolicy.Alignment.CENTRE.getValue();
    private float startOffset;
    private Camera camera;
    private float maxAngle;
    private float depth;
    private float sensitivity;
    private float pivotScale;

    public RotateCarouselPolicy(Context context, AttributeSet attrs) {
        super(context, -0.20f, 0);

        this.camera = new Camera();
        this.startOffset = 0.0f;
        this.maxAngle = 90.0f;
        this.depth = -500.0f;
        this.sensitivity = 0.6f;
        this.pivotScale = anchor * 0.5f;

        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                    R.styleable.GalleryRecyclerView, 0, 0);
            try {
                startOffset = a.getInteger(2, 0);
                maxAngle = a.getInteger(3, 90);
                sensitivity = a.getFloat(5, 0.6f);
                // This reads an Alignment value of 0 to 2, which the finally block halves into a
                // vertical pivot fraction of 0 to 1.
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

        // Compute "positional" factor - determines relative position of the view relative to centre
        // factor is zero in the middle, negative towards the RHS and positive towards the LHS
        float rotationFactor = computeFactor(actionRange, distanceFromCentre, 0, true, null);

        // Unlike the anticipate policies, the angle keeps the factor's sign. With childWidth 300
        // (actionRange 498), a child 249 px right of centre gives -0.5, an angle of -45 and a tz
        // of 337.5.
        int angle = (int) (rotationFactor * maxAngle);
        float tz = Math.abs(7.5f * angle);

        // The shift starts 225 px from centre. At 300 px right it is -(75 / 273) = -0.275, about
        // -82 px.
        float offset = computeFactor(actionRange, distanceFromCentre, (int) (0.75f * childWidth), true, null);

        t.clear();

        // 3D work
        camera.save();
        Matrix m = t.getMatrix();
        camera.translate(0, 0, tz);
        camera.rotateY(angle);
        camera.getMatrix(m);
        camera.restore();
        m.preTranslate(-transformPivotOffsetX, -transformPivotOffsetY);
        m.postTranslate(transformPivotOffsetX + offset * childWidth, transformPivotOffsetY);

        // The fade starts 240 px out and reaches zero at actionRange.
        child.setAlpha(1 - computeFactor(actionRange, distanceFromCentre, (int) (0.8f * childWidth), false, null));
    }
}
