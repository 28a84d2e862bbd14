package com.syvorio.jigsawgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The interstitial's timing rules: a loaded ad is kept for 40 minutes and then dropped for a new
 * one; coming back to the screen reloads at most once a minute after leaving it.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTimingTest {
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        DataSingletons.reset();
        // gdprApplies 0 gives NO_RESTRICTIONS, so ads load without any consent form.
        PreferenceDefaults.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("IABTCF_gdprApplies", 0).commit();
    }

    @After
    public void tearDown() throws Exception {
        DataSingletons.reset();
    }

    /**
     * Events are recorded in order; the assertions compare whole sequences.
     */
    private final AdManager.AdCallbacks listener = new AdManager.AdCallbacks() {
        @Override public void onInterstitialLoaded() { events.add("loaded"); }
        @Override public void onInterstitialFailed() { events.add("failed"); }
        @Override public void onInterstitialOpened() { events.add("opened"); }
        @Override public void onInterstitialClosed() { events.add("closed"); }
        @Override public void onBannerFailed() { }
        @Override public void onBannerLoaded(View view) { }
    };

    private static void minutesPass(double minutes) {
        // Advances the main looper's clock and runs what is due. 0.5 minutes is 30000 ms, 1.1
        // minutes is 66000 ms.
        ShadowLooper.idleMainLooper((long) (minutes * 60000), TimeUnit.MILLISECONDS);
    }

    @Test
    public void loadedInterstitialLastsFortyMinutesAndResumeReloadsOncePerMinute() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager ads = AdFactory.createBannerAd(activity, listener);
        assertTrue(AppRun.runUntil(() -> events.contains("loaded"), 5));

        // Within its 40 minutes the loaded ad is ready at once.
        minutesPass(39);
        events.clear();
        ads.loadInterstitial();
        assertEquals(List.of("loaded"), events);

        // After them it is gone: showing fails, and a resume soon after leaving loads none.
        minutesPass(2);
        events.clear();
        ads.showInterstitial(activity, false);
        ads.onPause();
        // Only 0.5 minutes away, under the one-minute limit, so the resume loads nothing.
        minutesPass(0.5);
        ads.onResume();
        // The extra 0.1 minute (6000 ms) lets any load started on resume report back.
        minutesPass(0.1);
        assertEquals(List.of("failed"), events);

        // A resume a minute after leaving loads a new one.
        ads.onPause();
        // 1.1 minutes away is past the one-minute limit, so this resume loads a new ad.
        minutesPass(1.1);
        ads.onResume();
        minutesPass(0.1);
        assertEquals(List.of("failed", "loaded"), events);
        ads.destroy();
    }
}
