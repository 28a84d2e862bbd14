// Stand-in for the Samsung IAP SDK (com.samsung.android.sdk.iap.lib), which is not served: called members only.
package com.samsung.android.sdk.iap.lib.service;

import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.constants.HelperDefine;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;

public final class ServiceScheduler {
    private static BaseService service;

    private ServiceScheduler() {
    }

    public static void setServiceProcess(BaseService baseService) {
        service = baseService;
    }

    /**
     * Ends the request just scheduled with IAP_ERROR_NOT_AVAILABLE_SHOP, on the main looper (used by
     * HelperUtil's store check).
     */
    public static void endWithStoreMissing() {
        final BaseService pending = service;
        service = null;
        if (pending != null) {
            new Handler(Looper.getMainLooper()).post(() -> pending.onEndProcess(
                    new ErrorVo(HelperDefine.IAP_ERROR_NOT_AVAILABLE_SHOP, "Galaxy Store is not available")));
        }
    }
}
