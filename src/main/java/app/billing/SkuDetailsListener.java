/*
 * Receives a billing result and the product details found by a query.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface SkuDetailsListener {
    void onSkuDetailsResponse(BillingResult billingResult, List skuDetailsList);
}
