package com.syvorio.jigsawgenius.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.syvorio.jigsawgenius.AppRun;
import com.syvorio.jigsawgenius.CutterCollection;
import com.syvorio.jigsawgenius.EntitlementManager;
import com.syvorio.jigsawgenius.PreferenceDefaults;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.GameServer;

/** Reports reach the game server's stand-in through WorkManager, and its answers come back into the app. */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {
    private GameServer server;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The server is started before the process, so the first report has somewhere to go.
        server = AppRun.startServer();
        AppRun.startProcess();
        app = RuntimeEnvironment.getApplication();
        // This gives WorkManager and the managers this application and a validated network.
        // Otherwise, work with a CONNECTED constraint would not run.
        SyncRun.freshProcess(app);
        prefs = PreferenceDefaults.getPreferences(app);
    }

    @After
    public void tearDown() {
        AppRun.stopServer(server);
    }

    @Test
    public void newInstallGetsItsAccountId() throws Exception {
        // a new install's first report (a reward, as GoogleRewardedAdManager sends it) opens its account
        UserDataManager.getInstance(app).enqueueEvent("Reward Ad", "coins", 5);
        // This polls until the first answer stores an account id, with a limit of 20.
        assertTrue(AppRun.runUntil(() -> !prefs.getString("pAcId", "").isEmpty(), 20));
        String account = prefs.getString("pAcId", "");
        // the next report goes to that account
        UserDataManager.getInstance(app).enqueueEvent("Reward Ad", "coins", 5);
        // Two rewards of 5 give 10 only if both reports reached the same account.
        assertTrue(AppRun.runUntil(() -> prefs.getInt("pCoinsEarned", 0) == 10, 20));
        assertEquals(account, prefs.getString("pAcId", ""));
        // The count is still 1 after the second report, so that report did not open a new account.
        assertEquals(1, prefs.getInt("pConnectCount", 0));
    }

    @Test
    public void finishedPuzzleEarnsCoinsAndItsStateComesBack() throws Exception {
        SharedPreferences pack = app.getSharedPreferences("shapes_1", Context.MODE_PRIVATE);
        // ActivityJigsaw.saveGame on a completed board: the completed flag, then the report
        pack.edit().putBoolean("shapes_1" + 2, true).commit();
        UserDataManager.getInstance(app).enqueueProgress("Standard7x5", "shapes_1", 2, false, true, true);
        assertTrue(AppRun.runUntil(() -> prefs.getInt("pCountOfCompletedPuzzles", 0) == 1, 20));
        // A finished puzzle earns exactly the coin cost of the cutter it was played with.
        assertEquals(CutterCollection.getInstance(app).getCutterByName("Standard7x5").getCoinCost(app), prefs.getInt("pCoinsEarned", 0));
        // without the puzzle's state here, the account's stored progress brings it back
        pack.edit().clear().commit();
        UserDataManager.getInstance(app).enqueueQueryProgress();
        assertTrue(AppRun.runUntil(() -> pack.getBoolean("shapes_1" + 2, false), 20));
    }

    @Test
    public void purchaseReportSpendsCoinsAndOwnsThePack() throws Exception {
        // a pack paid with coins, reported as BillingImplementation.giveAway reports it
        JSONObject purchase = new JSONObject().put("isFromAudit", false).put("isFree", true)
                .put("sku", "colours_2").put("uid", "colours_2").put("coinsSpent", 30)
                .put("orderId", "order-1").put("purchaseToken", "order-1").put("hasGeneratedId", true)
                .put("purchaseTime", System.currentTimeMillis());
        UserDataManager.getInstance(app).enqueuePurchase(null, "google", new JSONArray().put(purchase));
        // The 30 coins reported as spent come back as the stored coins spent.
        assertTrue(AppRun.runUntil(() -> prefs.getInt("pCoinsSpend", 0) == 30, 20));
        assertTrue(AppRun.runUntil(() -> EntitlementManager.getInstance(app).isLocked("colours_2"), 10));
    }
}
