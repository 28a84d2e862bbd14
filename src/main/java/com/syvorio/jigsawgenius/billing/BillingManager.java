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

import common.MainThread;

import com.syvorio.jigsawgenius.PrefsProvider;
import com.syvorio.jigsawgenius.PurchaseStore;
import com.syvorio.jigsawgenius.SyncManager;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Process-wide singleton that picks one store-specific billing backend, relays its callbacks to
 * weakly held listeners on the main thread, and ties the backend connection to the app's
 * foreground state.
 */
public final class BillingManager
        implements DefaultLifecycleObserver, BillingProvider.Listener {

    private final    Context               context;
    private final    Handler               handler;
    private          Product               defaultPack = null;
    private          BillingProvider       billingProvider;
    private final    Set<WeakReference<BillingProvider.Listener>>                          listeners           = new HashSet<>();

    private static volatile BillingManager instance;

    private BillingManager(Context context)
    {
        // Keeps the application context, so holding the singleton never pins an Activity.
        this.context    = context.getApplicationContext();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        handler      = new Handler(Looper.getMainLooper());
        initBillingProvider();
        EventBus.get().register(this);
    }

    //
    // member functions
    //

    // Initialize billing provider based on current store
    // Currently -> 'google', 'amazon' or 'samsung'
    private void initBillingProvider() {
        // Any store value other than "amazon" or "samsung" falls back to Google billing.
        billingProvider = switch (PrefsProvider.getStore(context)) {
            case "amazon" -> new AmazonBilling(context, SyncManager.instance.getBillingKey(), this);
            case "samsung" -> new SamsungBilling(context, SyncManager.instance.getBillingKey(), this);
            default -> new GoogleBilling(context, SyncManager.instance.getBillingKey(), this);
        };
    }

    private void notifyListenersPair(String key, String value)
    {
        // Listeners are held weakly; entries whose target was collected are skipped here and only
        // pruned on the next add or remove.
        for (WeakReference<BillingProvider.Listener> ref : listeners) {
            BillingProvider.Listener d = ref.get();
            if (d != null) d.onPairChanged(key,value);
        }
    }

    private void notifyListenersProduct(String key, Product product)
    {
        for (WeakReference<BillingProvider.Listener> ref : listeners) {
            BillingProvider.Listener d = ref.get();
            if (d != null) d.onProductChanged(key,product);
        }
    }

    private void forwardPurchaseQuery(String productId, boolean purchased, List purchases) {
        this.billingProvider.queryPurchases(productId, purchased, purchases);
    }

    private void forwardRequest(String productId, int transactionNumber) {
        this.billingProvider.sendRequest(productId, transactionNumber);
    }

    /**
     * A cleared reference also counts as a match, so every removal also drops listeners that were
     * already collected.
     */
    private static boolean isSameListener(BillingProvider.Listener l, WeakReference<BillingProvider.Listener> ref) {
        BillingProvider.Listener d = ref.get();
        return d == null || d == l;
    }

    //
    // BillingProvider.Listener callbacks
    //

    @Override
    public void onPairChanged(String property, String value) {
        // Provider callbacks may arrive on any thread; listeners are always notified on the main
        // thread.
        MainThread.post(() -> notifyListenersPair(property, value));
    }

    @Override
    public void onProductChanged(String sku, Product product) {
        MainThread.post(() -> notifyListenersProduct(sku, product));
    }

    //
    // public functions
    //

    public static BillingManager getInstance(Context ctx) {
        // Double-checked locking; the volatile field makes the published instance fully built for
        // other threads.
        if (instance == null) {
            synchronized (BillingManager.class) {
                if (instance == null) {
                    instance = new BillingManager(ctx);
                }
            }
        }
        return instance;
    }

    public void postRequest(String property, int transactionNumber) {
        // Runs on the main looper, so requests reach the provider in posting order.
        handler.post(() -> forwardRequest(property, transactionNumber));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int productId,
                                   int toView, String promoCode, String couponCode) {
        billingProvider.launchPurchase(activity, sku, productId, toView, promoCode, couponCode);
    }

    public int getCoinBalance()
    {
        int balance = 0;
        SharedPreferences sp = PrefsProvider.getPrefs(context);
        // Balance is earned minus spent minus ledger-spent coins, and can go negative, e.g. 50 -
        // 30 - 25 = -5.
        balance = sp.getInt("pCoinsEarned", 0) -
                  sp.getInt("pCoinsSpend",  0) -
                  CoinLedger.get(context).getSpentCoins();
        return balance;
    }

    public Product getFreePack() {
        // Built lazily once and reused; not synchronized, so the first call should come from one
        // thread.
        if (defaultPack == null) {
            defaultPack = new Product.Builder("In-House", "FreePack", "$0.0", 0.0, "USD")
                    .build(context);
        }
        return defaultPack;
    }

    public boolean isConnected() {
        return billingProvider.isReady();
    }

    /**
     * Removing first keeps the set free of duplicates, since each call wraps the listener in a new
     * WeakReference with identity equality.
     */
    public void addListener(BillingProvider.Listener listener)
    {
        // Dedup: ensure previous instances are removed first
        removeListener(listener);

        this.listeners.add(new WeakReference<>(listener));
    }

    public void removeListener(BillingProvider.Listener listener)
    {
        listeners.removeIf(ref -> isSameListener(listener, ref));
    }

    public void handlePurchaseUpdate(String productId, boolean purchased, List activePurchases, List intervalPairs) {
        // The provider query is posted, but the purchase record below runs at once, so it is
        // stored before the query is forwarded.
        handler.post(() -> forwardPurchaseQuery(productId, purchased, activePurchases));

        if (purchased) {
            PurchaseStore store = PurchaseStore.getInstance(context);
            store.recordPurchases(intervalPairs);
        }
    }

    //
    // Lifecycle callbacks
    //

    @Override public void onCreate(@NonNull LifecycleOwner owner) { DefaultLifecycleObserver.super.onCreate(owner); }

    @Override public void onDestroy(@NonNull LifecycleOwner owner) { DefaultLifecycleObserver.super.onDestroy(owner); }

    @Override public void onPause(@NonNull LifecycleOwner owner) { DefaultLifecycleObserver.super.onPause(owner); }

    @Override public void onResume(@NonNull LifecycleOwner owner) { DefaultLifecycleObserver.super.onResume(owner); }

    /**
     * Follows the whole process, not one Activity: connect when the app comes to the foreground,
     * disconnect when it leaves.
     */
    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        billingProvider.connect();
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        billingProvider.disconnect();
    }

}
