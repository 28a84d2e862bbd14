// Stand-in for the Samsung IAP SDK (com.samsung.android.sdk.iap.lib), which is not served: called members only.
// Reached only when a test has given the store answers (see ServiceScheduler): the request runs at once.
package com.samsung.android.sdk.iap.lib.service;

import android.content.Context;

public final class ServiceBinder {
    private ServiceBinder() {
    }

    public static void bindIapService(Context context) {
        ServiceScheduler.runService();
    }
}
