// Stand-in for the Samsung IAP SDK (com.samsung.android.sdk.iap.lib), which is not served: called members only.
package com.samsung.android.sdk.iap.lib.service;

import com.samsung.android.sdk.iap.lib.vo.ErrorVo;

public abstract class BaseService {
    /**
     * Reports the request's end with the given error to its listener.
     */
    abstract void onEndProcess(ErrorVo errorVo);
}
