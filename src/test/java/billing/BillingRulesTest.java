/*
 * The price and purchase-context tests work on process singletons, PriceCache and PurchaseStore.
 * For the price test, BillingRun.start rebuilds the statics and connects an Amazon store, and the
 * After hook always sends the process back to the background. Prices are asked for, then polled
 * with AppRun.runUntil until the cache fills. The sku tests build each store directly with a
 * skuPrefix setting, and the retry test drives a RetryTimer on the main looper by idling it for
 * set spans.
 */
package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.syvorio.jigsawgenius.AppRun;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The rules buying rests on: price tiers, store skus, the purchase contexts' lifetime, the retry timer. */
@RunWith(RobolectricTestRunner.class)
public class BillingRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A purchase listener that ignores every call, for stores built only to map skus.
     */
    private final BillingImplementation.PurchaseListener none = (sku, transaction) -> { };

    @After
    public void stop() {
        BillingRun.stop();
    }

    @Test
    public void aPacksPriceIsTheStoresTierForThePicturesLeftToPay() throws Exception {
        // The amazon install market makes the front pick the Amazon store, whose products are
        // added next.
        BillingRun.start(app, "amazon");
        PurchasingService.addProduct(new Product("single_005", "$1.99"));
        PurchasingService.addProduct(new Product("single_003", "$0.99"));
        PriceCache prices = PriceCache.getInstance();
        // Colours has 3 pictures, priced as 5: with 2 of them free, 3 are left to pay
        prices.getPrice("colours_2", 0);
        // Both lookups are asked for first; the test then waits until the 2-free price is cached
        // before reading the two prices.
        prices.getPrice("colours_2", 2);
        AppRun.runUntil(() -> prices.getCachedPrice("colours_2", 2) != null, 5);
        // With none free the tier is single_005, so $1.99; with 2 free, 3 are left and the tier
        // falls to single_003, $0.99.
        assertEquals("$1.99", prices.getPrice("colours_2", 0));
        assertEquals("$0.99", prices.getPrice("colours_2", 2));
    }

    @Test
    public void eachStoreMapsTheAppsSkusToItsOwn() {
        BillingImplementation google = new GooglePlayBilling(app, Collections.singletonMap("skuPrefix", "jg."), none);
        assertEquals("jg.single_005", google.prefixSku("single_005"));
        assertEquals("single_005", google.unprefixSku("jg.single_005"));
        // A sku without this store's prefix comes back unchanged.
        assertEquals("other.single_005", google.unprefixSku("other.single_005"));
        // a catalogue without the feature: the store's skus are the app's
        BillingImplementation amazon = new AmazonBillingStore(app, Collections.emptyMap(), none);
        assertEquals("single_005", amazon.prefixSku("single_005"));
        assertEquals("single_005", amazon.unprefixSku("single_005"));
        // the Galaxy Store has its own id for no_ads (this edition, JigsawGenius)
        BillingImplementation samsung = new SamsungBilling(app, Collections.singletonMap("skuPrefix", "jg."), none);
        assertEquals("000001017281", samsung.prefixSku("no_ads"));
        assertEquals("no_ads", samsung.unprefixSku("000001017281"));
        // Skus other than no_ads still take the plain prefix.
        assertEquals("jg.single_005", samsung.prefixSku("single_005"));
    }

    @Test
    public void aPaymentTheStoreNeverCompletedExpiresAfterThreeHoursAPaidOneStays() throws Exception {
        PurchaseStore store = PurchaseStore.getInstance(app);
        // Three hours and one second ago, just past the expiry age.
        long created = System.currentTimeMillis() - 3 * 3_600_000L - 1000L;
        JSONObject old = new JSONObject().put("sku", "single_005").put("uidAlias", "colours_2")
                .put("freeImages", 0).put("coinsSpent", 4).put("createDate", created);
        // The key here joins the context's sku, uid alias and coins spent.
        store.setActiveContext(new BillingContext(old), "single_005:colours_2:4");
        // An expired context set as active is dropped at once, and it cannot be found by its key
        // either.
        assertNull(store.getActiveContext());
        assertNull(store.findContext("single_005:colours_2:4", null));
        // a paid one (its token known) waits for the server however old
        int spent = store.getSpentCoins();
        store.store(new BillingContext(old), "token-9");
        assertNotNull(store.findContext(null, "token-9"));
        // Storing the context with a token adds its 4 coins to the spent total.
        assertEquals(spent + 4, store.getSpentCoins());
    }

    @Test
    public void theRetryTimerBacksOffAfterFailuresRefreshesAfterASuccessAndResetCancels() {
        AtomicInteger attempts = new AtomicInteger();
        // The refresh interval, one hour, is the wait used after a success.
        RetryTimer timer = new RetryTimer.Builder()
                .setHandler(new Handler(Looper.getMainLooper()))
                .setCallback(attempts::incrementAndGet)
                .setRefreshInterval(3_600_000L)
                .build();
        timer.scheduleNext();
        // The first attempt runs almost at once, within 125 ms.
        idle(Duration.ofMillis(125));
        assertEquals(1, attempts.get());
        // no success: retried after 2 minutes, then 20% later each time
        idle(Duration.ofSeconds(119));
        assertEquals(1, attempts.get());
        idle(Duration.ofSeconds(1));
        // The first retry comes 120 s after the first attempt.
        assertEquals(2, attempts.get());
        // 120 s plus 20% is 144 s, so the third attempt comes 144 s after the second.
        idle(Duration.ofSeconds(143));
        assertEquals(2, attempts.get());
        idle(Duration.ofSeconds(1));
        assertEquals(3, attempts.get());
        // a success: the next attempt an hour later
        timer.recordSuccess();
        // After recordSuccess, the next wait is the full refresh interval of 60 minutes, not the
        // backed-off delay.
        idle(Duration.ofMinutes(59));
        assertEquals(3, attempts.get());
        idle(Duration.ofMinutes(1));
        assertEquals(4, attempts.get());
        // reset cancels the attempt already posted
        timer.reset();
        // Two hours pass with no attempt, so after reset nothing is posted or rescheduled.
        idle(Duration.ofHours(2));
        assertEquals(4, attempts.get());
    }

    private static void idle(Duration duration) {
        // Moves the main looper's clock forward by the span, running every message that falls due
        // in it.
        ShadowLooper.idleMainLooper(duration.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
