/*
 * Receives a billing result and the purchases found by a purchase query.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface QueryPurchasesListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List purchasesList);
}
