/*
 * Describes the screen from the resource Configuration: a size-class name with an optional LONG
 * suffix, its initials, and a landscape check for narrow screens.
 */
package app.util;

import android.content.res.Configuration;
import android.content.res.Resources;

public abstract class ScreenUtils {
    public static String getScreenSizeAbbreviation(Resources r) {
        // Keeps the first word character of each word and drops the rest, so "XLARGE LONG" becomes
        // "XL" and "NORMAL" becomes "N".
        return getScreenSize(r).replaceAll("(\\w)\\w* *", "$1");
    }

    public static String getScreenSize(Resources r) {
        int screenLayout = r.getConfiguration().screenLayout;
        // 15 masks the size class and 48 the long-aspect bits, in which 32 marks a long screen.
        int sizeClass = screenLayout & 15;
        String str = sizeClass != 4 ? sizeClass != 3 ? sizeClass != 2 ? sizeClass != 1 ? "UNKNOWN" : "SMALL" : "NORMAL" : "LARGE" : "XLARGE";
        if ((screenLayout & 48) == 32) {
            return str + " LONG";
        }
        return str;
    }

    public static boolean isLandscapeSmallScreen(Resources resources) {
        Configuration configuration = resources.getConfiguration();
        int smallestWidthDp = configuration.smallestScreenWidthDp;
        // Orientation 2 is landscape, and a smallest width below 500 dp counts as small.
        return smallestWidthDp < 500 && configuration.orientation == 2;
    }
}
