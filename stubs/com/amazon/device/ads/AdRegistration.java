// Stand-in for Amazon Publisher Services (APS) with its AdMob adapter, which is not served here:
// only the members the app calls.
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {
    private static AdRegistration instance;

    private AdRegistration() {
    }

    /**
     * Arguments ignored; real APS initializes with them.
     */
    public static AdRegistration getInstance(String appKey, Context context) {
        if (instance == null) {
            instance = new AdRegistration();
        }
        return instance;
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
    }

    public static void useGeoLocation(boolean enable) {
    }

    public static void enableLogging(boolean enable) {
    }

    public static void enableTesting(boolean enable) {
    }
}
