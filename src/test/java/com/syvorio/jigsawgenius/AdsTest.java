/*
 * Runs the puzzle screen under Robolectric with native graphics, the app's server on loopback and
 * every music player recorded, and checks three cases. The first is the banner and an interstitial
 * that pauses and then resumes the music. The second is the no_ads entitlement hiding both kinds
 * of ad. The third is a rewarded ad after a finished puzzle paying its coins once. Each test opens
 * the screen through AdsRun.startPuzzle and keeps the controller, so tearDown can wind the
 * activity down before the server stops.
 */
package com.syvorio.jigsawgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.syvorio.jigsawgenius.billing.BillingManager;
import com.syvorio.jigsawgenius.services.SyncRun;
import com.syvorio.jigsawgenius.services.UserDataManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import server.GameServer;

/** Ads on the puzzle screen and after a puzzle, with the ad stand-ins, as a player meets them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi", application = FreshStartApplication.class)
public class AdsTest {
    /**
     * Filled by the create listener that AdsRun.watchMusic installs; element 0 is the first player
     * created after setUp, the one whose playing state the music checks read.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private Context context;
    private PuzzlePack pack;
    private GameServer server;
    /**
     * Set only by tests that open the puzzle screen; tearDown winds the activity down only when it
     * is non-null.
     */
    private ActivityController<ActivityJigsaw> controller;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Registered before the process start and the pack install, so players created during them
        // are recorded too.
        AdsRun.watchMusic(players);
        // startServer sets the server system property that the app reads, so it comes before
        // anything that reaches the network; stopServer in tearDown clears it again.
        server = AppRun.startServer();
        AppRun.startProcess();
        pack = AppRun.installPack(context);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // The app leaves the front: the process lifecycle reports it stopped after its delay.
            controller.pause().stop().destroy();
            // The condition is never true, so this always runs the full second: about 20 passes of
            // 500 ms of looper clock each, roughly ten seconds of looper time for the delayed
            // report.
            AppRun.runUntil(() -> false, 1);
        }
        AppRun.stopServer(server);
    }

    /**
     * Looks only at direct children, so an AdView nested deeper does not count; an empty container
     * gives false.
     */
    private static boolean hasBanner(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof AdView) return true;
        }
        return false;
    }

    /**
     * The first child of the dialog's content frame; the tests close an ad by clicking it.
     */
    private static View adPlaceholder(Dialog ad) {
        return ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void puzzleShowsBannerAndAnInterstitialThatPausesTheMusic() throws Exception {
        // Waits for the music to play before the puzzle opens, so the later pause can be tied to
        // the ad; nothing is asserted here, and if no player appeared, players.get(0) fails
        // further on.
        AppRun.runUntil(() -> !players.isEmpty() && players.get(0).isPlaying(), 5);
        // Sixty minutes since first use, well past the quarter hour the interstitial needs.
        controller = AdsRun.startPuzzle(context, pack, 60);
        ActivityJigsaw activity = controller.get();
        ViewGroup container = activity.findViewById(R.id.ad_container);

        // Past the first quarter hour of use, the puzzle's start brings an interstitial over the game.
        assertTrue(AppRun.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10));
        // Kept so the checks after the click look at this ad, even if another dialog becomes the
        // latest.
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(AppRun.runUntil(() -> !players.get(0).isPlaying(), 5));
        assertEquals(View.VISIBLE, container.getVisibility());
        assertTrue(hasBanner(container));

        // Closing the ad must both hide it and give the music back.
        adPlaceholder(ad).performClick();
        assertTrue(AppRun.runUntil(() -> players.get(0).isPlaying(), 5));
        assertFalse(ad.isShowing());
    }

    @Test
    public void noAdsEntitlementShowsNoAds() throws Exception {
        // State 2 for no_ads is the same value that makes ConsentManager report ADS_NOT_REQUIRED.
        EntitlementManager.getInstance(context).setState("no_ads", 2);
        controller = AdsRun.startPuzzle(context, pack, 60);
        ActivityJigsaw activity = controller.get();
        // There is nothing positive to wait for, so the looper runs the whole five seconds to give
        // any ad its chance to appear before the checks.
        AppRun.runUntil(() -> false, 5);

        ViewGroup container = activity.findViewById(R.id.ad_container);
        assertEquals(View.GONE, container.getVisibility());
        assertFalse(hasBanner(container));
        // Passes whether no dialog was ever shown or one was shown and is now closed.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rewardedAdAfterAPuzzleAddsItsCoinsOnce() throws Exception {
        // WorkManager sends the reward to the server stand-in on this application.
        SyncRun.freshProcess(RuntimeEnvironment.getApplication());
        UserDataManager.getInstance(context);
        SharedPreferences prefs = PreferenceDefaults.getPreferences(context);
        // Five minutes of use, under the quarter hour the first test passes.
        controller = AdsRun.startPuzzle(context, pack, 5);
        ActivityJigsaw activity = controller.get();
        AppRun.runUntil(() -> false, 2);
        // Read before the reward, so the final check measures only what the ad adds.
        int balance = BillingManager.getInstance(context).getCoinBalance();

        // The call the finished puzzle makes (ActivityJigsaw.showGameOverDialog), with 20 coins won.
        PuzzleEndDialog end = PuzzleEndDialog.newInstance(5, pack.getUid(), 0, false, true, false, 0, 0, 700, 700, 20, 60000);
        end.show(activity.getSupportFragmentManager(), "dialog");
        assertTrue(AppRun.runUntil(() -> end.getView() != null && end.getView().findViewById(R.id.btn_yes) != null, 20));
        end.getView().findViewById(R.id.btn_yes).performClick();
        // The new latest dialog, distinct from the end dialog's own, is the rewarded ad.
        assertTrue(AppRun.runUntil(() -> ShadowDialog.getLatestDialog() != end.getDialog(), 5));
        adPlaceholder(ShadowDialog.getLatestDialog()).performClick();

        // A positive pCoinsEarned marks the reward as recorded; the extra three seconds let the
        // background work reach the server.
        AppRun.runUntil(() -> prefs.getInt("pCoinsEarned", 0) > 0, 20);
        AppRun.runUntil(() -> false, 3);
        // 20 coins won plus 10 from the ad gives 30, while the balance rises by exactly 10, so the
        // reward is counted once.
        assertEquals(30, end.coinsAvailable);
        assertEquals(balance + 10, BillingManager.getInstance(context).getCoinBalance());
    }
}
