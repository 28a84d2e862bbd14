// Stand-in for the Samsung IAP SDK (com.samsung.android.sdk.iap.lib), which is not served: called members only.
// Never reached here: HelperUtil's store check fails first, so no service is bound.
package com.samsung.android.sdk.iap.lib.service;

import android.content.Context;

public final class ServiceBinder {
    private ServiceBinder() {
    }

    public static void bindIapService(Context context) {
    }
}
