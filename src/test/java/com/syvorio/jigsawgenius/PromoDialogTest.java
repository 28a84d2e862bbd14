/*
 * Runs the app from onboarding to the puzzle selector against the local game server and checks the
 * catalogue's promo for the Colours pack. The promo appears on a resume but not on the first
 * start, and its Show button selects the pack in the list. It does not come back on a later
 * resume, nor after the catalogue is reloaded and a new selector is built. shown() idles the main
 * looper before it scans the fragment manager, so each check sees the fragments after pending
 * transactions have run.
 */
package com.syvorio.jigsawgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import server.GameServer;

/** The catalogue's messages of the day, shown by the puzzle selector as promo dialogs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FreshStartApplication.class, qualifiers = "w411dp-h731dp-xhdpi")
public class PromoDialogTest {
    /** The promo dialog the selector shows now, or null. */
    private static PromoDialog shown(ActivityController<ActivityPuzzleSelector> selector) {
        // Fragment transactions committed without commitNow run on the main looper, so without
        // this idle a dialog just shown would not be in the list yet.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : selector.get().getSupportFragmentManager().getFragments()) {
            // A fragment that is being removed is skipped, so a promo that was just dismissed does
            // not count as shown.
            if (f instanceof PromoDialog && f.isAdded() && !f.isRemoving()) {
                return (PromoDialog) f;
            }
        }
        return null;
    }

    private static String title(PromoDialog promo) {
        return ((TextView) promo.requireView().findViewById(R.id.dialog_promo_title)).getText().toString();
    }

    @Test
    public void dueMessageShowsOncePerItsFrequencyAndShowOpensItsPack() throws Exception {
        GameServer server = AppRun.startServer();
        try {
            AppRun.startProcess();
            Activity onboarding = AppRun.launch();
            // Waits for the first dialog onboarding shows and for its positive button to be shown
            // before clicking it. Onboarding then finishes, and the intent it started is reused to
            // build each selector.
            AppRun.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10);
            View ok = ShadowDialog.getLatestDialog().findViewById(R.id.dbl_positiveButton);
            AppRun.runUntil(ok::isShown, 10);
            ok.performClick();
            assertTrue(AppRun.runUntil(onboarding::isFinishing, 30));
            Intent next = shadowOf(onboarding).getNextStartedActivity();
            ActivityController<ActivityPuzzleSelector> selector = Robolectric.buildActivity(ActivityPuzzleSelector.class, next).setup();
            // The row tagged colours_2 appearing means the packs are in the list, which the later
            // isSelected check on that row needs.
            AppRun.runUntil(() -> selector.get().findViewById(R.id.pack_list).findViewWithTag("colours_2") != null, 10);

            // the catalogue's promo of the Colours pack is shown on resume, not on start
            assertNull(shown(selector));
            selector.pause().resume();
            PromoDialog promo = shown(selector);
            assertEquals("New pack - Colours", title(promo));
            AppRun.saveScreen(selector.get(), "PromoDialog");
            promo.requireView().findViewById(R.id.show_promo_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(selector.get().findViewById(R.id.pack_list).findViewWithTag("colours_2").isSelected());

            // not again within its frequency, in this run or the next start of the app
            selector.pause().resume();
            assertNull(shown(selector));
            selector.pause().stop().destroy();
            // Reloading the catalogue and building a new selector from the same intent acts as the
            // next start of the app, so a passing check means the record of the showing outlives
            // the destroyed selector.
            Catalogue.reload(RuntimeEnvironment.getApplication());
            ActivityController<ActivityPuzzleSelector> again = Robolectric.buildActivity(ActivityPuzzleSelector.class, next).setup();
            again.pause().resume();
            assertNull(shown(again));
        } finally {
            AppRun.stopServer(server);
        }
    }
}
