// Stand-in for the Samsung IAP SDK (com.samsung.android.sdk.iap.lib), which is not served: called members only.
package com.samsung.android.sdk.iap.lib.service;

import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.constants.HelperDefine;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Also holds the store's answers, which exist only when a test's own call adds them (addProduct,
 * addOwned, payNextPurchase; reset drops them): then the store counts as installed.
 */
public final class ServiceScheduler {
    private static BaseService service;
    private static final Map<String, String> products = new LinkedHashMap<>();
    private static final List<String> owned = new ArrayList<>();
    private static String nextPurchaseId;

    private ServiceScheduler() {
    }

    public static void setServiceProcess(BaseService baseService) {
        service = baseService;
    }

    /** Test's call: the store offers this product (the store's JSON record, see ProductVo). */
    public static void addProduct(String productJson) {
        products.put(new ProductVo(productJson).getItemId(), productJson);
    }

    /** Test's call: the store reports this owned item (the store's JSON record, see OwnedProductVo). */
    public static void addOwned(String ownedJson) {
        owned.add(ownedJson);
    }

    /** Test's call: the next payment is paid, under this purchase id. */
    public static void payNextPurchase(String purchaseId) {
        nextPurchaseId = purchaseId;
    }

    /** Test's call: the store holds nothing again. */
    public static void reset() {
        products.clear();
        owned.clear();
        nextPurchaseId = null;
    }

    public static boolean hasStore() {
        return !products.isEmpty() || !owned.isEmpty() || nextPurchaseId != null;
    }

    public static String takeNextPurchase() {
        final String purchaseId = nextPurchaseId;
        nextPurchaseId = null;
        return purchaseId;
    }

    static ArrayList<ProductVo> productsFor(String itemIds) {
        final ArrayList<ProductVo> list = new ArrayList<>();
        for (String id : Arrays.asList(String.valueOf(itemIds).split(","))) {
            if (products.containsKey(id)) {
                list.add(new ProductVo(products.get(id)));
            }
        }
        return list;
    }

    static ArrayList<OwnedProductVo> ownedList() {
        final ArrayList<OwnedProductVo> list = new ArrayList<>();
        for (String json : owned) {
            list.add(new OwnedProductVo(json));
        }
        return list;
    }

    /** Ends the request just scheduled with the store's answer, on the main looper. */
    public static void runService() {
        final BaseService pending = service;
        service = null;
        if (pending != null) {
            // Always code 0 here; in the SDK the store's reply sets the code.
            new Handler(Looper.getMainLooper()).post(() -> pending.onEndProcess(new ErrorVo(0, "")));
        }
    }

    /**
     * Ends the request just scheduled with IAP_ERROR_NOT_AVAILABLE_SHOP, on the main looper (used by
     * HelperUtil's store check).
     */
    public static void endWithStoreMissing() {
        final BaseService pending = service;
        service = null;
        if (pending != null) {
            new Handler(Looper.getMainLooper()).post(() -> pending.onEndProcess(
                    new ErrorVo(HelperDefine.IAP_ERROR_NOT_AVAILABLE_SHOP, "Galaxy Store is not available")));
        }
    }
}
