package com.syvorio.jigsawgenius;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

/**
 * The application for tests that start the app from its launcher as a new process does:
 * Robolectric keeps process statics between the test classes of one JVM, so the app's singletons
 * (and the stand-ins' state) that earlier tests left, built on their own application and files,
 * are dropped before ApplicationBase.onCreate builds them again, and the process lifecycle starts
 * over without the observers of earlier applications. Use with
 * {@code @Config(application = FreshStartApplication.class)}.
 */
public class FreshStartApplication extends ApplicationBase {
    /** Classes and their static field that holds process state, besides the data singletons. */
    private static final String[][] STATICS = {
            {"com.syvorio.jigsawgenius.Catalogue", "listener"},
            {"com.syvorio.jigsawgenius.Notifier", "instance"},
            {"com.syvorio.jigsawgenius.CloudMessagingBase", "instance"},
            {"com.syvorio.jigsawgenius.billing.BillingManager", "instance"},
            {"com.syvorio.jigsawgenius.services.UserDataManager", "instance"},
            {"app.content.DataManager", "instance"},
            {"app.content.MusicManager", "instance"},
            {"analytics.Analytics", "instance"},
            {"billing.PurchaseStore", "instance"},
            {"com.google.android.ump.UserMessagingPlatform", "consentInformation"},
            {"com.google.firebase.analytics.FirebaseAnalytics", "instance"},
            {"com.google.firebase.messaging.FirebaseMessaging", "instance"},
    };

    /** Classes and their static collection of process state. */
    private static final String[][] CACHES = {
            {"app.util.FileUtils", "dirCache"},
            {"com.syvorio.jigsawgenius.services.UserDataManager", "identities"},
    };

    @Override
    public void onCreate() {
        try {
            // Dropped before the other statics so no data singleton keeps an earlier application's
            // preferences.
            DataSingletons.reset();
            for (String[] entry : STATICS) {
                // Classes and fields are named as strings. A rename is not caught at compile time
                // and fails this start with the exception below.
                DataSingletons.clear(Class.forName(entry[0]), entry[1]);
            }
            for (String[] entry : CACHES) {
                // Caches are emptied in place, so anything already holding the same collection
                // sees it empty.
                Field field = Class.forName(entry[0]).getDeclaredField(entry[1]);
                field.setAccessible(true);
                Object cache = field.get(null);
                // A field that is neither a Map nor a Collection fails the cast below and aborts
                // the start.
                if (cache instanceof Map) {
                    ((Map<?, ?>) cache).clear();
                } else {
                    ((Collection<?>) cache).clear();
                }
            }
            // A new registry drops the observers that earlier applications registered on the
            // process lifecycle.
            LifecycleOwner process = ProcessLifecycleOwner.get();
            DataSingletons.set(process, "mRegistry", new LifecycleRegistry(process));
            DataSingletons.noActivityStarted();
        } catch (Exception e) {
            // Any reflective failure stops the application from starting, rather than letting
            // earlier state leak into the test.
            throw new IllegalStateException(e);
        }
        // Runs last, so ApplicationBase builds its singletons again on this application.
        super.onCreate();
    }
}
