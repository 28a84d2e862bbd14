package startup;

import android.content.Context;

/**
 * The start-up step that ApplicationBase runs after its upgrade steps. Every part the program
 * starts at launch is started by ApplicationBase itself, so nothing is left to start here.
 */
public final class AppInitializer {
    /**
     * Does nothing and never reads the context, so any context may be passed.
     */
    public static void init(Context context) {
    }
}
