// Stand-in for the Samsung IAP SDK (com.samsung.android.sdk.iap.lib), which is not served: called members only.
package com.samsung.android.sdk.iap.lib.service;

import android.content.Context;

import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;

import java.util.ArrayList;

public class ProductsDetails extends BaseService {
    private final OnGetProductsDetailsListener listener;

    public ProductsDetails(Context context, boolean showErrorDialog, int mode, String packageName,
                           OnGetProductsDetailsListener listener) {
        this.listener = listener;
    }

    public void setProductId(String productIds) {
    }

    @Override
    void onEndProcess(ErrorVo errorVo) {
        listener.onGetProducts(errorVo, new ArrayList<>());
    }
}
