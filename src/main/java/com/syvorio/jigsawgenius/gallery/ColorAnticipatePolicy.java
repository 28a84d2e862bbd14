/*
 * Swings and tints each gallery child by its distance from the parent's centre, using half the
 * parent's width as the action range rather than the child's size. The accelerated rotation factor
 * drives a Y rotation, a Z push and the colour blend. An anticipating factor shifts the child
 * sideways, and a separate linear factor fades it. Every call logs the distance and factor, clears
 * the Transformation and rebuilds it through one shared Camera.
 */
package com.syvorio.jigsawgenius.gallery;

import androidx.core.graphics.ColorUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Camera;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

import com.syvorio.jigsawgenius.R;

public class ColorAnticipatePolicy extends GalleryTransformPolicy {

    private static final int anchor = Alignment.CENTRE.getValue();
    private float startOffset;
    private final Camera camera;
    private float maxAngle;
    private float scale;
    private float sensitivity;
    private float pivotScale;
    private final Interpolator anticipator;

    public ColorAnticipatePolicy(Context context, AttributeSet attrs) {
        super(context, -0.10f, 0);

        this.camera = new Camera();
        this.startOffset = 0.0f;
        this.maxAngle = 180.0f;
        this.scale = 1.0f;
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
                // vertical pivot fraction.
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
        int childW = child.getWidth();
        int childH = child.getHeight();
        int childLeft = child.getLeft();
        int childCentre = childLeft + childW / 2;
        int actionRange = parent.getWidth() / 2;
        int distanceFromCentre = parentLeft - childCentre;
        float transformPivotOffsetX = childW * 0.5f;
        float transformPivotOffsetY = childH * pivotScale;

        // With a 1000 px parent (actionRange 500) at 250 px, the linear 0.5 is squared to 0.25.
        // That gives an angle of -45, a tz of 45 and a 25% colour blend.
        float rotationFactor = computeFactor(actionRange, distanceFromCentre, 0, true, accelerateInterpolator);
        float altFactor = computeFactor(actionRange, distanceFromCentre, 0, true, anticipator);

        int angle = (int) -(rotationFactor * maxAngle);
        float tz = Math.abs(scale * angle);
        float offset = altFactor;

        Log.d("GalleryCustomPolicy", "transformChild - distance from centre " + distanceFromCentre
	    + " rotationFactor " + rotationFactor + " actionRange " + actionRange);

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
        m.postTranslate(transformPivotOffsetX + offset * childW, transformPivotOffsetY);
        // With childW 300, the fade runs from 240 px out to 500 px from centre.
        child.setAlpha(1 - computeFactor(actionRange, distanceFromCentre, (int) (0.8f * childW), false, null));

        // The blend runs from the first colour at centre to the second at full factor. tintView
        // recolours every TextView and ImageView within the child.
        tintView(child, ColorUtils.blendARGB(Color.parseColor("#FFFF4A03"), Color.parseColor("#FF000000"), Math.abs(rotationFactor)));
    }
}
