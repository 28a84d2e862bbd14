/*
 * Adapts a ConsumeResponseListener to a Consumer. The BillingResult given to accept is forwarded
 * to the listener together with the token held by the captured ConsumeParams.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;

import java.util.function.Consumer;

public final class ConsumeDispatcher implements Consumer {
    public final ConsumeResponseListener listener;
    public final ConsumeParams params;

    public ConsumeDispatcher(ConsumeResponseListener listener, ConsumeParams params) {
        this.listener = listener;
        this.params = params;
    }

    @Override
    public final void accept(Object obj) {
        ConsumeResponseListener consumeResponseListener = this.listener;
        ConsumeParams consumeParams = this.params;
        // The cast throws ClassCastException for any argument that is not a BillingResult; null
        // passes through as null.
        consumeResponseListener.onConsumeResponse((BillingResult) obj, consumeParams.getPurchaseToken());
    }
}
