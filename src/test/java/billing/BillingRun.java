package billing;

import android.app.Application;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.amazon.device.iap.PurchasingService;
import com.samsung.android.sdk.iap.lib.service.ServiceScheduler;
import com.syvorio.jigsawgenius.ActivityPuzzleSelector;
import com.syvorio.jigsawgenius.AppRun;
import com.syvorio.jigsawgenius.ApplicationBase;
import com.syvorio.jigsawgenius.Catalogue;
import com.syvorio.jigsawgenius.DataSingletons;
import com.syvorio.jigsawgenius.PreferenceDefaults;
import com.syvorio.jigsawgenius.PuzzlePackCollection;
import com.syvorio.jigsawgenius.RulesCache;
import com.syvorio.jigsawgenius.UsageTracker;
import com.syvorio.jigsawgenius.billing.BillingManager;
import com.syvorio.jigsawgenius.services.SyncRun;
import com.syvorio.jigsawgenius.services.UserDataManager;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part for runs of buying under Robolectric. The billing front, its store, the purchase
 * contexts and the data it reads are process statics built on the application of the test that
 * first asked for them; a start drops them, records the market the app was installed from (as the
 * player's install does, before the front picks its store), starts the app as its own start does
 * (the front with the application as purchase listener) and brings the process to the foreground
 * with the puzzle selector, which connects the store.
 */
public final class BillingRun {
    private static ActivityController<ActivityPuzzleSelector> selector;
    private BillingRun() {
    }

    public static ActivityPuzzleSelector start(Application app, String market) throws Exception {
        DataSingletons.noActivityStarted();
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).setCurrentState(Lifecycle.State.CREATED);
        SyncRun.freshProcess(app);
        // Dropped so that the next getInstance builds each one on this test's application.
        for (Class<?> type : new Class<?>[] {Catalogue.class, UsageTracker.class, RulesCache.class,
                PuzzlePackCollection.class, BillingManager.class, PurchaseStore.class}) {
            DataSingletons.clear(type, "instance");
        }
        // PriceCache's instance is kept, but its maps are emptied so no earlier prices or pending
        // lookups carry over.
        for (String name : new String[] {"prices", "pendingRequests"}) {
            Field field = PriceCache.class.getDeclaredField(name);
            field.setAccessible(true);
            ((java.util.Map<?, ?>) field.get(PriceCache.getInstance())).clear();
        }
        // The app's start makes the user-data manager on the main thread.
        UserDataManager.getInstance(app);
        // Clears the store SDKs' state left by earlier runs.
        PurchasingService.reset();
        ServiceScheduler.reset();
        // commit writes synchronously, so the market is stored before the billing front reads it
        // to pick a store.
        PreferenceDefaults.getPreferences(app).edit().putString("pInstallMarket", market).commit();
        Catalogue.preload(app);
        // Waits up to 10 s for the preloaded catalogue.
        AppRun.runUntil(() -> Catalogue.instance != null, 10);
        BillingManager.getInstance(app).addListener((ApplicationBase) app);
        AppRun.startProcess();
        selector = Robolectric.buildActivity(ActivityPuzzleSelector.class).setup();
        // The condition is never true, so this only runs for one second, giving the store time to
        // connect.
        AppRun.runUntil(() -> false, 1);
        return selector.get();
    }

    /** The process goes to the background, as it was before the start. */
    public static void stop() {
        // Null after a stop or without a start, so a second stop does nothing.
        if (selector != null) {
            selector.pause().stop().destroy();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            selector = null;
        }
    }

    /** The store the billing front picked for the install market. */
    static BillingImplementation store() throws Exception {
        // The chosen store lives in a private field, which is read by reflection.
        Field field = BillingManager.class.getDeclaredField("billingProvider");
        field.setAccessible(true);
        return (BillingImplementation) field.get(BillingManager.getInstance(null));
    }
}
