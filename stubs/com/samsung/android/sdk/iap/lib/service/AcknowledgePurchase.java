// Stand-in for the Samsung IAP SDK (com.samsung.android.sdk.iap.lib), which is not served: called members only.
package com.samsung.android.sdk.iap.lib.service;

import android.content.Context;

import com.samsung.android.sdk.iap.lib.listener.OnAcknowledgePurchasesListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;

import java.util.ArrayList;

public class AcknowledgePurchase extends BaseService {
    private final OnAcknowledgePurchasesListener listener;

    public AcknowledgePurchase(Context context, boolean showErrorDialog, int mode, String packageName,
                               OnAcknowledgePurchasesListener listener) {
        this.listener = listener;
    }

    /**
     * The IDs are dropped here, so the listener always gets an empty list; the SDK sends them with
     * the request.
     */
    public void setPurchaseIds(String purchaseIds) {
    }

    @Override
    void onEndProcess(ErrorVo errorVo) {
        listener.onAcknowledgePurchases(errorVo, new ArrayList<>());
    }
}
