package base;

import android.app.Application;

/**
 * The Android application that the game's ApplicationBase extends.
 */
public abstract class BaseApplication extends Application {
}
