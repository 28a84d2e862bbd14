package com.syvorio.jigsawgenius;

import java.lang.reflect.Field;

/**
 * The data classes are process singletons that keep the preferences of the application that first
 * asked for them; each test drops them so they are built again on its own application.
 */
final class DataSingletons {
    private DataSingletons() {
    }

    static void reset() throws Exception {
        Class<?>[] classes = {Catalogue.class, ConsentManager.class, EntitlementManager.class,
                ThemeManager.class, CutterCollection.class, RulesCache.class, UsageTracker.class,
                PuzzlePackCollection.class, FavouritesStore.class};
        for (Class<?> c : classes) {
            Field field = c.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
