/*
 * Pairs a BillingResult with a purchases list in final fields. The getters return the same
 * references the constructor received; the list is not copied.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public final class PurchasesResult {
    private final List purchases;
    private final BillingResult billingResult;

    public PurchasesResult(BillingResult billingResult, List purchasesList) {
        this.purchases = purchasesList;
        this.billingResult = billingResult;
    }

    public final BillingResult getBillingResult() {
        return this.billingResult;
    }

    public final List getPurchasesList() {
        return this.purchases;
    }
}
