/*
 * Base for gallery child transforms: subclasses implement applyTransformation and turn a child's
 * horizontal distance from the parent's centre into factors through computeFactor or
 * computeSignedFactor. Those factors are mapped to rotation, scale, shift, alpha or tint. The
 * constructor fixes a pixel base offset and a flag mask, both exposed through getters, and
 * tintView recolours a view tree.
 */
package com.syvorio.jigsawgenius.gallery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvorio.jigsawgenius.R;

public abstract class GalleryTransformPolicy {

    protected Interpolator accelerateInterpolator = new AccelerateInterpolator();
    protected Interpolator decelerateInterpolator = new DecelerateInterpolator();
    private final int baseOffset;
    private final int flags;

    GalleryTransformPolicy(Context context, float distanceScaleFactor, int flags) {
        baseOffset = (int) (context.getResources().getDimensionPixelSize(R.dimen.galleryItemGap) * distanceScaleFactor);
        this.flags = flags;
    }

    protected abstract void applyTransformation(View parent, View child, Transformation t);

    /**
     * The factor is tent-shaped. Past poopOut, range shrinks to shiftDistanceFactor of what
     * remains. The factor climbs to 1 over that range, holds until actionRange * relativeSpeed +
     * range, then falls back to 0 over the same span.
     */
    float computeSignedFactor(int actionRange, int distanceFromCentre, int poopOut, float shiftDistanceFactor, float relativeSpeed, boolean rescaleRange, Interpolator interpolator) {
        int distance = Math.abs(distanceFromCentre);
        // Positive distanceFromCentre means the child's centre lies left of the parent's; the
        // result takes the negative sign only when rescaleRange is set.
        int direction = rescaleRange && distanceFromCentre < 0 ? -1 : 1;
        float range = actionRange;
        float factor;
        factor = 0.0f;
        if (distance > poopOut) {
            range -= poopOut;
            distance -= poopOut;
            if (shiftDistanceFactor != 0.0f) {
                range *= shiftDistanceFactor;
                int threshold = (int) (actionRange * relativeSpeed + range);
                if (distance > threshold) {
                    distance = (int) (range - (distance - threshold));
                }
            }
            factor = Math.min(1.0f, (float) distance / range);
            factor = Math.max(factor, 0.0f);
            if (interpolator != null) {
                factor = interpolator.getInterpolation(factor);
            }
        }
        return factor * direction;
    }

    float computeFactor(int actionRange, int distanceFromCentre, int poopOut, boolean rescaleRange, Interpolator interpolator) {
        int distance = Math.abs(distanceFromCentre);
        int direction = rescaleRange && distanceFromCentre < 0 ? -1 : 1;
        float factor;
        factor = 0.0f;
        if (distance > poopOut) {
            // This is a linear ramp from poopOut to actionRange, clamped to [0, 1] before
            // interpolation. For example, actionRange 498, poopOut 255 and distance 300 give 45 /
            // 243 = 0.185.
            factor = Math.min(1.0f, (float) (distance - poopOut) / (float) (actionRange - poopOut));
            factor = Math.max(factor, 0.0f);
            if (interpolator != null) {
                factor = interpolator.getInterpolation(factor);
            }
        }
        return factor * direction;
    }

    public int getBaseOffset() {
        return baseOffset;
    }

    public boolean hasFlag(int flag) {
        // Returns true only when every bit of flag is set, so hasFlag(0) is always true.
        return (flags & flag) == flag;
    }


    enum Alignment {
        TOP(0), CENTRE(1), BOTTOM(2);
        private final int alignment;

        Alignment(int alignment) {
            this.alignment = alignment;
        }

        public int getValue() {
            return alignment;
        }
    }

    void tintView(View v, int col) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
                tintView(((ViewGroup)v).getChildAt(i), col);
            }
        }
        else if (v instanceof TextView) {
            ((TextView)v).setTextColor(col);
        }
        else if (v instanceof ImageView) {
            ((ImageView)v).setColorFilter(col);
        }
    }

}
