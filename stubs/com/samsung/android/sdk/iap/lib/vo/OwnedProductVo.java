// Stand-in for the Samsung IAP SDK (com.samsung.android.sdk.iap.lib), which is not served: called members only.
// Built from the store's JSON record, as the SDK does; the pass-through value is decoded as in PurchaseVo.
package com.samsung.android.sdk.iap.lib.vo;

import android.util.Base64;

import com.samsung.android.sdk.iap.lib.constants.HelperDefine;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class OwnedProductVo {
    private String itemId = "";
    private String passThroughParam = "";
    private String purchaseId = "";
    private String purchaseDate = "";
    private boolean isConsumable;
    private HelperDefine.AcknowledgedStatus acknowledgedStatus = HelperDefine.AcknowledgedStatus.UNSUPPORTED;

    public OwnedProductVo(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            itemId = json.optString("mItemId");
            passThroughParam = new String(Base64.decode(json.optString("mPassThroughParam"), Base64.DEFAULT),
                    StandardCharsets.UTF_8);
            purchaseId = json.optString("mPurchaseId");
            purchaseDate = json.optString("mPurchaseDate");
            isConsumable = "Y".equalsIgnoreCase(json.optString("mConsumableYN"));
            int status = json.optInt("mAcknowledgedStatus", -1);
            acknowledgedStatus = status == 0 ? HelperDefine.AcknowledgedStatus.NOT_ACKNOWLEDGED
                    : status == 1 ? HelperDefine.AcknowledgedStatus.ACKNOWLEDGED
                    : HelperDefine.AcknowledgedStatus.UNSUPPORTED;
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

    public boolean getIsConsumable() {
        return isConsumable;
    }

    public HelperDefine.AcknowledgedStatus getAcknowledgedStatus() {
        return acknowledgedStatus;
    }
}
