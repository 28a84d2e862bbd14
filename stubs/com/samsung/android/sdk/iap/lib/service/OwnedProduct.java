// Stand-in for the Samsung IAP SDK (com.samsung.android.sdk.iap.lib), which is not served: called members only.
package com.samsung.android.sdk.iap.lib.service;

import android.content.Context;

import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;

import java.util.ArrayList;

public class OwnedProduct extends BaseService {
    private final OnGetOwnedListListener listener;

    public OwnedProduct(Context context, boolean showErrorDialog, int mode, String packageName,
                        OnGetOwnedListListener listener) {
        this.listener = listener;
    }

    /**
     * The product type is ignored here; the SDK's own class keeps it and sends it with the
     * owned-list request.
     */
    public void setProductType(String productType) {
    }

    @Override
    void onEndProcess(ErrorVo errorVo) {
        listener.onGetOwnedProducts(errorVo, errorVo.getErrorCode() == 0 ? ServiceScheduler.ownedList() : new ArrayList<>());
    }
}
