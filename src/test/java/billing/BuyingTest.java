/*
 * Buys the colours_2 pack through ActivityPuzzleSelector.onPurchase under Robolectric for the
 * google, amazon and samsung install markets, and checks what the billing front reports. Each test
 * starts one market's billing run and registers a listener that records every callback into told,
 * then waits for a message; BillingRun.stop tears the run down after every test. A grant needs
 * exactly one "bought" message, entitlement state 2, a logged purchase event naming the market and
 * queued processPurchase work. A refusal needs one "failed" message and state 0. Store answers are
 * set up through each market's billing library before the purchase that needs them.
 */
package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.work.WorkManager;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.samsung.android.sdk.iap.lib.activity.PaymentActivity;
import com.samsung.android.sdk.iap.lib.service.ServiceScheduler;
import com.syvorio.jigsawgenius.ActivityPuzzleSelector;
import com.syvorio.jigsawgenius.AppRun;
import com.syvorio.jigsawgenius.EntitlementManager;
import com.syvorio.jigsawgenius.PreferenceDefaults;
import com.syvorio.jigsawgenius.billing.BillingManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import server.GameServer;

/**
 * Buying the bundled catalogue's Colours pack (3 pictures, priced by the tier single_005) from the
 * selector, as the shop page's purchase call reaches it, for each install market.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyingTest {
    /** What the billing front tells its listeners (the shop page is one). */
    private final List<String> told = new ArrayList<>();
    /**
     * Turns each callback into one string, e.g. "failed colours_2 User Cancelled", so a whole
     * sequence is compared by one assertEquals.
     */
    private final BillingImplementation.PurchaseListener page = new BillingImplementation.PurchaseListener() {
        @Override
        public void onError(String sku, String message) {
            told.add("failed " + sku + " " + message);
        }

        @Override
        public void onPurchaseComplete(String sku, Transaction transaction) {
            told.add("bought " + sku);
        }
    };

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        BillingRun.stop();
    }

    private ActivityPuzzleSelector start(String market) throws Exception {
        ActivityPuzzleSelector selector = BillingRun.start(app, market);
        // Added after BillingRun.start so it listens on the BillingManager of the run just begun.
        // JUnit makes a new test instance for each method, so told starts empty in every test.
        BillingManager.getInstance(app).addListener(page);
        return selector;
    }

    private void buy(ActivityPuzzleSelector selector, int freeImages, int coins) throws InterruptedException {
        selector.onPurchase("colours_2", freeImages, 0, coins, "gallery", "");
        // The wait's result is not checked; if nothing arrives, the assertions that follow fail on
        // the empty list instead.
        AppRun.runUntil(() -> !told.isEmpty(), 5);
    }

    /** The price the shop page asks for first, which fetches the store's products. */
    private void askPrice() throws InterruptedException {
        PriceCache.getInstance().getPrice("colours_2", 0);
        // The wait ends once the store's products have answered and filled the cache. Until then
        // the amazon market refuses a buy with "Expected Price details missing".
        AppRun.runUntil(() -> PriceCache.getInstance().getCachedPrice("colours_2", 0) != null, 5);
    }

    private void assertGranted(String market) throws Exception {
        // Comparing the whole list also fails if the same buy produces a second callback.
        assertEquals(Collections.singletonList("bought colours_2"), told);
        EntitlementManager entitlements = EntitlementManager.getInstance(app);
        // purchased and not deferred: the content loader queues its download
        assertEquals(2, entitlements.getState("colours_2", 0));
        assertTrue("analytics", ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.startsWith("logEvent: purchase") && log.msg.contains(market)));
        // runUntil's result is asserted, so the report must be queued as WorkManager work tagged
        // processPurchase within the wait.
        assertTrue("server report", AppRun.runUntil(() -> queued("processPurchase"), 5));
    }

    private boolean queued(String tag) {
        try {
            // The future's checked exceptions are rethrown as AssertionError so that queued can be
            // called inside a runUntil lambda.
            return !WorkManager.getInstance(app).getWorkInfosByTag(tag).get().isEmpty();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void assertRefused(String message) {
        assertEquals(Collections.singletonList("failed colours_2 " + message), told);
        assertEquals(0, EntitlementManager.getInstance(app).getState("colours_2", 0));
        // Clearing is needed before a second buy in the same test: buy's wait stops on any
        // message, so this refusal would end it at once.
        told.clear();
    }

    @Test
    public void googlePlayRefusesWithoutTheStoreAndGrantsThePurchaseTheStoreHandsBack() throws Exception {
        ActivityPuzzleSelector selector = start("google");
        buy(selector, 0, 0);
        assertRefused("Billing Unavailable, Try later");

        // The Play Store accepted the launched flow (its part: the context kept as startPurchaseFlow
        // keeps it) and hands the paid Purchase to the client's listener.
        GooglePlayBilling store = (GooglePlayBilling) BillingRun.store();
        BillingContext context = new BillingContext("colours_2", 0, 0, "gallery", "");
        context.sku = "single_005";
        // The context carries the tier single_005 as its sku, matching the productId of the
        // purchase below, and is stored under buildKey().
        store.purchaseStore.setActiveContext(context, context.buildKey());
        String json = new JSONObject().put("orderId", "GPA.0001").put("packageName", app.getPackageName())
                .put("productId", "single_005").put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0).put("purchaseToken", "token-1").put("acknowledged", false)
                .put("obfuscatedAccountId", store.packFields(PreferenceDefaults.getAcId(app)))
                .put("obfuscatedProfileId", store.packFields(context.buildParams())).toString();
        // Response code 0 is the billing library's OK, so the purchase list is handled as a
        // success.
        store.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
                Collections.singletonList(new Purchase(json, "signature")));
        AppRun.runUntil(() -> !told.isEmpty(), 5);
        assertGranted("google");
    }

    @Test
    public void amazonRefusesWithoutTheStoresProductAndGrantsWhatItsReceiptPays() throws Exception {
        ActivityPuzzleSelector selector = start("amazon");
        buy(selector, 0, 0);
        // Nothing has been priced yet, so this first buy is refused.
        assertRefused("Expected Price details missing");

        PurchasingService.addProduct(new Product("single_005", "$1.99"));
        // Queues receipt-1 as the answer to the next purchase; the product above gives askPrice a
        // price to cache.
        PurchasingService.payNextPurchase("receipt-1");
        askPrice();
        buy(selector, 0, 0);
        assertGranted("amazon");
    }

    @Test
    public void samsungRefusesWhenThePaymentIsCancelledAndGrantsWhatItPays() throws Exception {
        ActivityPuzzleSelector selector = start("samsung");
        ServiceScheduler.addProduct(new JSONObject().put("mItemId", "single_005").put("mItemPriceString", "£1.99")
                .put("mItemPrice", 1.99).put("mCurrencyCode", "GBP").toString());
        askPrice();
        buy(selector, 0, 0);
        pay();
        // No payment was queued, so the payment screen answers with a cancellation and nothing is
        // granted.
        assertRefused("User Cancelled");

        ServiceScheduler.payNextPurchase("purchase-1");
        buy(selector, 0, 0);
        pay();
        assertGranted("samsung");
    }

    @Test
    public void theShopsRestoreBringsBackWhatTheStoreHoldsAsTheServerAnswers() throws Exception {
        GameServer server = AppRun.startServer();
        try {
            ActivityPuzzleSelector selector = start("amazon");
            // The held receipt names the pack id colours_2 directly, not the tier.
            PurchasingService.addReceipt(new Receipt("receipt-7", "colours_2", ProductType.ENTITLED, new Date(), false));
            selector.onRestore("colours_2", 0);
            // the audit's report reaches the server, whose owned products come back as entitlements
            assertTrue(AppRun.runUntil(() -> EntitlementManager.getInstance(app).isPending("colours_2"), 10));
        } finally {
            // Stopped in finally so that a failed wait does not leave the server running into
            // later tests.
            AppRun.stopServer(server);
        }
    }

    /** The system starts the store's payment screen, which answers. */
    private void pay() throws Exception {
        // Robolectric records started activities instead of running them, so the payment intent is
        // taken from the shadow and the activity is built and set up by hand.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(PaymentActivity.class, intent).setup();
        AppRun.runUntil(() -> !told.isEmpty(), 5);
    }

    @Test
    public void aPackPaidWithCoinsIsGrantedWithoutTheStoreAndSpendsThem() throws Exception {
        ActivityPuzzleSelector selector = start("amazon");
        // commit() writes synchronously, so the balance is in place before the purchase reads it.
        PreferenceDefaults.getPreferences(app).edit().putInt("pCoinsEarned", 12).commit();
        PurchasingService.addProduct(new Product("single_005", "$1.99"));
        askPrice();
        // every picture of the pack (5, rounded) made free with 8 coins
        buy(selector, 5, 8);
        assertGranted("amazon");
        // 12 earned minus the 8 spent leaves 4.
        assertEquals(4, BillingManager.getInstance(app).getCoinBalance());
    }
}
