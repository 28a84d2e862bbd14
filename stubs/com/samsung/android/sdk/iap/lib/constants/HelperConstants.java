// Stand-in for the Samsung IAP SDK (com.samsung.android.sdk.iap.lib), which is not served: called members only.
package com.samsung.android.sdk.iap.lib.constants;

public final class HelperConstants {
    /**
     * Fixed text here; the SDK's constant holds its version number.
     */
    public static final String HELPER_VERSION = "stand-in";

    private HelperConstants() {
    }
}
