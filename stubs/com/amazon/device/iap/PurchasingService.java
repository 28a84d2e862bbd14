// Stand-in for the Amazon Appstore SDK (com.amazon.device.iap), which is not served: called members only.
// There is no Appstore here, so every request is answered NOT_SUPPORTED on the main looper, as the SDK
// does without one: no user, product, purchase or receipt exists unless a test's own call adds it
// (addProduct, payNextPurchase, addReceipt; reset drops them).
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {
    private static PurchasingListener listener;
    private static final Map<String, Product> products = new HashMap<>();
    private static final List<Receipt> receipts = new ArrayList<>();
    private static String nextReceiptId;

    private PurchasingService() {
    }

    /**
     * The context is ignored in this stub. The Appstore SDK registers with it.
     */
    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        final RequestId requestId = new RequestId();
        answer(() -> listener.onUserDataResponse(
                new UserDataResponse(requestId, UserDataResponse.RequestStatus.NOT_SUPPORTED, null)));
        return requestId;
    }

    /** Test's call: the store offers this product. */
    public static void addProduct(Product product) {
        products.put(product.getSku(), product);
    }

    /** Test's call: the next purchase is paid, with a receipt of this id that the store then holds. */
    public static void payNextPurchase(String receiptId) {
        nextReceiptId = receiptId;
    }

    /** Test's call: the store holds this receipt. */
    public static void addReceipt(Receipt receipt) {
        receipts.add(receipt);
    }

    /** Test's call: the store holds nothing again. */
    public static void reset() {
        products.clear();
        receipts.clear();
        nextReceiptId = null;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId requestId = new RequestId();
        final Map<String, Product> found = new HashMap<>(products);
        found.keySet().retainAll(skus);
        if (!found.isEmpty()) {
            final Set<String> unavailable = new HashSet<>(skus);
            unavailable.removeAll(found.keySet());
            answer(() -> listener.onProductDataResponse(new ProductDataResponse(requestId,
                    ProductDataResponse.RequestStatus.SUCCESSFUL, unavailable, found)));
            return requestId;
        }
        answer(() -> listener.onProductDataResponse(new ProductDataResponse(requestId,
                ProductDataResponse.RequestStatus.NOT_SUPPORTED, Collections.emptySet(), Collections.emptyMap())));
        return requestId;
    }

    public static RequestId purchase(String sku) {
        final RequestId requestId = new RequestId();
        if (nextReceiptId != null) {
            final Receipt receipt = new Receipt(nextReceiptId, sku, ProductType.CONSUMABLE, new Date(), false);
            nextReceiptId = null;
            receipts.add(receipt);
            answer(() -> listener.onPurchaseResponse(
                    new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.SUCCESSFUL, receipt)));
            return requestId;
        }
        answer(() -> listener.onPurchaseResponse(
                new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.NOT_SUPPORTED, null)));
        return requestId;
    }

    /**
     * reset is ignored here, so every held receipt is sent each time. The SDK given false sends
     * only receipts since its last call.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId requestId = new RequestId();
        if (!receipts.isEmpty()) {
            final List<Receipt> held = new ArrayList<>(receipts);
            answer(() -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId,
                    PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, held, false)));
            return requestId;
        }
        answer(() -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId,
                PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED, Collections.emptyList(), false)));
        return requestId;
    }

    /**
     * Empty here, so receipts stay held. The Appstore SDK reports the fulfillment to the store.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }

    private static void answer(Runnable response) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(response);
        }
    }
}
