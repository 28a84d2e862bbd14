/*
 * Callbacks for billing setup completion with its result, and for service disconnection.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;

public interface BillingClientStateListener {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult billingResult);
}
