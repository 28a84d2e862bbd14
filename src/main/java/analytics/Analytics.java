package analytics;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.syvorio.jigsawgenius.ThemePack;

import billing.Transaction;

import java.util.function.Consumer;

// Reports the game's events and user properties to Firebase Analytics.
// A thin wrapper: one instance per process over the application's FirebaseAnalytics.
public final class Analytics {
    /**
     * Volatile so that the unlocked check in getInstance sees a fully built instance.
     */
    private static volatile Analytics instance;
    private final FirebaseAnalytics firebaseAnalytics;

    private Analytics(Context context) {
        // The application context is kept, so the single instance holds no activity.
        firebaseAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
    }

    /**
     * Only the first caller's context is used; later contexts are ignored.
     */
    public static Analytics getInstance(Context context) {
        if (instance == null) {
            synchronized (Analytics.class) {
                if (instance == null) {
                    instance = new Analytics(context);
                }
            }
        }
        return instance;
    }

    /**
     * Same instance as getInstance.
     */
    public static Analytics get(Context context) {
        return getInstance(context);
    }

    public void setUserProperty(String name, String value) {
        firebaseAnalytics.setUserProperty(name, value);
    }

    // Logs an event whose parameters the caller fills in.
    public void logEvent(String name, @Nullable Consumer<Bundle> params) {
        // With null params an empty bundle is logged.
        Bundle bundle = new Bundle();
        if (params != null) {
            params.accept(bundle);
        }
        firebaseAnalytics.logEvent(name, bundle);
    }

    // Logs a completed purchase of a pack with its price, taxes and coupon; extras are added as given.
    public void trackPurchase(String sku, Transaction transaction, @Nullable Bundle extras) {
        logEvent(FirebaseAnalytics.Event.PURCHASE, bundle -> {
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, sku);
            bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, transaction.transactionId);
            bundle.putString(FirebaseAnalytics.Param.AFFILIATION, transaction.market);
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, transaction.currencyCode);
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, transaction.price);
            bundle.putDouble(FirebaseAnalytics.Param.TAX, transaction.tax);
            bundle.putDouble(FirebaseAnalytics.Param.SHIPPING, transaction.shipping);
            // A null or empty coupon is left out of the event.
            if (transaction.coupon != null && !transaction.coupon.isEmpty()) {
                bundle.putString(FirebaseAnalytics.Param.COUPON, transaction.coupon);
            }
            if (extras != null) {
                // Extras go in last, so an extra under a standard key replaces that value.
                bundle.putAll(extras);
            }
        });
    }

    // Logs a visit to the shop: the pack shown, the shop section, where the visit came from and any coupon.
    public void trackShopVisit(String uid, String fragment, String referrer, String couponCode) {
        logEvent("shop_visit", bundle -> {
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, uid);
            bundle.putString("section", fragment);
            bundle.putString("referrer", referrer);
            // Put as given, so a null coupon is sent as null rather than left out.
            bundle.putString(FirebaseAnalytics.Param.COUPON, couponCode);
        });
    }

    // Logs that the player opened the attribution link of a pack's picture.
    public void logReference(ThemePack themePack, int pictureNumber, String attribution) {
        logEvent("view_reference", bundle -> {
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, themePack.getUid());
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, themePack.getBaseName() + " - puzzle " + pictureNumber);
            bundle.putString("reference", attribution);
        });
    }
}
