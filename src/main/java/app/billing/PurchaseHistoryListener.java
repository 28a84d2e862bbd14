/*
 * Receives a billing result and the purchase history records from a history query.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface PurchaseHistoryListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List purchasesHistoryList);
}
