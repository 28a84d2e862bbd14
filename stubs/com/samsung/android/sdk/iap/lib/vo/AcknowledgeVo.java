// Stand-in for the Samsung IAP SDK (com.samsung.android.sdk.iap.lib), which is not served: called members only.
// Built from the store's JSON record, as the SDK does.
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class AcknowledgeVo {
    private String purchaseId = "";
    private int statusCode;
    private String statusString = "";

    public AcknowledgeVo(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            purchaseId = json.optString("mPurchaseId");
            statusCode = json.optInt("mStatusCode");
            statusString = json.optString("mStatusString");
        } catch (JSONException ignored) {
        }
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusString() {
        return statusString;
    }
}
