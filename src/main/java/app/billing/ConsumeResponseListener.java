/*
 * Receives the outcome of a consume request along with the token it concerned.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String outToken);
}
