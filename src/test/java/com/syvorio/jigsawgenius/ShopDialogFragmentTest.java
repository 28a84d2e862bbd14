/*
 * Opens the shop from the selector's shop slot, takes the page's JavaScript interface named
 * androidInterface from the WebView shadow, and calls its methods by reflection. After each call
 * the looper runs, so the script the bridge evaluated on the page can be read from
 * getLastEvaluatedJavascript. Purchasing fails because billing is unavailable, downloadFree grants
 * a free pack, remove and restore switch its deferred state, and closePage removes the dialog.
 * BillingRun.stop in the After method runs even when an assertion fails.
 */
package com.syvorio.jigsawgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.syvorio.jigsawgenius.gallery.GalleryFragment;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import billing.BillingRun;

/**
 * The gallery's shop slot opens the shop; the page's bridge calls (made here as the page makes
 * them: Robolectric's WebView loads no page) reach the selector and the billing front, and the page
 * is told of each outcome. The install market is Google Play, which finds no store service here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class ShopDialogFragmentTest {
    private Object bridge;
    private WebView page;

    @After
    public void stop() {
        BillingRun.stop();
    }

    /**
     * Every argument is a String, so the method is looked up with that many String parameters;
     * four strings find purchase(String, String, String, String). The test must set bridge before
     * the first call.
     */
    private Object call(String name, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method method = bridge.getClass().getMethod(name, types);
        method.setAccessible(true);
        Object result = method.invoke(bridge, (Object[]) args);
        // Runs the looper for its whole limit of 1, so work the bridge posted finishes before the
        // page's last script is read.
        AppRun.runUntil(() -> false, 1);
        return result;
    }

    @Test
    public void theShopSlotOpensThePageWhoseCallsReachTheSelectorAndTheBillingFront() throws Exception {
        ActivityPuzzleSelector selector = BillingRun.start(RuntimeEnvironment.getApplication(), "google");
        selector.onItemOpened(GalleryFragment.ItemType.SHOP, FavouritesStore.getInstance(selector), 0);
        AppRun.runUntil(() -> false, 2);
        Fragment shop = selector.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(shop instanceof ShopDialogFragment);
        AppRun.saveScreen(selector, "ShopDialogFragment");
        page = shop.requireView().findViewById(R.id.web_shop);
        bridge = shadowOf(page).getJavascriptInterface("androidInterface");

        assertTrue(((String) call("getOptions")).contains("&coinsAvailable=0"));
        assertTrue(((String) call("getPrice", "colours_2", "0")).startsWith("colours_2!!0!!"));

        call("purchase", "colours_2", "0", "0", "0");
        assertEquals("purchaseFailed('colours_2', 'Billing Unavailable, Try later', '0')",
                shadowOf(page).getLastEvaluatedJavascript());

        EntitlementManager entitlements = EntitlementManager.getInstance(selector);
        // colours_2 stays at state 0 after downloadFree, while shapes_1 reaches state 4 and the
        // page is told that it succeeded.
        call("downloadFree", "colours_2", "0");
        assertEquals(0, entitlements.getState("colours_2", 0));
        call("downloadFree", "shapes_1", "0");
        assertEquals("purchaseSucceeded('shapes_1', '0')", shadowOf(page).getLastEvaluatedJavascript());
        assertEquals(4, entitlements.getState("shapes_1", 0));

        call("remove", "shapes_1");
        assertTrue(entitlements.isDeferred("shapes_1"));
        call("restore", "shapes_1", "0");
        assertFalse(entitlements.isDeferred("shapes_1"));

        call("closePage", "");
        assertFalse(shop.isAdded());
    }
}
