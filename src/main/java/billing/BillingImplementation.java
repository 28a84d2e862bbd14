/*
 * Abstract base for store billing backends: subclasses connect, query inventory, run the platform
 * purchase flow and acknowledge purchases, while the shared code here picks prices, grants packs
 * fully paid with coins, and tells the user about results. For theme packs, a pack alias plus a
 * free-image count maps to a per-tier price sku through the catalogue. If a price is not yet in
 * the price map, requestPriceFor adds a key to pendingPurchases and calls queryInventory;
 * resolvePendingPrices later moves matching prices into PriceCache and drops those keys. App skus
 * and store skus differ only by skuPrefix, which prefixSku adds and unprefixSku strips.
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import app.util.CharShuffle;
import app.util.DateTimeUtils;
import app.util.Strings;

import com.syvorio.jigsawgenius.Catalogue;
import com.syvorio.jigsawgenius.EntitlementManager;
import com.syvorio.jigsawgenius.Notifier;
import com.syvorio.jigsawgenius.PreferenceDefaults;
import com.syvorio.jigsawgenius.R;
import com.syvorio.jigsawgenius.ThemePack;
import com.syvorio.jigsawgenius.UsageTracker;
import com.syvorio.jigsawgenius.services.UserDataManager;

import ui.ToastUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BillingImplementation {
    static final long TIMEOUT = DateTimeUtils.hoursToMillis(1);
    /**
     * Keys whose price was asked for but was not yet in a price map; requestPriceFor adds them and
     * resolvePendingPrices removes the ones it can price.
     */
    final Set<SkuKey> pendingPurchases = new HashSet<>();
    final SkuKey noAdsPurchase = new SkuKey("no_ads", 0);
    final Context context;
    final EntitlementManager entitlements;
    final PurchaseListener listener;
    final PurchaseStore purchaseStore;
    /**
     * Prepended to app skus to form store skus; when empty, both forms are the same string.
     */
    private final String skuPrefix;

    /**
     * onError has a no-op default, so listeners only need to handle completed purchases.
     */
    public interface PurchaseListener {
        default void onError(String item, String str) {
        }

        void onPurchaseComplete(String str, Transaction transaction);
    }

    /**
     * The application context is kept so this long-lived object does not hold on to an Activity; a
     * non-String "skuPrefix" value in config would throw ClassCastException here.
     */
    BillingImplementation(Context context, Map config, PurchaseListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        // A catalogue without a "skuPrefix" feature uses the app's skus as the store's.
        this.skuPrefix = Strings.nullToEmpty((String) config.get("skuPrefix"));
        this.entitlements = EntitlementManager.getInstance(this.context);
        this.purchaseStore = PurchaseStore.getInstance(context);
    }

    public abstract void queryInventory();

    public abstract void connect();

    public abstract void disconnect();

    public abstract void launchPurchaseFlow(Activity activity, String productId, int freeImages, int coinsSpent, String reference, String coupon);

    public abstract void acknowledge(String token, int retries);

    public abstract void handlePurchases(String productId, boolean isFromAudit, List<String> purchases);

    /** Asks the store now for the purchases it holds, as the hourly audit does. */
    public abstract void restorePurchases();

    public enum BillingError {
        CANCELLED("User Cancelled"),
        FAILED("Failed"),
        INVALID_SKU("Invalid item"),
        SERVICE_UNAVAILABLE("Billing Unavailable, Try later"),
        ITEM_ALREADY_OWNED("Item is already owned"),
        ITEM_NOT_OWNED("You do not own this item"),
        PRICE_NOT_FOUND("Expected Price details missing"),
        UNKNOWN("Unknown error"),
        DATA_ERROR("Invalid data");

        private final String message;

        BillingError(String msg) {
            this.message = msg;
        }

        @Override
        public String toString() {
            return this.message;
        }
    }

    public abstract boolean isConnected();

    /**
     * Errors are reported through notifyFailure, not thrown, and consumer only runs once a price
     * entry is found. For a pack alias with freeImages 2, the tier sku from getPictureName(2)
     * replaces ctx.sku when priceMap holds it; with freeImages 0 and no tier entry, the base sku's
     * price is used.
     */
    public <T> void requestPurchase(String sku, int freeImages, int coinsSpent, String reference, String coupon, Map<String, T> priceMap, BiConsumer<BillingContext, T> consumer) {
        try {
            if (!isConnected()) {
                throw new BillingException(BillingError.SERVICE_UNAVAILABLE);
            }
            if (freeImages < 0 || coinsSpent < 0) {
                throw new BillingException(BillingError.DATA_ERROR, "Free Images or Coins spent is out of range.");
            }
            String market = PreferenceDefaults.getInstallMarket(this.context);
            BillingContext ctx = new BillingContext(sku, freeImages, coinsSpent, reference, coupon);
            T resolved = null;
            if (EntitlementManager.isAdKey(sku)) {
                ThemePack pack = Catalogue.instance.getPackByAlias(sku);
                if (pack == null) {
                    throw new BillingException(BillingError.INVALID_SKU, "Theme Pack not in catalogue");
                }
                // When freeImages matches the pack's picture count, the pack is fully paid with
                // coins and is granted without a platform purchase.
                if (pack.matchesPictureCount(freeImages)) {
                    giveAway(market, ctx);
                    return;
                }
                // A null tier sku, or one missing from priceMap, falls to the base-price branch
                // below.
                String tid = pack.getPictureName(freeImages);
                if (tid != null && priceMap.containsKey(tid)) {
                    ctx.sku = tid;
                    resolved = priceMap.get(tid);
                } else {
                    // The base sku price is only a valid fallback when no free images are applied.
                    // Charging the full price after coins were spent would overcharge.
                    if (freeImages > 0) {
                        throw new BillingException(BillingError.PRICE_NOT_FOUND, "Required price tier SKU not found");
                    }
                    resolved = priceMap.get(sku);
                }
            } else {
                resolved = priceMap.get(sku);
            }
            if (resolved != null) {
                consumer.accept(ctx, resolved);
            } else {
                throw new BillingException(BillingError.PRICE_NOT_FOUND, "Sku Details not found");
            }
        } catch (BillingException ex) {
            Log.e("BillingImplementation", "requestPurchase: failed - " + ex.getMessage());
            // The failure is reported under the sku passed in, even when ctx.sku was switched to a
            // tier sku.
            notifyFailure(sku, ex.getError());
        }
    }

    /**
     * Reverses packFields using the same seed and prefix; the two must stay in step or stored
     * packed fields will no longer decode.
     */
    public String unpackFields(String encodedKey) {
        return CharShuffle.unshuffleWithPrefix(encodedKey, 54541L, "TDA-JG");
    }

    public String packFields(String decodedKey) {
        return Strings.nullToEmpty(CharShuffle.shuffleWithPrefix(decodedKey, 54541L, "TDA-JG"));
    }

    /**
     * Requires the pack's base price (zero free images) to be cached already, as requestPriceFor
     * puts it. One random UUID serves as both orderId and purchaseToken, marked by hasGeneratedId,
     * then the grant is stored, announced, reported as a zero-priced USD transaction and queued
     * for upload.
     */
    void giveAway(String market, BillingContext ctx) throws BillingException {
        try {
            if (PriceCache.getInstance().getCachedPrice(ctx.uidAlias, 0) == null) {
                throw new BillingException(BillingError.PRICE_NOT_FOUND, "Required price tier SKU not found");
            }
            String tid = UUID.randomUUID().toString();
            JSONObject jPurchase = new JSONObject().put("isFromAudit", false).put("isFree", true).put("shouldAcknowledge", true).put("sku", ctx.sku).put("uid", ctx.uidAlias).put("coinsSpent", ctx.coinsSpent).put("freeImages", ctx.freeImages).put("userId", PreferenceDefaults.getAcId(this.context)).put("orderId", tid).put("purchaseToken", tid).put("hasGeneratedId", true).put("purchaseTime", System.currentTimeMillis());
            this.purchaseStore.store(ctx, tid);
            notifyPurchased(ctx.uidAlias);
            Transaction transaction = new Transaction.Builder(market, tid, "$0.0", 0.0d, "USD").freeImages(ctx.freeImages).coinsUsed(ctx.coinsSpent).source(getSourceName()).coupon(ctx.coupon).reference(ctx.reference).build(this.context);
            this.listener.onPurchaseComplete(ctx.uidAlias, transaction);
            // The time is read back from the record just built, so the tracker and the uploaded
            // record get the same value.
            long purchaseTime = jPurchase.optLong("purchaseTime", 0L);
            if (purchaseTime > 0) {
                UsageTracker.getInstance(this.context).recordPurchase(purchaseTime);
            }
            JSONArray purchases = new JSONArray().put(jPurchase);
            UserDataManager.getInstance(this.context).enqueuePurchase(null, market, purchases);
        } catch (JSONException jex) {
            Log.e("BillingImplementation", "processGiveAway: JSON exception: " + jex.getMessage());
            // Turning JSON errors into DATA_ERROR lets requestPurchase report them through
            // notifyFailure.
            throw new BillingException(BillingError.DATA_ERROR, "JSON Error unpacking Receipts");
        }
    }

    abstract String getSourceName();

    /**
     * Untracked keys and pack aliases missing from the catalogue return without any state change.
     * For packs, alias is replaced by the pack uid, so the entitlement state is stored under the
     * uid, not the alias.
     */
    void notifyPurchased(String alias) {
        if (!EntitlementManager.isTrackedKey(alias)) {
            return;
        }
        boolean deferDownload = false;
        String name = null;
        if (EntitlementManager.isNoAdsKey(alias)) {
            name = this.context.getString(R.string.ads_disabled);
        } else {
            ThemePack pack = Catalogue.instance.getPackByAlias(alias);
            if (pack == null) {
                return;
            }
            deferDownload = pack.shouldDeferDownload();
            name = pack.getName();
            alias = pack.getUid();
        }
        this.entitlements.markIgnored(alias);
        // purchased state, with an extra flag when the download is deferred
        this.entitlements.setState(alias, deferDownload ? 4098 : 2);
        // A deferred download shows download_resume; otherwise a key that isAdKey rejects shows
        // no_ads_thanks; any other key shows no toast.
        int msg = 0;
        if (deferDownload) {
            msg = R.string.download_resume;
        } else if (!EntitlementManager.isAdKey(alias)) {
            msg = R.string.no_ads_thanks;
        }
        if (msg != 0) {
            ToastUtil.show(this.context, msg, ToastUtil.Level.INFO);
        }
        // Exactly one notifier entry is logged: the pending-download message when deferred, else
        // the purchased message.
        if (deferDownload) {
            String content = this.context.getString(R.string.purchase_download_pending, name);
            Notifier.getInstance(this.context).log(Notifier.UserEvent.Severity.INFO, content);
            return;
        }
        String message = this.context.getString(R.string.purchased_your_item, name);
        Notifier.getInstance(this.context).log(Notifier.UserEvent.Severity.INFO, message);
    }

    /**
     * Strips the prefix only when present; with prefix "jg_", "jg_pack1" and "pack1" both give
     * "pack1". An empty prefix matches every string and substring(0) returns it unchanged.
     */
    String unprefixSku(String platformSku) {
        if (Strings.isNullOrEmpty(platformSku)) {
            return "";
        }
        return platformSku.startsWith(this.skuPrefix) ? platformSku.substring(this.skuPrefix.length()) : platformSku;
    }

    /**
     * A null sku gives "" rather than the bare prefix.
     */
    String prefixSku(String sku) {
        if (sku == null) {
            return "";
        }
        return this.skuPrefix + sku;
    }

    /**
     * The decoded text is a flat comma-separated list of key,value pairs: "uid,abc,coinsSpent,5"
     * sets uid to "abc" and coinsSpent to 5. A trailing unpaired element is ignored by the loop
     * bound, and a pair with an empty key or value is skipped.
     */
    void extractComponents(String details, JSONObject purchase) {
        if (Strings.isNullOrEmpty(details)) {
            return;
        }
        String decoded = unpackFields(details);
        if (Strings.isNullOrEmpty(decoded)) {
            return;
        }
        try {
            String[] parts = decoded.split(",");
            int i = 0;
            while (i < parts.length - 1) {
                String key = parts[i];
                String value = parts[i + 1];
                if (Strings.isNullOrEmpty(value) || Strings.isNullOrEmpty(key)) {
                    i += 2;
                } else {
                    switch (key) {
                        case "uid":
                        case "userId":
                            purchase.put(key, value);
                            break;
                        case "coinsSpent":
                        case "coinsPurchased":
                        case "freeImages":
                            // A non-numeric value throws NumberFormatException, caught below;
                            // fields already put stay in purchase and the rest are lost.
                            purchase.put(key, Integer.parseInt(value));
                            break;
                        default:
                            Log.w("BillingImplementation", "extractPurchaseComponentsFrom: unrecognised field in Purchase record - {" + key + ": " + value + "}");
                            break;
                    }
                    i += 2;
                }
            }
        } catch (Exception ex) {
            Log.e("BillingImplementation", "extractPurchaseComponentsFrom: invalid packed field - " + ex.getMessage());
        }
    }

    /**
     * Joins sku, uid and coinsSpent with colons, e.g. "t1:p9:3"; missing strings become "" and
     * missing coins 0.
     */
    String buildPurchaseKey(JSONObject jPurchase) {
        return Strings.join(":", jPurchase.optString("sku"), jPurchase.optString("uid"), Integer.valueOf(jPurchase.optInt("coinsSpent")));
    }

    <T> void resolvePendingPrices(Map<String, T> priceMap, Function<T, PriceCache.PriceInfo> extractor) {
        // Two passes: first keys that carry a separate alias (tier skus priced for a pack), then
        // self-aliased keys. Removal happens after each stream, since removing from a HashSet
        // while streaming it would throw ConcurrentModificationException.
        final PriceCache dc = PriceCache.getInstance();
        final Set<SkuKey> cleanup = new HashSet<>(this.pendingPurchases.size());
        this.pendingPurchases.stream().filter(SkuKey::hasAlias).forEach(p -> {
            T d = priceMap.get(p.sku);
            if (d != null) {
                dc.putPrice(p.uidAlias, p.freeImages, extractor.apply(d));
                cleanup.add(p);
                // Also dropping the plain alias key for the same free-image count stops the second
                // pass from replacing a tier price with the base sku's price.
                cleanup.add(new SkuKey(p.uidAlias, p.freeImages));
            }
        });
        this.pendingPurchases.removeAll(cleanup);
        // cleanup is reused for the second pass, so it must start empty.
        cleanup.clear();
        this.pendingPurchases.stream().filter(SkuKey::isSelfAliased).forEach(p2 -> {
            T d = priceMap.get(p2.sku);
            if (d != null) {
                dc.putPrice(p2.uidAlias, p2.freeImages, extractor.apply(d));
                cleanup.add(p2);
            }
        });
        this.pendingPurchases.removeAll(cleanup);
    }

    /**
     * Untracked skus produce no toast, no notifier entry and no listener call. A pack missing from
     * the catalogue is named "?", and the error is formatted through its toString message.
     */
    void notifyFailure(String platformSku, BillingError error) {
        if (!EntitlementManager.isTrackedKey(platformSku)) {
            return;
        }
        String name;
        if (EntitlementManager.isNoAdsKey(platformSku)) {
            name = this.context.getString(R.string.ads_disabled);
        } else {
            ThemePack pack = Catalogue.instance.getPackByAlias(platformSku);
            name = pack != null ? pack.getName() : "?";
        }
        ToastUtil.show(this.context, R.string.purchase_failed, ToastUtil.Level.WARNING);
        String result = this.context.getString(R.string.purchase_failed_item, name, error);
        Notifier.getInstance(this.context).log(Notifier.UserEvent.Severity.WARNING, result);
        this.listener.onError(platformSku, error.toString());
    }

    <T> void requestPriceFor(String sku, int freeImages, Map<String, T> priceMap, Function<T, PriceCache.PriceInfo> extractor) {
        PriceCache dc = PriceCache.getInstance();
        try {
            String tid = null;
            if (EntitlementManager.isAdKey(sku)) {
                ThemePack pack = Catalogue.instance.getPackByAlias(sku);
                if (pack == null) {
                    throw new BillingException(BillingError.INVALID_SKU);
                }
                tid = pack.getPictureName(freeImages);
                if (tid != null) {
                    T d = priceMap.get(tid);
                    if (d != null) {
                        dc.putPrice(sku, freeImages, extractor.apply(d));
                        return;
                    }
                } else if (freeImages > 0) {
                    throw new BillingException(BillingError.INVALID_SKU, "No price tier but free images > 0");
                }
            }
            if (freeImages == 0) {
                T d2 = priceMap.get(sku);
                if (d2 != null) {
                    dc.putPrice(sku, 0, extractor.apply(d2));
                    return;
                }
            }
            if (tid != null) {
                this.pendingPurchases.add(new SkuKey(tid, sku, freeImages));
            }
            if (freeImages == 0) {
                this.pendingPurchases.add(new SkuKey(sku, 0));
            }
            // Pending keys are added before this check, so they stay queued while disconnected and
            // can be priced by a later price map.
            if (!isConnected()) {
                throw new BillingException(BillingError.SERVICE_UNAVAILABLE);
            }
            queryInventory();
        } catch (BillingException ex) {
            Log.e("BillingImplementation", "requestPriceFor: Failed to get price - " + ex.getMessage());
            // Any failure leaves a "failed" marker in PriceCache for this sku and free-image
            // count.
            dc.markPending(sku, freeImages, "failed");
        }
    }
}
