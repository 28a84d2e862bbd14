// Stand-in for the Amazon Appstore SDK (com.amazon.device.iap), which is not served: called members only.
// There is no Appstore here, so every request is answered NOT_SUPPORTED on the main looper, as the SDK
// does without one: no user, product, purchase or receipt exists.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Collections;
import java.util.Set;

public final class PurchasingService {
    private static PurchasingListener listener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        final RequestId requestId = new RequestId();
        answer(() -> listener.onUserDataResponse(
                new UserDataResponse(requestId, UserDataResponse.RequestStatus.NOT_SUPPORTED, null)));
        return requestId;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId requestId = new RequestId();
        answer(() -> listener.onProductDataResponse(new ProductDataResponse(requestId,
                ProductDataResponse.RequestStatus.NOT_SUPPORTED, Collections.emptySet(), Collections.emptyMap())));
        return requestId;
    }

    public static RequestId purchase(String sku) {
        final RequestId requestId = new RequestId();
        answer(() -> listener.onPurchaseResponse(
                new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.NOT_SUPPORTED, null)));
        return requestId;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId requestId = new RequestId();
        answer(() -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId,
                PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED, Collections.emptyList(), false)));
        return requestId;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }

    private static void answer(Runnable response) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(response);
        }
    }
}
