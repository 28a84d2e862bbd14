package com.syvorio.jigsawgenius.gallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;

import com.syvorio.jigsawgenius.R;

/**
 * A transition that rotates, moves and fades the items with a 3D camera.
 */
public class RotateTransition extends GalleryTransformPolicy {

    private final Camera mCamera = new Camera();
    private static final int DEFAULT_PIVOT = Alignment.CENTRE.getValue();
    private float mPivotFactor;
    private float mMaxRotateX = 85f;
    private float mMaxRotateY = 0f;
    private float mDepth = -400f;

    /**
     * Creates the transform policy from the view's attributes.
     */
    RotateTransition(Context context, AttributeSet attrs) {
        super(context, 0f, 0);
        mPivotFactor = DEFAULT_PIVOT * 0.5f;
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                    R.styleable.GalleryRecyclerView, 0, 0);
            try {
                mMaxRotateX = a.getInteger(2, 85);
                mMaxRotateY = a.getInteger(3, 0);
                mPivotFactor = a.getInteger(6, DEFAULT_PIVOT);
            } finally {
                a.recycle();
                // Halves the factor read from the attributes; the default above is halved
                // already.
                mPivotFactor *= 0.5f;
            }
        }
    }

    @Override
    protected void applyTransformation(
            View parent, View child, Transformation transformation) {

        int parentCentre = parent.getWidth() / 2;
        int childWidth = child.getWidth();
        int childHeight = child.getHeight();
        int childCentre = child.getLeft() + childWidth / 2;

        // Delta represents how far the centre of the child is from the
        // centre of the gallery container
        int transitionRange = (int) (1.66f * childWidth);
        int delta = parentCentre - childCentre;
        // Offsets passed to the rotation and the movement computations
        int offsetX = 0;
        int offsetY = (int) (0.91f * childWidth);
        // Calculate current rotation
        int currentRotateX, currentRotateY;
        float rotationFactor = computeFactor(transitionRange,
                delta, offsetX, true, null);
        currentRotateX = (int) (mMaxRotateX * rotationFactor);
        currentRotateY = (int) -(mMaxRotateY * rotationFactor);

        // Calculate how far to move the child after rotation
        float movementFactor = computeFactor(transitionRange,
                delta, offsetY, true, null);
        // currentZ represents how far into the z dimension the view moves
        float currentZ = computeFactor(transitionRange, delta,
                offsetX, false, decelerateInterpolator);
        // The value is made positive, so the child always moves away from the camera, however
        // delta is signed.
        currentZ = Math.abs(currentZ * mDepth);

        // Retrieve transformation matrix to start modifying
        Matrix matrix = transformation.getMatrix();
        mCamera.save();
        mCamera.translate(0f, 0f, currentZ);
        if (currentRotateX != 0) {
            mCamera.rotateX(currentRotateX);
        }
        if (currentRotateY != 0) {
            mCamera.rotateY(currentRotateY);
        }
        mCamera.getMatrix(matrix);

        // Pre-concatenate the matrix with the movement factors to account for
        // the camera applying the transformations around the origin of the
        // child and not its pivot.
        float pivot = 0.5f * childWidth;
        // Moving the pivot to the origin and back makes the camera rotate about the child's
        // horizontal centre and the chosen vertical pivot, not its top-left corner.
        matrix.preTranslate(-pivot, -childHeight * mPivotFactor);
        matrix.postTranslate(pivot + movementFactor * childWidth,
                childHeight * mPivotFactor);
        mCamera.restore();
        // Alpha falls as the child moves from the centre, using a wider offset of 0.9 child
        // widths.
        child.setAlpha(1f - computeFactor(
                transitionRange, delta,
                (int) (childWidth * 0.9f), false, null));
    }
}
