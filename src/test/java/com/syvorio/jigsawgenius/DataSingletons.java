package com.syvorio.jigsawgenius;

import androidx.lifecycle.ProcessLifecycleOwner;

import java.lang.reflect.Field;

/**
 * The data classes are process singletons that keep the preferences of the application that first
 * asked for them; each test drops them so they are built again on its own application. The other
 * process statics that tests drop (FreshStartApplication, SyncRun, BillingRun) are dropped here too.
 */
public final class DataSingletons {
    private DataSingletons() {
    }

    public static void reset() throws Exception {
        // Every data singleton must be listed here. A missing one keeps the preferences of the
        // first test's application for all later tests.
        for (Class<?> c : new Class<?>[] {Catalogue.class, ConsentManager.class, EntitlementManager.class,
                ThemeManager.class, CutterCollection.class, RulesCache.class, UsageTracker.class,
                PuzzlePackCollection.class, FavouritesStore.class}) {
            clear(c, "instance");
        }
    }

    /** Sets the type's named static fields to null. */
    public static void clear(Class<?> type, String... names) throws ReflectiveOperationException {
        // Each name must be a static field declared on the type itself; a null target is what
        // makes these static writes.
        for (String name : names) {
            set(type, null, name, null);
        }
    }

    /** ProcessLifecycleOwner is a process static too: a fresh process has no started activity. */
    public static void noActivityStarted() throws ReflectiveOperationException {
        // Zero counters and both "sent" flags true mean the next activity to start counts as the
        // first one of a fresh process.
        Object owner = ProcessLifecycleOwner.get();
        set(owner, "mStartedCounter", 0);
        set(owner, "mResumedCounter", 0);
        set(owner, "mPauseSent", true);
        set(owner, "mStopSent", true);
    }

    /** Sets the target's named field. */
    public static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        set(target.getClass(), target, name, value);
    }

    /**
     * getDeclaredField sees only fields declared on that exact class, not inherited ones;
     * setAccessible lets private fields be written.
     */
    private static void set(Class<?> type, Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
