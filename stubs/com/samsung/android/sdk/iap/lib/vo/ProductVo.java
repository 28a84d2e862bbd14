// Stand-in for the Samsung IAP SDK (com.samsung.android.sdk.iap.lib), which is not served: called members only.
// Built from the store's JSON record, as the SDK does.
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductVo {
    private String itemId = "";
    private String itemPriceString = "";
    private Double itemPrice = 0.0;
    private String currencyCode = "";

    public ProductVo(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            itemId = json.optString("mItemId");
            itemPriceString = json.optString("mItemPriceString");
            itemPrice = json.optDouble("mItemPrice", 0.0);
            currencyCode = json.optString("mCurrencyCode");
        } catch (JSONException ignored) {
        }
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemPriceString() {
        return itemPriceString;
    }

    public Double getItemPrice() {
        return itemPrice;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
