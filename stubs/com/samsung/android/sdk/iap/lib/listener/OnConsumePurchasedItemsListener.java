// Stand-in for the Samsung IAP SDK (com.samsung.android.sdk.iap.lib), which is not served: called members only.
package com.samsung.android.sdk.iap.lib.listener;

import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;

import java.util.ArrayList;

public interface OnConsumePurchasedItemsListener {
    void onConsumePurchasedItems(ErrorVo errorVo, ArrayList<ConsumeVo> consumeList);
}
