/*
 * Runs purchases through the Samsung in-app purchase service. connect marks the billing as started
 * and, via connectIfNeeded, obtains the IapHelper client. It then schedules two RetryTimers on a
 * main-looper handler, one that polls owned purchases and one that drains pending follow-ups, and
 * it posts a product-detail query. A purchase goes launchPurchaseFlow, then verifyAndGrant, which
 * starts the payment and stores the BillingContext. Next onPayment unpacks the receipt, matches
 * the context, notifies the listener and enqueues the receipt with UserDataManager. The receipt
 * unpackers record purchase ids that still need consuming or acknowledging in two token maps.
 * pendingSkus lists the ids that processPending forwards to the service, and the consume and
 * acknowledge callbacks remove them again.
 */
package billing;

import com.samsung.android.sdk.iap.lib.listener.OnAcknowledgePurchasesListener;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;

import com.samsung.android.sdk.iap.lib.vo.AcknowledgeVo;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import com.samsung.android.sdk.iap.lib.constants.HelperDefine.AcknowledgedStatus;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.util.DateTimeUtils;
import app.util.Strings;

import com.syvorio.jigsawgenius.ApplicationBase;
import com.syvorio.jigsawgenius.AppConfig;
import com.syvorio.jigsawgenius.Catalogue;
import com.syvorio.jigsawgenius.Edition;
import com.syvorio.jigsawgenius.PreferenceDefaults;
import com.syvorio.jigsawgenius.ThemePack;
import com.syvorio.jigsawgenius.UsageTracker;
import com.syvorio.jigsawgenius.services.UserDataManager;

import iap.IapHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Billing implementation backed by the Samsung in-app purchase service.
 */
public final class SamsungBilling extends BillingImplementation implements Handler.Callback,
        OnPaymentListener, OnGetOwnedListListener, OnGetProductsDetailsListener, OnConsumePurchasedItemsListener,
        OnAcknowledgePurchasesListener {

    private static final String TAG = "SamsungBilling";

    private static final long RETRY_DELAY = DateTimeUtils.secondsToMillis(15);

    /**
     * Parses receipt purchase dates; the static block fixes its zone, which decides how those
     * strings become epoch milliseconds.
     */
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault());

    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("Europe/London"));
    }

    private final String storeName;
    /**
     * Product details from the last successful query, keyed by app SKU after unprefixSku.
     */
    private final Map productsById;
    /**
     * Purchase id to UID (or app SKU on the failure paths) for purchases still to be consumed.
     */
    private final Map consumableTokens;
    /**
     * Purchase id to UID for non-consumable purchases still to be acknowledged.
     */
    private final Map acknowledgeTokens;
    /**
     * Holds purchase ids, not SKUs, awaiting consume or acknowledge; processPending works only on
     * ids that are also keys in one of the token maps.
     */
    private final Set pendingSkus;
    private final Runnable queryInventoryTask;
    private final Runnable delayedStartTask;
    private final Runnable pendingPollTask;
    private final Handler handler;
    private final RetryTimer inventoryRetryQueue;
    private final RetryTimer pendingQueue;

    private IapHelper billingClient;
    private boolean connected;
    private boolean started;

    public SamsungBilling(Context context,
                   Map uuidMap,
                   PurchaseListener listener) {

        super(context, uuidMap, listener);

        storeName = "Samsung";

        billingClient = null;
        productsById = new HashMap<>();
        consumableTokens = new HashMap<>();
        acknowledgeTokens = new HashMap<>();
        pendingSkus = new HashSet<>();
        connected = false;

        queryInventoryTask = () -> queryOwnedPurchases();
        delayedStartTask = this::queryInventory;
        pendingPollTask = () -> processPending();

        // Main-looper handler, so the retry timers and the delayed start run on the main thread.
        handler = new Handler(Looper.getMainLooper(), this);

        // Retries the owned-purchase query until onGetOwnedProducts reports success.
        inventoryRetryQueue = new RetryTimer.Builder()
                .setHandler(handler)
                .setCallback(queryInventoryTask)
                .setRefreshInterval(TIMEOUT)
                .build();

        // Polls processPending every RETRY_DELAY.
        pendingQueue = new RetryTimer.Builder()
                .setHandler(handler)
                .setCallback(pendingPollTask)
                .setRefreshInterval(RETRY_DELAY)
                .build();
    }

    // Message Handler Methods

    @Override
    public boolean handleMessage(Message message) {
        return true;
    }

    // Connection Management Methods

    @Override
    String getSourceName() {
        // The source is the fixed store name, never empty.
        return Strings.nullToEmpty("Samsung");
    }

    private boolean isPending(String purchaseToken) {
        return consumableTokens.containsKey(purchaseToken) || acknowledgeTokens.containsKey(purchaseToken);
    }

    @Override
    public void restorePurchases() {
        queryOwnedPurchases();
    }

    @Override
    public boolean isConnected() {
        // Both the flag and the client are required, since connectIfNeeded sets the flag before
        // the client exists.
        return connected && billingClient != null;
    }

    @Override
    public void connect() {
        // Recorded before connecting so a later disconnect stops connectIfNeeded from reconnecting.
        started = true;
        connectIfNeeded();
    }

    @Override
    public void disconnect() {
        started = false;
        resetConnection();
    }

    private void connectIfNeeded() {

        // Does nothing after disconnect or when already connected, so repeated calls do not create
        // a second client or duplicate schedules.
        if (!started || isConnected()) {
            return;
        }

        connected = true;

        // Cancel any retry connect attempts in the queue
        handler.removeCallbacksAndMessages(null);

        // Create the billing client
        billingClient = IapHelper.getInstance(context);

        // schedule the first poll plus pending purchases
        inventoryRetryQueue.scheduleNext();
        pendingQueue.scheduleNext();

        // Run a product query in 10 ms
        handler.postDelayed(delayedStartTask, 10);
    }

    private void resetConnection() {

        // Cancel any retry connect attempts
        handler.removeCallbacksAndMessages(null);

        // When not connected the fields are left as they are, but the callbacks have already been
        // cleared.
        if (isConnected()) {
            billingClient = null;
            connected = false;
        }
    }

    /**
     * Returns a new set, independent of both arguments.
     * @param a The first set of items to intersect
     * @param b The second set of items to intersect
     * @return A set containing items only found in both of the supplied sets.
     */
    private Set intersect(Set a, Set b) {

        // Copying a keeps both arguments unchanged by retainAll.
        HashSet result = new HashSet(a);

        result.retainAll(b);

        return result;
    }

    private void processPending() {

        Set targets;

        // Nothing to follow up is reported to the timer as success.
        if (pendingSkus.isEmpty()) {
            pendingQueue.recordSuccess();
            return;
        }

        // Reported as a failure so the timer treats the poll as unsuccessful while there is no
        // client.
        if (!isConnected()) {
            pendingQueue.noteFailure();
            return;
        }

        // Find the consumable values still awaiting consumption
        targets = intersect(consumableTokens.keySet(), pendingSkus);

        if (!targets.isEmpty()) {
            // The ids go to the service as one comma-separated string, and onConsumePurchasedItems
            // clears them.
            billingClient.consumePurchasedItems(String.join(",", targets), this);
            return;
        }

        targets = intersect(acknowledgeTokens.keySet(), pendingSkus);

        if (!targets.isEmpty()) {
            // A false return means the request was not forwarded; the ids leave pendingSkus, but
            // stay in acknowledgeTokens.
            if (!billingClient.acknowledgePurchases(String.join(",", targets), this)) {
                // Failed to forward acknowledgement, remove them from the list
                pendingSkus.removeAll(targets);
            }
        }
    }

    @Override
    public void acknowledge(String storeSku, int tier) {
        // Delegates the price lookup to the base class with the cached product map and the
        // converter to PriceCache entries.
        requestPriceFor(storeSku, tier, productsById, this::toProductDetails);
    }

    @Override
    public void launchPurchaseFlow(Activity activity,
                                   String sku,
                                   int tier,
                                   int reducedTier,
                                   String ref,
                                   String coupon) {

        // The base class checks the request against productsById and hands over to verifyAndGrant
        // to start the payment.
        requestPurchase(sku, tier, reducedTier, ref, coupon, productsById, this::verifyAndGrant);
    }

    /**
     * Queues the given purchases that still need consuming or acknowledging.
     */
    @Override
    public void handlePurchases(String productIds,
                                boolean firstPage,
                                List<String> purchases) {

        if (purchases.isEmpty()) {
            return;
        }

        // Hands the ids to the purchase store first, then queues only those already present in a
        // token map.
        purchaseStore.processTokens(purchases);

        // Any purchases that need some follow up?
        pendingSkus.addAll( purchases.stream().filter(this::isPending).toList() );
    }

    @Override
    public void queryInventory() {

        PriceCache productCache;

        String productSkuList;

        // Remove any queued item
        handler.removeCallbacks(delayedStartTask);

        if (pendingPurchases.isEmpty()) {
            return;
        }

        productCache = PriceCache.getInstance();

        if (!isConnected()) {
            // Without a client the prices of all keys awaiting lookup are marked failed rather
            // than left waiting.
            productCache.markFailed(pendingPurchases);
            return;
        }

        // The no-ads product is added to every connected query, so its price is always requested.
        pendingPurchases.add(noAdsPurchase);

        // convert from key to iterable Store SKU, so we
        // can build a comma delimited list of product IDs.
        productSkuList = pendingPurchases.stream()
                .map(this::toStoreSku)
                .distinct()
                .collect(Collectors.joining(","));

        // Start an async query
        billingClient.getProductsDetails(productSkuList, this);
    }

    /**
     * Queries the owned purchases
     */
    private void queryOwnedPurchases() {
        // Check the state of the billing client
        if (!isConnected()) {
            return;
        }

        // Results arrive in onGetOwnedProducts.
        billingClient.getOwnedList("all", this);
    }

    private void refreshAfterPurchase(final PurchaseVo purchase) {

        isConnected();

    }

    private void verifyAndGrant(final BillingContext context,
                                final ProductVo product) {

        // Pass-through data is uid,coinsSpent,freeImages pairs plus userId and the account id,
        // e.g. "uid,pack1,freeImages,3,userId,<acId>", read back by extractComponents.
        String groupName = packFields(context.buildParams("userId", PreferenceDefaults.getAcId(this.context)));
        // Store-side id of the product; see prefixSku.
        String storeSku = prefixSku(context.sku);

        // Keep the context so the payment result can be matched to it.
        if (billingClient.startPayment(storeSku, groupName, this)) {
            // Stored only when the payment actually started; onPayment later finds it through the
            // purchase key and token.
            purchaseStore.setActiveContext(context, context.buildKey());
        }

    }

    @Override
    public String prefixSku(String productId) {

        // Only the JigsawGenius edition uses Samsung-specific ids; other editions use the base
        // mapping.
        if (AppConfig.game != Edition.JigsawGenius) {
            return super.prefixSku(productId);
        } else if ("no_ads".equals(productId)) {
            return "000001017281";
        }

        ThemePack pack = Catalogue.instance.getPack(productId);

        // Packs without their own Samsung SKU fall back to the base mapping.
        return (pack == null || !pack.hasSamsungSku())
                ? super.prefixSku(productId)
                : pack.getSamsungSku();
    }

    @Override
    public String unprefixSku(String storeSku) {

        String result;

        if (AppConfig.game != Edition.JigsawGenius) {
            return super.unprefixSku(storeSku);
        } else if ("000001017281".equals(storeSku)) {
            return "no_ads";
        }

        // An empty alias means no pack owns this store SKU, so the base mapping is used.
        result = Catalogue.instance.getAliasForSamsungSku(storeSku);

        return result.isEmpty()
                ? super.unprefixSku(storeSku)
                : result;
    }

    private PriceCache.PriceInfo toProductDetails(ProductVo product) {

        String priceString = product.getItemPriceString();
        Double price = product.getItemPrice();
        String currencyCode = product.getCurrencyCode();

        return new PriceCache.PriceInfo(priceString, price, currencyCode);
    }

    private String toStoreSku(SkuKey key) {
        // Used by queryInventory to turn pending keys into store SKUs.
        return prefixSku(key.sku);
    }

    private JSONObject unpackPurchase(final PurchaseVo receipt) throws BillingException {

        Date createDate;
        JSONObject data;
        String appSku;
        String uuid;
        String order;

        try {

            data = new JSONObject();

            // Marks the receipt as coming from a live payment; unpackAuditEntry sets true.
            data.put("isFromAudit", false);
            data.put("userId", PreferenceDefaults.getAcId(context));

            appSku = unprefixSku(receipt.getItemId());
            data.put("sku", appSku);

            // The pass-through data is a comma separated list of key,value pairs, e.g. uid,somePackId,freeImages,3, etc
            extractComponents(receipt.getPassThroughParam(), data);

            // Pack-type SKUs need a UID from the pass-through data. Any other product uses its own
            // app SKU as the UID.
            if (!data.has("uid")) {
                if (ThemePack.isValidPackType(appSku)) {
                    throw new BillingException(BillingError.DATA_ERROR, "Price tier purchase but no UID");
                }
                data.put("uid", appSku);
            }

            uuid = data.optString("uid");

            data.put("purchaseToken", receipt.getPurchaseId());

            try {
                // A null parse result falls back to the current time. A parse exception also uses
                // now, but a parsed time of zero or less writes no purchaseTime.
                createDate = DATE_FORMAT.parse(receipt.getPurchaseDate());
                long purchaseTime = createDate == null ? System.currentTimeMillis() : createDate.getTime();
                if (purchaseTime > 0L) {
                    data.put("purchaseTime", purchaseTime);
                }
            } catch (Exception ignored) {
                data.put("purchaseTime", System.currentTimeMillis());
            }

            // Generate an order id when the receipt has none
            order = receipt.getPurchaseId();
            // Example: item "pack1" bought at 1000 ms gets the order id "pack1:1000". If
            // purchaseTime was not written, getLong throws and the JSONException becomes a
            // DATA_ERROR below.
            if (Strings.isNullOrEmpty(order)) {
                order = receipt.getItemId() + ":" + data.getLong("purchaseTime");
                data.put("hasGeneratedId", true);
            }

            data.put("orderId", order);

            // Consumable pack purchases must be consumed
            if (receipt.getIsConsumable() && ThemePack.isValidPackType(appSku)) {
                consumableTokens.put(receipt.getPurchaseId(), uuid);
                data.put("isConsumable", true);
            }

            // Non-consumable purchases must be acknowledged
            if (!receipt.getIsConsumable()) {
                acknowledgeTokens.put(receipt.getPurchaseId(), uuid);
                data.put("shouldAcknowledge", true);
            }

            // Check some of the numbers are valid
            if (data.optInt("coinsPurchased") < 0 ||
                    data.optInt("coinsSpent") < 0 ||
                    data.optInt("freeImages") < 0) {
                throw new BillingException(
                        BillingError.DATA_ERROR,
                        "Either Coins Earned, Coins Spent or Free Images is negative");
            }

            return data;

        } catch (JSONException ex) {
            Log.e(TAG, "unpackPurchase: JSON exception: " + ex.getMessage());
            // JSON problems surface to callers only as a DATA_ERROR BillingException.
            throw new BillingException(BillingError.DATA_ERROR, "JSON Error unpacking Receipts");
        }
    }

    private JSONObject unpackAuditEntry(final OwnedProductVo receipt) throws BillingException {

        String order;
        String appSku;
        String uidString;
        Date createDate;
        JSONObject data;

        try {
            data = new JSONObject();

            // Same unpacking as unpackPurchase, flagged as an audit entry and without the
            // negative-count check.
            data.put("isFromAudit", true);
            data.put("userId", PreferenceDefaults.getAcId(context));

            appSku = unprefixSku(receipt.getItemId());
            data.put("sku", appSku);

            // Extract the pass-through details
            extractComponents(receipt.getPassThroughParam(), data);

            if (!data.has("uid")) {
                if (ThemePack.isValidPackType(appSku)) {
                    throw new BillingException(BillingError.DATA_ERROR, "Price tier purchase but no UID");
                }
                data.put("uid", appSku);
            }

            uidString = data.optString("uid");

            data.put("purchaseToken", receipt.getPurchaseId());

            try {
                createDate = DATE_FORMAT.parse(receipt.getPurchaseDate());
                long purchaseTime = createDate == null ? System.currentTimeMillis() : createDate.getTime();
                if (purchaseTime > 0L) {
                    data.put("purchaseTime", purchaseTime);
                }
            } catch (Exception ignored) {
                data.put("purchaseTime", System.currentTimeMillis());
            }

            order = receipt.getPurchaseId();
            if (Strings.isNullOrEmpty(order)) {
                order = receipt.getItemId() + ":" + data.getLong("purchaseTime");
                data.put("hasGeneratedId", true);
            }

            // Consumable pack purchases must be consumed
            if (receipt.getIsConsumable() && ThemePack.isValidPackType(appSku)) {
                consumableTokens.put(receipt.getPurchaseId(), uidString);
                data.put("isConsumable", true);
            }

            // Unacknowledged non-consumable purchases must be acknowledged
            if (!receipt.getIsConsumable() && receipt.getAcknowledgedStatus() == AcknowledgedStatus.NOT_ACKNOWLEDGED) {
                acknowledgeTokens.put(receipt.getPurchaseId(), uidString);
                data.put("shouldAcknowledge", true);
            }

            data.put("orderId", order);

            return data;

        } catch (JSONException ex) {
            Log.e(TAG, "unpackAuditEntry: JSON exception: " + ex.getMessage());
            throw new BillingException(BillingError.DATA_ERROR, "JSON Error unpacking Receipts");
        }
    }

    @Override
    public void onGetProducts(ErrorVo billingResponse,
                                   ArrayList<ProductVo> productList) {

        switch (billingResponse.getErrorCode()) {

            case 0:

                if (productList != null) {

                    for (ProductVo product : productList) {
                        // Keyed by app SKU, so a later product with the same unprefixed id
                        // replaces an earlier one.
                        productsById.put(unprefixSku(product.getItemId()), product);
                    }

                    resolvePendingPrices(productsById, this::toProductDetails);
                }

                break;

            default:
                Log.e(TAG, "onGetProducts: Error response returned - " + billingResponse.getErrorString());
                // A service error marks every pending price as failed in one step.
                PriceCache.getInstance().markFailed(pendingPurchases);
                break;
        }
    }

    @Override
    public void onPayment(ErrorVo billingResponse,
                                   PurchaseVo receipt) {

        String productId = "";
        BillingContext context;
        JSONArray receipts;
        JSONObject verifyJson;
        String refKey;
        int responseCode = billingResponse.getErrorCode();

        switch (responseCode) {

            case 0:

                if (receipt == null) {
                    Log.e(TAG, "onPayment: NULL Receipt returned");
                    break;
                }

                // Read before the try so the catch releases it if unpacking fails; once
                // findContext runs, the catch releases whatever it returned, null included.
                context = purchaseStore.getActiveContext();

                try {

                    final Transaction purchaseResult;
                    receipts = new JSONArray();

                    int freeImages;
                    int coinsSpent;

                    // Match the receipt with the billing context saved when the payment started
                    verifyJson = unpackPurchase(receipt);
                    // The key built from the receipt must match buildKey of the context stored in
                    // verifyAndGrant, otherwise no context is found and the purchase fails with
                    // UNKNOWN.
                    refKey = buildPurchaseKey(verifyJson);
                    context = purchaseStore.findContext(refKey, verifyJson.optString("purchaseToken"));

                    if (context == null) {
                        throw new BillingException(BillingError.UNKNOWN, "no billing context found");
                    }

                    receipts.put(verifyJson);

                    // Listener and price lookups use the UID from the pass-through data, not the
                    // store item id.
                    productId = verifyJson.optString("uid");
                    freeImages = verifyJson.optInt("freeImages");
                    coinsSpent = verifyJson.optInt("coinsSpent");

                    notifyPurchased(productId);

                    // Look up the price details of the product
                    PriceCache.PriceInfo details = PriceCache.getInstance()
                            .getPriceOrDefault(productId, freeImages);

                    purchaseResult = new Transaction.Builder(
                            "samsung", receipt.getOrderId(), details)
                            .freeImages(freeImages)
                            .coinsUsed(coinsSpent)
                            .coupon(context.coupon)
                            .reference(context.reference)
                            .build(this.context);

                    if (listener != null) {
                        this.listener.onPurchaseComplete(productId, purchaseResult);
                    }

                    // Only positive times are recorded; unpackPurchase can leave purchaseTime out.
                    long purchaseTime = verifyJson.optLong("purchaseTime", 0L);
                    if (purchaseTime > 0L) {
                        UsageTracker.getInstance(this.context).recordPurchase(purchaseTime);
                    }

                    refreshAfterPurchase(receipt);

                    // The one-element receipt array goes to the user data service with the
                    // "samsung" source.
                    UserDataManager.getInstance(this.context)
                            .enqueuePurchase(null, "samsung", receipts);

                } catch (BillingException bex) {

                    String suid = "";
                    String token = receipt.getPurchaseId();

                    if (!receipt.getItemId().isEmpty()) {
                        suid = unprefixSku(receipt.getItemId());
                    }

                    // Failed receipts are queued for consumption with the app SKU as value, so a
                    // later processPending consumes the purchase id even though the grant failed.
                    if (Strings.isNotEmpty(token)) {

                        pendingSkus.add(token);

                        if (!suid.isEmpty()) {
                            consumableTokens.put(token, suid);
                        }
                    }

                    purchaseStore.releaseContext(context);

                    Log.e(
                            TAG,
                            String.format(Locale.US, "onPayment: Error - %s. item is %s", bex.getMessage(), suid));

                    // Reports the app SKU from the receipt, or "" when the receipt has no item id.
                    this.notifyFailure(suid, bex.getError());

                    refreshAfterPurchase(receipt);
                }

                break;

            // These codes and -1009/-1008 map to SERVICE_UNAVAILABLE; -1003 to ITEM_ALREADY_OWNED
            // without logging; 1 (cancelled by the user) to CANCELLED; anything else to FAILED.
            // Each drops the current context.
            case 1:

                // productId stays "" when no context is active, so the failure is then reported
                // with an empty id.
                context = purchaseStore.getActiveContext();

                if (context != null) {
                    productId = context.uidAlias;
                    purchaseStore.releaseContext(context);
                }

                this.notifyFailure(productId, BillingError.CANCELLED);
                break;

            case -1013:
            case -1011:

                context = purchaseStore.getActiveContext();

                if (context != null) {
                    productId = context.uidAlias;
                    purchaseStore.releaseContext(context);
                }

                this.notifyFailure(productId, BillingError.SERVICE_UNAVAILABLE);
                Log.e(TAG, "onPayment: Error Code: - " + responseCode + " - " + billingResponse.getErrorString());
                break;

            case -1003:

                context = purchaseStore.getActiveContext();

                if (context != null) {
                    productId = context.uidAlias;
                    purchaseStore.releaseContext(context);
                }

                this.notifyFailure(productId, BillingError.ITEM_ALREADY_OWNED);
                break;

            case -1009:
            case -1008:

                context = purchaseStore.getActiveContext();

                if (context != null) {
                    productId = context.uidAlias;
                    purchaseStore.releaseContext(context);
                }

                this.notifyFailure(productId, BillingError.SERVICE_UNAVAILABLE);
                Log.e(TAG, "onPayment: Error Code: - " + responseCode + " - " + billingResponse.getErrorString());
                break;

            default:

                context = purchaseStore.getActiveContext();

                if (context != null) {
                    productId = context.uidAlias;
                    purchaseStore.releaseContext(context);
                }

                this.notifyFailure(productId, BillingError.FAILED);
                Log.e(TAG, "onPayment: Error Code: - " + responseCode + " - " + billingResponse.getErrorString());
                break;

        }
    }

    @Override
    public void onConsumePurchasedItems(ErrorVo billingResponse,
                                  ArrayList<ConsumeVo> consumeList) {

        switch (billingResponse.getErrorCode()) {

            case 0:

                // A null list is only logged; its tokens stay pending and are sent again on a
                // later poll.
                if (consumeList == null) {
                    Log.e(TAG, "onConsumePurchasedItems: NULL list returned");
                    break;
                }

                for (ConsumeVo consumeResult : consumeList) {
                    switch (consumeResult.getStatusCode()) {

                        case 0:

                            // Success clears the token from both collections, ending its
                            // follow-up.
                            String token = consumeResult.getPurchaseId();
                            pendingSkus.remove(token);
                            consumableTokens.remove(token);
                            break;

                        case 1:
                        case 2:
                        case 3:
                        case 4:

                            // Statuses 1 to 4 also drop the token and then fall through to the
                            // default branch, so they are logged too. Any other status leaves the
                            // token pending for another attempt.
                            String failedToken = consumeResult.getPurchaseId();
                            pendingSkus.remove(failedToken);
                            consumableTokens.remove(failedToken);

                        default:
                            Log.e(TAG, "onConsumePurchasedItems: Failed - " + consumeResult.getStatusString());
                            break;
                    }
                }

                break;

            default:
                // A failed call removes nothing, so every token it carried is retried by
                // processPending.
                Log.e(TAG, "onConsumePurchasedItems: Error Code: - " + billingResponse.getErrorCode() + " - " + billingResponse.getErrorString());
                break;

        }
    }

    @Override
    public void onGetOwnedProducts(ErrorVo billingResponse,
                                          ArrayList<OwnedProductVo> receipts) {

        switch (billingResponse.getErrorCode()) {

            case 0:

                // Returns without recording success, so the inventory retry timer keeps polling.
                if (receipts == null) {
                    return;
                }

                long purchaseTime;
                // Sized for every receipt; validCount marks how much of the front is filled.
                long[] timestamps = new long[receipts.size()];
                JSONArray purchaseList = new JSONArray();
                int validCount = 0;

                for (final OwnedProductVo receipt : receipts) {

                    JSONObject data;
                    Date createTime;

                    try {
                        data = unpackAuditEntry(receipt);
                        purchaseList.put(data);
                    } catch (BillingException bex) {

                        // Same queuing as onPayment's failure path; continue keeps the bad receipt
                        // out of both the audit list and the timestamps.
                        String token = receipt.getPurchaseId();
                        String suid = "";

                        if (!receipt.getItemId().isEmpty()) {
                            suid = unprefixSku(receipt.getItemId());
                        }

                        if (Strings.isNotEmpty(token)) {

                            pendingSkus.add(token);

                            if (!suid.isEmpty()) {
                                consumableTokens.put(token, suid);
                            }
                        }

                        continue;
                    }

                    try {
                        createTime = DATE_FORMAT.parse(receipt.getPurchaseDate());
                        // A null parse gives 0, which is still passed to the range check.
                        purchaseTime = createTime == null ? 0L : createTime.getTime();

                        if (DateTimeUtils.isInValidRange(purchaseTime)) {
                            timestamps[validCount++] = purchaseTime;
                        }
                    } catch (Exception ignored) {
                    }
                }

                if (validCount > 0) {
                    // Only the filled prefix is sorted, so the unused zero slots do not end up
                    // first. Example: valid times 300 and 100 become [100, 300], and 100 is
                    // recorded as first use.
                    Arrays.sort(timestamps, 0, validCount);
                    UsageTracker.getInstance(this.context).restorePurchases(timestamps, validCount);

                    ApplicationBase app = ApplicationBase.getInstance();
                    if (app != null) {
                        app.recordFirstUsed(timestamps[0]);
                    }
                }

                // The audit is enqueued even when every receipt failed and the list is empty.
                UserDataManager.getInstance(this.context)
                        .enqueueAudit(null, "samsung", purchaseList);

                // Success is recorded only for a zero error code; the default branch leaves the
                // retry timer unresolved.
                inventoryRetryQueue.recordSuccess();

                break;

            default:
                break;
        }
    }

    @Override
    public void onAcknowledgePurchases(ErrorVo billingResponse,
                                      ArrayList<AcknowledgeVo> acknowledgeList) {

        switch (billingResponse.getErrorCode()) {

            case 0:

                if (acknowledgeList == null) {
                    Log.e(TAG, "onAcknowledgePurchases: NULL list returned");
                    break;
                }

                for (AcknowledgeVo acknowledgeResult : acknowledgeList) {

                    switch (acknowledgeResult.getStatusCode()) {

                        case 0:

                            // Success clears the token from pendingSkus and acknowledgeTokens.
                            String token = acknowledgeResult.getPurchaseId();
                            pendingSkus.remove(token);
                            acknowledgeTokens.remove(token);
                            break;

                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            // Statuses 1 to 4 drop the token and fall through to the log; other
                            // statuses keep it pending for another attempt.
                            String failedToken = acknowledgeResult.getPurchaseId();
                            pendingSkus.remove(failedToken);
                            acknowledgeTokens.remove(failedToken);

                        default:
                            Log.e(TAG, "onAcknowledgePurchases: Failed - " + acknowledgeResult.getStatusString());
                            break;
                    }
                }

                break;

            default:
                // A failed call leaves every token pending, so the next processPending sends them
                // again.
                Log.e(TAG, "onAcknowledgePurchases: Error Code: - " + billingResponse.getErrorCode() + " - " + billingResponse.getErrorString());
                break;
        }
    }
}
