/*
 * Consumer that checks each ProductDetailsParams it receives is non-null, throwing
 * IllegalArgumentException for null.
 */
package app.billing;

import com.android.billingclient.api.BillingFlowParams;

import java.util.function.Consumer;

public final class ProductDetailsParamsValidator implements Consumer {
    @Override
    public final void accept(Object obj) {
        if (((BillingFlowParams.ProductDetailsParams) obj) == null) {
            throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
        }
    }
}
