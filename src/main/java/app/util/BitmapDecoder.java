/*
 * Decodes app resources, files or streams into bitmaps scaled toward a requested width and height,
 * and rescales existing bitmaps. Each decode first learns the source size, either from a
 * bounds-only pass or from caller-supplied dimensions. computeSampleSize then picks a power-of-two
 * subsample, and a final decode lets BitmapFactory scale by inTargetDensity/inDensity so one
 * chosen edge lands on its requested length. The public decode methods are wrappers that fix
 * fitInside to true.
 */
package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class BitmapDecoder {
    /**
     * Cached heap limit in megabytes from ActivityManager.getMemoryClass; -1 means not yet read,
     * so the first computeSampleSize call needs a Context that supplies the activity service.
     */
    static private int memoryClass = -1;
    /**
     * Shared by scaleBitmap so the scaled copy is drawn with bitmap filtering and anti-aliasing.
     */
    static private final Paint filterPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    static private int computeSampleSize(Context context, int w, int h, int reqWidth, int reqHeight, Bitmap.Config config) {
        if (-1 == memoryClass) {
            final ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            memoryClass = activityManager.getMemoryClass();
        }
        int sampleSize = 1;
        // Doubles the sample size while one more halving would still leave both edges at least the
        // requested size. Example: 2000x1000 to 300x300 gives 1000 and 500 at sample 1, so it
        // becomes 2; at 2 the width gives 500 but the height gives 250, under 300, so the result
        // is 2.
        while (true) {
            if (((w / sampleSize) / 2) < reqWidth) {
                break;
            } else if (((h / sampleSize) / 2) < reqHeight) {
                break;
            } else {
                sampleSize = sampleSize << 1;
            }
        }
        // Bytes per pixel of the config; ARGB_8888 and any unlisted config count as 4. It feeds
        // only the memory estimate below.
        int bitsPerPixel;
        switch (config) {
            case ALPHA_8:
                bitsPerPixel = 1;
                break;
            case ARGB_4444:
                bitsPerPixel = 2;
                break;
            case RGB_565:
                bitsPerPixel = 2;
                break;
            default:
                bitsPerPixel = 4;
                break;
        }
        // on low-memory devices, large images are always subsampled at least once
        if ((memoryClass < 24) && (1 == sampleSize) && (((h * w) * bitsPerPixel) > (512 * 8192))) {
            return 2;
        }
        return sampleSize;
    }

    /**
     * Returns null for resource id 0, a non-positive requested size, an undecodable resource, or a
     * decoded bitmap with a zero edge.
     */
    static private Bitmap decodeResourceScaled(Context context, int resourceId, int reqWidth, int reqHeight, Bitmap.Config prefConfig, boolean fitInside, Bitmap reuseableBitmap) {
        if ((0 == resourceId) || (reqWidth <= 0) || (reqHeight <= 0)) {
            return null;
        }
        Resources res = context.getResources();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Equal densities stop BitmapFactory from applying resource-density scaling, so outWidth
        // and outHeight are raw pixel sizes.
        opts.inDensity = DisplayMetrics.DENSITY_DEFAULT;
        opts.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
        opts.inPreferredConfig = prefConfig;
        opts.inMutable = true;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resourceId, opts);
        final int srcHeight = opts.outHeight;
        final int srcWidth = opts.outWidth;
        int sampleSize = 1;
        if ((srcWidth != reqWidth) || (srcHeight != reqHeight)) {
            sampleSize = computeSampleSize(context, srcWidth, srcHeight, reqWidth, reqHeight, prefConfig);
        }
        // A second bounds pass with inSampleSize reads the size subsampling will really produce,
        // which the ratios below use.
        if (sampleSize > 1) {
            opts.inDensity = DisplayMetrics.DENSITY_DEFAULT;
            opts.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
            opts.inJustDecodeBounds = true;
            opts.inSampleSize = sampleSize;
            BitmapFactory.decodeResource(res, resourceId, opts);
        }
        Bitmap bitmap = null;
        if ((opts.outWidth > 0) && (opts.outHeight > 0)) {
            final float ratioWidth = ((float)opts.outWidth / (float)reqWidth);
            final float ratioHeight = ((float)opts.outHeight / (float)reqHeight);
            // Picks the edge that drives the scale. Example: sampled 500x250 to 100x100 gives
            // ratios 5 and 2.5; with fitInside the test fails, so density 250 maps to 100, scale
            // 0.4, output 200x100.
            if ((fitInside && (ratioWidth < ratioHeight)) || (!fitInside&& (ratioWidth > ratioHeight))) {
                opts.inTargetDensity = reqWidth;
                opts.inDensity = opts.outWidth;
            } else {
                opts.inTargetDensity = reqHeight;
                opts.inDensity = opts.outHeight;
            }
            opts.inSampleSize = sampleSize;
            opts.inJustDecodeBounds = false;
            opts.inDither = false;
            opts.inPreferredConfig = prefConfig;
            // inBitmap is offered only when the candidate already has exactly the requested size.
            if ((null != reuseableBitmap) && (reuseableBitmap.getWidth() == reqWidth) && (reuseableBitmap.getHeight() == reqHeight)) {
                opts.inBitmap = reuseableBitmap;
            }
            bitmap = BitmapFactory.decodeResource(res, resourceId, opts);
        }
        if ((null != bitmap) && (bitmap.getWidth() > 0) && (bitmap.getHeight() > 0)) {
            bitmap.setDensity(0);
            return bitmap;
        } else if (null != bitmap) {
            bitmap.recycle();
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Reads the file twice, reopening it because the bounds pass consumed the first stream. Any
     * IOException leaves the result null, and finally closes whichever stream is still referenced.
     */
    static public Bitmap decodeFileScaled(Context context, File file, int reqWidth, int reqHeight, Bitmap.Config prefConfig, boolean fitInside) {
        if (!file.canRead()) {
            return null;
        }
        InputStream stream = null;
        Bitmap bitmap = null;
        try {
            stream = new FileInputStream(file);
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inDensity = DisplayMetrics.DENSITY_DEFAULT;
            opts.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
            opts.inPreferredConfig = prefConfig;
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, opts);
            stream.close();
            if ((opts.outWidth > 0) && (opts.outHeight > 0)) {
                stream = new FileInputStream(file);
                bitmap = decodeStreamScaled(context, stream, opts.outWidth, opts.outHeight, reqWidth, reqHeight, prefConfig, fitInside);
                stream.close();
            }
        } catch (IOException ioException) {
        } finally {
            FileUtils.closeInputStream(stream);
        }
        return bitmap;
    }

    /**
     * No bounds pass is made here, so the ratios assume srcWidth/sampleSize by
     * srcHeight/sampleSize as the sampled size. The result is decoded mutable, which
     * decodeStreamOnto relies on to draw onto it.
     */
    static private Bitmap decodeStreamScaled(Context context, InputStream stream, int srcWidth, int srcHeight, int reqWidth, int reqHeight, Bitmap.Config prefConfig, boolean fitInside) {
        if ((null == stream) || (reqWidth <= 0) || (reqHeight <= 0)) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inDensity = DisplayMetrics.DENSITY_DEFAULT;
        opts.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
        opts.inPreferredConfig = prefConfig;
        opts.inMutable = true;
        int sampleSize = 1;
        if ((srcWidth != reqWidth) || (srcHeight != reqHeight)) {
            sampleSize = computeSampleSize(context, srcWidth, srcHeight, reqWidth, reqHeight, prefConfig);
        }
        final int outWidth = ((srcWidth / sampleSize) / 1);
        final int outHeight = ((srcHeight / sampleSize) / 1);
        Bitmap bitmap = null;
        if (outWidth > 0 && outHeight > 0) {
            final float ratioWidth = ((float)outWidth / (float)reqWidth);
            final float ratioHeight = ((float)outHeight / (float)reqHeight);
            if ((fitInside && (ratioWidth < ratioHeight)) || (!fitInside && (ratioWidth > ratioHeight))) {
                opts.inTargetDensity = reqWidth;
                opts.inDensity = outWidth;
            } else {
                opts.inTargetDensity = reqHeight;
                opts.inDensity = outHeight;
            }
            opts.inSampleSize = sampleSize;
            opts.inJustDecodeBounds = false;
            opts.inDither = false;
            opts.inPreferredConfig = prefConfig;
            bitmap = BitmapFactory.decodeStream(stream, null, opts);
        }
        if ((null != bitmap) && (bitmap.getWidth() > 0) && (bitmap.getHeight() > 0)) {
            bitmap.setDensity(0);
            return bitmap;
        } else if (null != bitmap) {
            bitmap.recycle();
            bitmap = null;
        }
        return bitmap;
    }

    static public Bitmap decodeResource(Context context, int resourceId, int reqWidth, int reqHeight, Bitmap.Config prefConfig, Bitmap reuseableBitmap) {
        return decodeResourceScaled(context, resourceId, reqWidth, reqHeight, prefConfig, true, reuseableBitmap);
    }

    static public Bitmap decodeResourceToSize(Context context, int resourceId, Size size, Bitmap.Config prefConfig, Bitmap reuseableBitmap) {
        return decodeResourceScaled(context, resourceId, size.width, size.height, prefConfig, true, reuseableBitmap);
    }

    static public Bitmap decodeFile(Context context, File file, int reqWidth, int reqHeight, Bitmap.Config prefConfig) {
        return decodeFileScaled(context, file, reqWidth, reqHeight, prefConfig, true);
    }

    static public Bitmap decodeStream(Context context, InputStream stream, int srcWidth, int srcHeight, int reqWidth, int reqHeight, Bitmap.Config prefConfig) {
        return decodeStreamScaled(context, stream, srcWidth, srcHeight, reqWidth, reqHeight, prefConfig, true);
    }

    /**
     * Draws the given bitmap unscaled over the top-left of the newly decoded one and returns the
     * decoded bitmap; with a null bitmap the plain decode is returned.
     */
    static public Bitmap decodeStreamOnto(Context context, InputStream stream, Bitmap bitmap, int srcWidth, int srcHeight, int reqWidth, int reqHeight, Bitmap.Config prefConfig) {
        if ((null == stream) || (reqWidth <= 0) || (reqHeight <= 0)) {
            return null;
        }
        final Bitmap streamBitmap = decodeStream(context, stream, srcWidth, srcHeight, reqWidth, reqHeight, prefConfig);
        if ((null != streamBitmap) && (null != bitmap)) {
            Canvas canvas = new Canvas(streamBitmap);
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
        return streamBitmap;
    }

    /**
     * Output sides are the source sides times scale, truncated (101x50 at 0.5 gives 50x25); the
     * source is drawn through a matrix scaled about the origin.
     */
    static public Bitmap scaleBitmap(Bitmap bitmap, float scale, Bitmap.Config prefConfig) {
        Bitmap out = Bitmap.createBitmap((int)(bitmap.getWidth() * scale), (int)(bitmap.getHeight() * scale), prefConfig);
        out.setDensity(0);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale, 0, 0);
        Canvas canvas = new Canvas(out);
        canvas.setMatrix(matrix);
        canvas.drawBitmap(bitmap, 0, 0, filterPaint);
        return out;
    }
}
