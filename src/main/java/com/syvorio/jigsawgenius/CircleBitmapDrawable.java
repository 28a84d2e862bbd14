package com.syvorio.jigsawgenius;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A class that draws a bitmap clipped to an oval.
 */
final class CircleBitmapDrawable extends Drawable {

    /** The shader to apply to the content. */
    private final BitmapShader shader;

    /** The paint instance. */
    private final Paint paint = new Paint();

    /** The bitmap width. */
    private final int bitmapWidth;

    /** The bitmap height. */
    private final int bitmapHeight;

    /** The content bounds in floats. */
    private final RectF bounds = new RectF();

    /** A matrix to transform the bitmap shader. */
    private final Matrix matrix = new Matrix();

    /**
     * Create a new instance that supplies a shader based on the bitmap passed.
     * @param bitmap the bitmap
     */
    public CircleBitmapDrawable(Bitmap bitmap) {
        // CLAMP stretches the edge pixels outward, so any area of the oval past the scaled bitmap
        // repeats the border colour instead of tiling the image.
        shader = new BitmapShader(
                bitmap,
                Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP
        );
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        paint.setAntiAlias(true);
        paint.setShader(shader);
        // Starting with bounds equal to the bitmap size makes the first draw use a scale of 1 on
        // both axes.
        setBounds(0, 0, bitmapWidth, bitmapHeight);
    }

    @Override
    public void draw(Canvas canvas) {
        bounds.set(getBounds());

        // The scale maps bitmap pixels onto the current bounds, e.g. a 100x50 bitmap in 200x200
        // bounds scales by 2 and 4. A zero-sized bitmap gives an infinite scale here.
        float x = 1.0f * bounds.width() / bitmapWidth;
        float y = 1.0f * bounds.height() / bitmapHeight;

        matrix.reset();
        matrix.preScale(x, y);
        matrix.postTranslate(bounds.left, bounds.top);
        shader.setLocalMatrix(matrix);

        // The oval fills the whole bounds, so with unequal width and height the image is clipped
        // to an ellipse, not a circle.
        canvas.drawOval(bounds, paint);
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmapHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmapWidth;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Pixels outside the oval are never drawn, so the drawable is translucent whatever the
        // bitmap's own alpha.
        return PixelFormat.TRANSLUCENT;
    }
}
