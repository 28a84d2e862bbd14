/*
 * Drives ActivityPuzzleSelector under FreshStartApplication, so process singletons left by earlier
 * test classes are rebuilt, on a fixed screen size. openHelp clicks the help button, finds
 * HelpDialog by its "dialog" tag and returns its WebView. call invokes the page's script bridge by
 * reflection, then runs the main looper so any posted work is done before the assertions. The
 * tests check the bridge's results, the query string built from stored preferences and
 * entitlements, and the event log dialog.
 */
package com.syvorio.jigsawgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The selector's help page, its script bridge and the event log. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FreshStartApplication.class, qualifiers = "w411dp-h731dp-xhdpi")
public class HelpDialogTest {
    /**
     * Set by openHelp or directly by a test, and later used to read started activities and
     * fragments.
     */
    private ActivityPuzzleSelector selector;

    private HelpDialog help;

    private WebView openHelp() {
        selector = Robolectric.buildActivity(ActivityPuzzleSelector.class).setup().get();
        selector.findViewById(R.id.help_button).performClick();
        // Shows the dialog before the fragment lookup; without it findFragmentByTag returns null.
        shadowOf(Looper.getMainLooper()).idle();
        help = (HelpDialog) selector.getSupportFragmentManager().findFragmentByTag("dialog");
        return help.requireDialog().findViewById(R.id.webView);
    }

    /** Calls the page's bridge "androidInterface" as the page's script would. */
    private static Object call(WebView page, String name) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface("androidInterface");
        // Of the bridge methods these tests call, closePage alone takes a String, so it is looked
        // up and invoked with one argument.
        Method method = (name.equals("closePage")) ? bridge.getClass().getMethod(name, String.class)
                : bridge.getClass().getMethod(name);
        method.setAccessible(true);
        Object result = (name.equals("closePage")) ? method.invoke(bridge, "") : method.invoke(bridge);
        // Bridge calls may post work to the main thread, such as starting an activity or
        // dismissing the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void helpButtonOpensTheHelpPageWhoseBridgeDoesItsJobs() throws Exception {
        WebView page = openHelp();
        // The loaded page must be the help page, with market=google as its first query parameter.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://shop.puzzles.example/shop-v4/help.html?market=google&"));
        AppRun.saveScreen(selector, "HelpDialog");

        // getDiagnostics returns a JSON string holding the consent status and the entitlements.
        JSONObject diagnostics = new JSONObject((String) call(page, "getDiagnostics"));
        assertTrue(diagnostics.getJSONObject("consentStatus").has("servingStatus"));
        assertNotNull(diagnostics.getJSONObject("entitlements"));

        call(page, "showThisApp");
        // getNextStartedActivity takes started intents in order, so each assertion sees only the
        // one started by the call before it.
        assertEquals("https://play.google.com/store/apps/details?id=com.syvorio.jigsawgenius",
                shadowOf(selector).getNextStartedActivity().getDataString());
        call(page, "showOurApps");
        assertEquals(selector.getString(R.string.main_URL), shadowOf(selector).getNextStartedActivity().getDataString());

        call(page, "closePage");
        // closePage dismisses the dialog, so its fragment is no longer added.
        assertFalse(help.isAdded());
    }

    @Test
    public void queryStringCarriesTheStoredState() throws Exception {
        // These values are stored before the help page opens, so the query string built then
        // carries them.
        PreferenceDefaults.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pInstallMarket", "amazon")
                .putString("pAcId", "ac-42")
                .putInt("pCoinsEarned", 50)
                .putInt("pCoinsSpend", 20)
                .putString("pThemeName", "night")
                .commit();
        EntitlementManager.getInstance(RuntimeEnvironment.getApplication()).setState("no_ads", 2);

        Uri query = Uri.parse(shadowOf(openHelp()).getLastLoadedUrl());

        assertEquals("google", query.getQueryParameter("market"));
        assertEquals("amazon", query.getQueryParameter("billingMarket"));
        assertEquals("ac-42", query.getQueryParameter("accountId"));
        // Coins available are earned minus spent: 50 - 20 = 30.
        assertEquals("30", query.getQueryParameter("coinsAvailable"));
        assertEquals("20", query.getQueryParameter("coinsSpent"));
        assertEquals("14.9", query.getQueryParameter("version"));
        assertEquals("140", query.getQueryParameter("versionCode"));
        assertEquals("night", query.getQueryParameter("theme"));
        assertEquals("true", query.getQueryParameter("consentGranted"));
        // With no_ads held at state 2, the consent status reads "Ads not required".
        assertEquals("Ads not required", query.getQueryParameter("consentStatus"));
    }

    @Test
    public void eventLogShowsTheStoredEvents() throws Exception {
        selector = Robolectric.buildActivity(ActivityPuzzleSelector.class).setup().get();
        Notifier.getInstance(selector).log(Notifier.UserEvent.Severity.WARNING, "Consent form failed (2)");

        // Request code 9; idling the looper commits the fragment so its view can be looked up.
        LogDialogFragment.newInstance(9).show(selector.getSupportFragmentManager(), "log");
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = ((LogDialogFragment) selector.getSupportFragmentManager().findFragmentByTag("log"))
                .requireView().findViewById(R.id.logList);
        // Measures and lays out the list by hand at 1000 by 1000 so the adapter binds its rows and
        // getChildAt(0) exists.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);

        // The first row must be the event just logged, so the log lists its newest entry first.
        TextView newest = list.getChildAt(0).findViewById(R.id.logEntryMessage);
        assertEquals("Consent form failed (2)", newest.getText().toString());
        // A WARNING entry takes its colour from the current theme's dialog warningText.
        assertEquals(ThemeManager.getCurrentThemeFor(selector).dialogStyle.warningText, newest.getCurrentTextColor());
        assertFalse(list.getAdapter().getItemCount() == 0);
    }
}
