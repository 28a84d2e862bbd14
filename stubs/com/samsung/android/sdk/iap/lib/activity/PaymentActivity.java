// Stand-in for the Samsung IAP SDK (com.samsung.android.sdk.iap.lib), which is not served: called members only.
// The payment screen is never shown here: without products no payment starts (see HelperUtil).
package com.samsung.android.sdk.iap.lib.activity;

import android.app.Activity;

public class PaymentActivity extends Activity {
}
