// Stand-in for the Samsung IAP SDK (com.samsung.android.sdk.iap.lib), which is not served: called members only.
package com.samsung.android.sdk.iap.lib.service;

import android.content.Context;

import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;

import java.util.ArrayList;

public class ProductsDetails extends BaseService {
    private final OnGetProductsDetailsListener listener;
    private String productIds = "";

    public ProductsDetails(Context context, boolean showErrorDialog, int mode, String packageName,
                           OnGetProductsDetailsListener listener) {
        this.listener = listener;
    }

    public void setProductId(String productIds) {
        this.productIds = productIds;
    }

    @Override
    void onEndProcess(ErrorVo errorVo) {
        // Details come from products a test added to ServiceScheduler, not from the Galaxy Store
        // as in the SDK.
        listener.onGetProducts(errorVo, errorVo.getErrorCode() == 0 ? ServiceScheduler.productsFor(productIds) : new ArrayList<>());
    }
}
