/*
 * Describes the size and position of a dialog-style banner. Width and height are given either as
 * dimension resource ids or as fractions of the screen, along with a top offset as a fraction of
 * screen height and flag bits. A layout can be written to a colon-separated string with serialize
 * and rebuilt with fromString. applyTo resolves it against the current Resources into a style id
 * and pixel sizes, which it hands to a LayoutSink. Hidden or small-screen-only layouts get the
 * full-screen style, top-only layouts get the top style, and all others get the sized style.
 */
package com.syvorio.jigsawgenius;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import app.util.Strings;

public final class BannerLayout {
    /**
     * Bit flags, combined with OR in the flags field; hasFlag checks that every bit of the given
     * mask is set.
     */
    private static final int BANNER_HIDDEN = 1;
    private static final int BANNER_TOP = 2;
    private static final int BANNER_SMALLSCREEN = 4;

    private int widthResId = 0;
    private int heightResId = 0;
    private float widthFraction = 0.0f;
    private float heightFraction = 0.0f;
    private float topFraction = 0.0f;
    private int flags = 0;

    /**
     * Writes all six fields in the order fromString reads them back, so the two must change
     * together.
     */
    public String serialize()
    {
        return Strings.join(":", widthResId, heightResId, widthFraction, heightFraction, topFraction, flags);
    }

    private boolean hasFlag(int flag)
    {
        return (flags & flag) == flag;
    }

    private int resolveDimension(Resources resources, int spec)
    {
        // Zero means no resource was given and yields 0 pixels instead of looking up id 0, which
        // Resources rejects with NotFoundException.
        return spec == 0 ? 0 : resources.getDimensionPixelSize(spec);
    }

    private int getScreenSizeClass(Resources resources)
    {
        return resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    private boolean isSmallScreen(Resources resources)
    {
        int screenSizeClass = getScreenSizeClass(resources);

        // Small and normal size classes count as small; large and xlarge do not.
        return screenSizeClass == Configuration.SCREENLAYOUT_SIZE_SMALL ||
                screenSizeClass == Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    BannerLayout()
    {
    }

    static BannerLayout createTopOnly()
    {
        return new BannerLayout().addFlag(BANNER_TOP);
    }

    static BannerLayout createHidden()
    {
        return new BannerLayout().addFlag(BANNER_HIDDEN);
    }

    static BannerLayout createEmpty()
    {
        return new BannerLayout();
    }

    BannerLayout addFlag(int flag)
    {
        this.flags |= flag;
        return this;
    }

    BannerLayout withSmallScreenOnly()
    {
        return addFlag(BANNER_SMALLSCREEN);
    }

    /**
     * Zeroes both height sources, so applyTo reaches resolveDimension with 0 and passes height 0.
     */
    BannerLayout clearHeightSpec()
    {
        this.heightResId = 0;
        this.heightFraction = 0.0f;
        return this;
    }

    static BannerLayout fromString(String input)
    {
        // Null or empty input yields an empty layout. Otherwise six colon-separated parts are
        // required, and fewer or malformed parts throw.
        if (Strings.isNullOrEmpty(input)) {
            return BannerLayout.createEmpty();
        }

        String[] parts = input.split(":");
        BannerLayout layout = new BannerLayout();

        layout.widthResId = Integer.parseInt(parts[0]);
        layout.heightResId = Integer.parseInt(parts[1]);
        layout.widthFraction = Float.parseFloat(parts[2]);
        layout.heightFraction = Float.parseFloat(parts[3]);
        layout.topFraction = Float.parseFloat(parts[4]);
        layout.flags = Integer.parseInt(parts[5]);

        return layout;
    }

    static BannerLayout createLargeBanner()
    {
        return new BannerLayout(R.dimen.banner_large_width, R.dimen.banner_large_height, 0.55f);
    }

    static BannerLayout createStandardBanner()
    {
        return new BannerLayout(R.dimen.banner_standard_width, R.dimen.banner_standard_height, 0.65f);
    }

    static BannerLayout createAlternateBanner()
    {
        return new BannerLayout(R.dimen.banner_large_width, R.dimen.banner_large_small_screen_height, 0.55f);
    }

    /**
     * Java picks this constructor for int arguments, so fraction sizes must be passed as float
     * values to reach the other one.
     */
    BannerLayout(int width, int height, float top)
    {
        this.widthResId = width;
        this.heightResId = height;
        this.topFraction = top;
    }

    BannerLayout(float width, float height, float top)
    {
        this.widthFraction = width;
        this.heightFraction = height;
        this.topFraction = top;
    }

    public interface LayoutSink
    {
        void setLayout(int layoutSpec, int width, int height, int topMargin);
    }

    public void applyTo(Resources resources, LayoutSink sink)
    {
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Computed for every branch and rounded; for example, a 2000-pixel-high screen with
        // topFraction 0.65 gives 1300.
        int top = Math.round(displayMetrics.heightPixels * topFraction);

        // The layout specs passed to the sink are style resource ids.
        if (hasFlag(BANNER_HIDDEN) || (hasFlag(BANNER_SMALLSCREEN) && isSmallScreen(resources))) {
            sink.setLayout(R.style.DialogFullScreen, 0, 0, top);
        }
        else if (hasFlag(BANNER_TOP)) {
            sink.setLayout(R.style.DialogTop, 0, 0, top);
        } else {
            int width = 0;
            int height = 0;

            // A positive fraction takes priority over the resource id. The cast truncates, so 1001
            // pixels times 0.55 gives 550, where Math.round would give 551.
            if (widthFraction > 0.0f) {
                width = (int) (displayMetrics.widthPixels * widthFraction);
            } else {
                width = resolveDimension(resources, widthResId);
            }

            if (heightFraction > 0.0f) {
                height = (int) (displayMetrics.heightPixels * heightFraction);
            } else {
                height = resolveDimension(resources, heightResId);
            }

            sink.setLayout(R.style.DialogSized, width, height, top);
        }
    }
}
