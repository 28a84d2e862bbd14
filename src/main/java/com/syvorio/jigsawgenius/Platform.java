/*
 * Lists the app stores, each with a display label and an enabled switch; all four constants set
 * the switch to true.
 */
package com.syvorio.jigsawgenius;

import app.util.Strings;

public enum Platform {
    GOOGLE("Google Play", true),
    AMAZON("Amazon AppStore", true),
    SAMSUNG("Galaxy Apps", true),
    APPLE("AppStore", true);

    private final String storeName;
    private final String label;
    private final boolean enabled;

    Platform(String label, boolean enabled) {
        this.enabled = enabled;
        this.label = label;
        // The store name comes from the constant's own name via the camel-case helper, so renaming
        // a constant changes it.
        this.storeName = Strings.toCamelCase(this.name(), false);
    }


    public String getStoreName() {
        return storeName;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
