/*
 * Owns one process-wide billing provider, picked from the install market, and routes calls between
 * it, the price cache and the app's screens. Price requests from PriceCache, restores and purchase
 * updates are posted to a main-looper handler before they reach the provider. The provider's error
 * and purchase callbacks come back through this object and are fanned out on that handler to
 * listeners held by weak reference. The provider is connected when the process comes to the
 * foreground and disconnected when it goes to the background. Coin balance, completion bonus and a
 * zero-price free pack are read from preferences, rules and a lazily built transaction.
 */
package com.syvorio.jigsawgenius.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.util.TaskRunner;

import billing.AmazonBillingStore;
import billing.BillingImplementation;
import billing.GooglePlayBilling;
import billing.PriceCache;
import billing.PurchaseStore;
import billing.SamsungBilling;
import billing.Transaction;

import com.syvorio.jigsawgenius.Catalogue;
import com.syvorio.jigsawgenius.EntitlementManager;
import com.syvorio.jigsawgenius.PreferenceDefaults;
import com.syvorio.jigsawgenius.RulesCache;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class BillingManager
        implements DefaultLifecycleObserver, BillingImplementation.PurchaseListener, PriceCache.PriceRequester {

    private final    Context               context;
    private final    Handler               handler;
    private          Transaction           defaultPack = null;
    private          BillingImplementation billingProvider;
    /**
     * Listeners are held weakly so registering does not keep a screen alive; a cleared reference
     * is skipped when notifying and dropped on the next addListener or removeListener call.
     * WeakReference compares by identity, so the set alone would not stop the same listener being
     * added twice.
     */
    private final    Set<WeakReference<BillingImplementation.PurchaseListener>>            listeners           = new HashSet<>();

    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile BillingManager instance;

    private BillingManager(Context context)
    {
        // Only the application context is kept, so this process-long singleton does not hold on to
        // an Activity passed to getInstance.
        this.context    = context.getApplicationContext();
        // Bound to the main looper, so every posted request and every listener notification runs
        // on the main thread.
        handler      = new Handler(Looper.getMainLooper());
        initBillingProvider();
        // Observed after the provider exists: when the app is already in the foreground, onStart
        // runs inside addObserver and connects the provider.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // PriceCache asks for missing prices through postRequest.
        PriceCache.getInstance().setListener(this);
    }

    //
    // member functions
    //

    // Initialize billing provider based on current store
    // Currently -> 'google', 'amazon' or 'samsung'
    private void initBillingProvider() {
        // Any store value other than "amazon" or "samsung" falls back to Google billing.
        // The catalogue's features carry the store's "skuPrefix".
        billingProvider = switch (PreferenceDefaults.getInstallMarket(context)) {
            case "amazon" -> new AmazonBillingStore(context, Catalogue.instance.getFeatures(), this);
            case "samsung" -> new SamsungBilling(context, Catalogue.instance.getFeatures(), this);
            default -> new GooglePlayBilling(context, Catalogue.instance.getFeatures(), this);
        };
    }

    /**
     * Fans a provider error out to each listener whose referent is still reachable.
     */
    private void notifyListenersPair(String key, String value)
    {
        for (WeakReference<BillingImplementation.PurchaseListener> ref : listeners) {
            BillingImplementation.PurchaseListener d = ref.get();
            if (d != null) d.onError(key,value);
        }
    }

    private void notifyListenersProduct(String key, Transaction product)
    {
        for (WeakReference<BillingImplementation.PurchaseListener> ref : listeners) {
            BillingImplementation.PurchaseListener d = ref.get();
            if (d != null) d.onPurchaseComplete(key,product);
        }
    }

    private void forwardPurchaseQuery(String productId, boolean purchased, List<String> purchases) {
        // Runs on the main thread, posted from handlePurchaseUpdate.
        this.billingProvider.handlePurchases(productId, purchased, purchases);
    }

    private void forwardRequest(String productId, int transactionNumber) {
        // acknowledge is the store's price request for (sku, freeImages)
        this.billingProvider.acknowledge(productId, transactionNumber);
    }

    /**
     * True for the given listener and also for any cleared reference, so one removeIf both drops
     * the listener and prunes dead entries; e.g. with refs to A, a cleared one and B, removing A
     * leaves only B.
     */
    private static boolean isSameListener(BillingImplementation.PurchaseListener l, WeakReference<BillingImplementation.PurchaseListener> ref) {
        BillingImplementation.PurchaseListener d = ref.get();
        return d == null || d == l;
    }

    //
    // BillingImplementation.PurchaseListener callbacks
    //

    @Override
    public void onError(String property, String value) {
        // The fan-out is handed to the main-looper handler, so listeners are notified on the main
        // thread whatever thread the provider calls from.
        TaskRunner.runOnHandler(handler, () -> notifyListenersPair(property, value));
    }

    @Override
    public void onPurchaseComplete(String sku, Transaction product) {
        TaskRunner.runOnHandler(handler, () -> notifyListenersProduct(sku, product));
    }

    //
    // public functions
    //

    public static BillingManager getInstance(Context ctx) {
        // Double-checked locking: the unsynchronized check keeps later calls lock-free, the second
        // check stops two first callers from both constructing; ctx is used only by the call that
        // builds the instance.
        if (instance == null) {
            synchronized (BillingManager.class) {
                if (instance == null) {
                    instance = new BillingManager(ctx);
                }
            }
        }
        return instance;
    }

    @Override
    public void postRequest(String property, int transactionNumber) {
        // Posted rather than called directly so the provider's acknowledge always runs on the main
        // thread, in the order requests arrive.
        handler.post(() -> forwardRequest(property, transactionNumber));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int productId,
                                   int toView, String promoCode, String couponCode) {
        // Called straight through on the caller's thread; unlike the query paths it is not posted
        // to the handler.
        billingProvider.launchPurchaseFlow(activity, sku, productId, toView, promoCode, couponCode);
    }

    /** The shop's restore: the store's purchases are asked for now, as the hourly audit does. */
    public void restorePurchases() {
        handler.post(billingProvider::restorePurchases);
    }

    public int getCoinBalance()
    {
        int balance = 0;
        SharedPreferences sp = PreferenceDefaults.getPreferences(context);
        // Balance is earned minus spent minus the coins of purchases the server has not processed
        // yet, and can go negative, e.g. 50 - 30 - 25 = -5.
        balance = sp.getInt("pCoinsEarned", 0) -
                  sp.getInt("pCoinsSpend",  0) -
                  PurchaseStore.getInstance(context).getSpentCoins();
        return balance;
    }

    // Coins paid, besides the cutter's coins, for the first completion of a picture.
    public int getCompletionBonus() {
        // optInt falls back to 0 when the rules carry no completionBonus.
        return RulesCache.get(context, null, "coins").optInt("completionBonus", 0);
    }

    public Transaction getFreePack() {
        // Built on the first call and then reused, so later callers get the same Transaction.
        if (defaultPack == null) {
            defaultPack = new Transaction.Builder("In-House", "FreePack", "$0.0", 0.0, "USD")
                    .build(context);
        }
        return defaultPack;
    }

    public boolean isConnected() {
        return billingProvider.isConnected();
    }

    public void addListener(BillingImplementation.PurchaseListener listener)
    {
        // Dedup: ensure previous instances are removed first
        removeListener(listener);

        this.listeners.add(new WeakReference<>(listener));
    }

    public void removeListener(BillingImplementation.PurchaseListener listener)
    {
        listeners.removeIf(ref -> isSameListener(listener, ref));
    }

    public void handlePurchaseUpdate(String productId, boolean purchased, List<String> activePurchases, List intervalPairs) {
        // The provider's handling is posted to the main thread, but the entitlement keys below are
        // updated at once on the calling thread, so they change before the provider sees the
        // purchase list.
        handler.post(() -> forwardPurchaseQuery(productId, purchased, activePurchases));

        if (purchased) {
            EntitlementManager store = EntitlementManager.getInstance(context);
            // intervalPairs is used only for a purchase; it is ignored when purchased is false.
            store.updateKeys(intervalPairs);
        }
    }

    //
    // Lifecycle callbacks
    //

    @Override public void onCreate(@NonNull LifecycleOwner owner) { DefaultLifecycleObserver.super.onCreate(owner); }

    @Override public void onDestroy(@NonNull LifecycleOwner owner) { DefaultLifecycleObserver.super.onDestroy(owner); }

    @Override public void onPause(@NonNull LifecycleOwner owner) { DefaultLifecycleObserver.super.onPause(owner); }

    @Override public void onResume(@NonNull LifecycleOwner owner) { DefaultLifecycleObserver.super.onResume(owner); }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        // Connects when the first activity of the process starts, paired with the disconnect in
        // onStop.
        billingProvider.connect();
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        // Disconnects once the process has no started activity, so the provider stays disconnected
        // while the app is in the background.
        billingProvider.disconnect();
    }

}
