// Stand-in for the Samsung IAP SDK (com.samsung.android.sdk.iap.lib), which is not served: called members only.
// Requests never overlap here (each is answered at once, see HelperUtil), so none is refused as busy.
package com.samsung.android.sdk.iap.lib.util;

public final class InProgressHandler {
    private InProgressHandler() {
    }

    public static void setStartFlag() throws IapInProgressException {
    }

    public static final class IapInProgressException extends Exception {
    }
}
