// Stand-in for the Samsung IAP SDK (com.samsung.android.sdk.iap.lib), which is not served: called members only.
// Built from the store's JSON record, as the SDK does; the pass-through value comes back Base64
// encoded, as IapHelper sent it, and is decoded here.
package com.samsung.android.sdk.iap.lib.vo;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseVo {
    private String itemId = "";
    private String passThroughParam = "";
    private String purchaseId = "";
    private String purchaseDate = "";
    private String orderId = "";
    private boolean isConsumable;

    public PurchaseVo(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            itemId = json.optString("mItemId");
            passThroughParam = new String(Base64.decode(json.optString("mPassThroughParam"), Base64.DEFAULT),
                    StandardCharsets.UTF_8);
            purchaseId = json.optString("mPurchaseId");
            purchaseDate = json.optString("mPurchaseDate");
            orderId = json.optString("mOrderId");
            isConsumable = "Y".equalsIgnoreCase(json.optString("mConsumableYN"));
        } catch (JSONException ignored) {
        }
    }

    public String getItemId() {
        return itemId;
    }

    public String getPassThroughParam() {
        return passThroughParam;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public String getOrderId() {
        return orderId;
    }

    public boolean getIsConsumable() {
        return isConsumable;
    }
}
