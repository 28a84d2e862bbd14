/*
 * Gives each gallery child a 3D swing from its distance to the parent's centre: a Y rotation that
 * grows quadratically, a Z push proportional to that angle, an anticipating sideways shift and a
 * fade. The constructor reads optional styled attributes. On each call, applyTransformation
 * rebuilds the matrix with one shared Camera.
 */
package com.syvorio.jigsawgenius.gallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

import com.syvorio.jigsawgenius.R;

public class AnticipateRotatePolicy extends GalleryTransformPolicy {

    private static final int anchor = Alignment.CENTRE.getValue();
    private float startOffset;
    private Camera camera;
    private float maxAngle;
    private float rotationScale;
    private float sensitivity;
    private float pivotScale;
    private Interpolator anticipator;

    public AnticipateRotatePolicy(Context context, AttributeSet attrs) {
        super(context, -0.1f, 0);

        this.camera = new Camera();
        this.startOffset = 0.0f;
        this.maxAngle = 180.0f;
        this.rotationScale = 7.5f;
        this.sensitivity = 0.6f;
        this.pivotScale = anchor * 0.5f;
        this.anticipator = new AnticipateInterpolator();

        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                    R.styleable.GalleryRecyclerView, 0, 0);
            try {
                startOffset = a.getInteger(2, 0);
                maxAngle = a.getInteger(3, 180);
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

        // AccelerateInterpolator squares the linear factor. For childWidth 300 (actionRange 498)
        // at 249 px, 0.5 becomes 0.25, so the angle is -45 and tz is 337.5.
        float rotationFactor = computeFactor(actionRange, distanceFromCentre, 0, true, accelerateInterpolator);
        int angle = (int) -(rotationFactor * maxAngle);
        float tz = Math.abs(rotationScale * angle);
        // AnticipateInterpolator dips below zero before rising. At factor 0.5 it gives -0.125,
        // which first shifts the child 37.5 px against its final direction.
        float offset = computeFactor(actionRange, distanceFromCentre, 0, true, anticipator);

        t.clear();

        // 3D work
        camera.save();
        Matrix m = t.getMatrix();
        camera.translate(0, 0, tz);
        if (angle != 0)
            camera.rotateY(angle);
        camera.getMatrix(m);
        camera.restore();
        m.preTranslate(-transformPivotOffsetX, -transformPivotOffsetY);
        m.postTranslate(transformPivotOffsetX + offset * childWidth, transformPivotOffsetY);
        // Opacity stays full within 240 px of centre (width 300) and falls linearly to zero at 498
        // px.
        child.setAlpha(1 - computeFactor(actionRange, distanceFromCentre, (int) (0.8f * childWidth), false, null));
    }
}
