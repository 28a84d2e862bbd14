// Stand-in for the Samsung IAP SDK (com.samsung.android.sdk.iap.lib), which is not served: called members only.
// There is no Galaxy Store here: the store check fails and the request just scheduled is answered
// with IAP_ERROR_NOT_AVAILABLE_SHOP on the main looper, as the SDK does when the store is missing.
package com.samsung.android.sdk.iap.lib.util;

import android.content.Context;

import com.samsung.android.sdk.iap.lib.service.ServiceScheduler;

import java.util.regex.Pattern;

public final class HelperUtil {
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    private HelperUtil() {
    }

    public static boolean isEmailFormat(String value) {
        return value != null && EMAIL.matcher(value).matches();
    }

    public static boolean isGalaxyStoreValid(Context context) {
        if (ServiceScheduler.hasStore()) {
            return true;
        }
        ServiceScheduler.endWithStoreMissing();
        return false;
    }

    public static boolean isAcknowledgeAvailable(Context context) {
        // Fixed false here; in the SDK the answer depends on the installed store.
        return false;
    }
}
