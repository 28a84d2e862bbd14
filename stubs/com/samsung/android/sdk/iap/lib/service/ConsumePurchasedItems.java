// Stand-in for the Samsung IAP SDK (com.samsung.android.sdk.iap.lib), which is not served: called members only.
package com.samsung.android.sdk.iap.lib.service;

import android.content.Context;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;

import java.util.ArrayList;

public class ConsumePurchasedItems extends BaseService {
    private final OnConsumePurchasedItemsListener listener;

    public ConsumePurchasedItems(Context context, boolean showErrorDialog, int mode, String packageName,
                                 OnConsumePurchasedItemsListener listener) {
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
        listener.onConsumePurchasedItems(errorVo, new ArrayList<>());
    }
}
