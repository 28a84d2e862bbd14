/*
 * Adapts a QueryPurchasesListener to a Consumer. accept forwards the given BillingResult to the
 * listener with a new, empty ArrayList as the purchase list.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;

import java.util.ArrayList;
import java.util.function.Consumer;

public final class QueryPurchasesDispatcher implements Consumer {
    public final QueryPurchasesListener listener;

    public QueryPurchasesDispatcher(QueryPurchasesListener listener) {
        this.listener = listener;
    }

    @Override
    public final void accept(Object obj) {
        QueryPurchasesListener queryPurchasesListener = this.listener;
        // Each call builds a separate list, so one listener's changes to it never reach another
        // call.
        queryPurchasesListener.onQueryPurchasesResponse((BillingResult) obj, new ArrayList());
    }
}
