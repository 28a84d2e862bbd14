// Stand-in for the Samsung IAP SDK (com.samsung.android.sdk.iap.lib), which is not served: called members only.
// The payment screen answers at once through the helper's payment listener: paid only when a test's own
// call set the next purchase (ServiceScheduler.payNextPurchase), else cancelled by the user (code 1).
package com.samsung.android.sdk.iap.lib.activity;

import android.app.Activity;
import android.os.Bundle;

import com.samsung.android.sdk.iap.lib.service.ServiceScheduler;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import iap.HelperHolder;

public class PaymentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String purchaseId = ServiceScheduler.takeNextPurchase();
        PurchaseVo purchase = null;
        if (purchaseId != null) {
            try {
                // Every paid purchase is marked consumable here; the store reports the item's own
                // type.
                purchase = new PurchaseVo(new JSONObject()
                        .put("mItemId", getIntent().getStringExtra("ITEM_ID"))
                        .put("mPassThroughParam", getIntent().getStringExtra("PASSTHROUGH_ID"))
                        .put("mPurchaseId", purchaseId)
                        .put("mOrderId", purchaseId)
                        .put("mPurchaseDate", new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault()).format(new Date()))
                        .put("mConsumableYN", "Y")
                        .toString());
            } catch (JSONException ignored) {
            }
        }
        HelperHolder.getInstance().getPaymentListener().onPayment(
                purchase != null ? new ErrorVo(0, "") : new ErrorVo(1, "Payment is cancelled"), purchase);
        finish();
    }
}
