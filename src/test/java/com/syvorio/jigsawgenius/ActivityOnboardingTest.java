/*
 * Starts the app through its launcher activity under Robolectric and follows it to the puzzle
 * selector; a local GameServer and a fresh process are set up before each test. A fresh install
 * must show the terms dialog and move on only after the terms are accepted. A start with the terms
 * already accepted must reach the selector with no dialog at all. In both cases the selector must
 * list three packs once the sync is done.
 */
package com.syvorio.jigsawgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import server.GameServer;

/** The launcher's start, from the manifest's launcher activity with the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi", application = FreshStartApplication.class)
public class ActivityOnboardingTest {
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
        AppRun.startProcess();
    }

    @After
    public void tearDown() {
        AppRun.stopServer(server);
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns the latest dialog only while it is showing, so a dismissed dialog reads as null.
        return (dialog != null && dialog.isShowing()) ? dialog : null;
    }

    /** The selector the finished onboarding moved on to, once the synced packs show in its pack row. */
    private static Activity selectorAfter(Activity onboarding) throws Exception {
        // follow yields the activity that the finishing onboarding started.
        Activity selector = AppRun.follow(onboarding);
        assertTrue(selector instanceof ActivityPuzzleSelector);
        ViewGroup packs = selector.findViewById(R.id.pack_list);
        // the favourites and the server's two packs
        assertTrue(AppRun.runUntil(() -> packs.getChildCount() == 3, 20));
        return selector;
    }

    @Test
    public void freshInstallShowsTheTermsAndAcceptingThemLeadsToTheSelector() throws Exception {
        Activity onboarding = AppRun.launch();
        assertTrue(onboarding instanceof ActivityOnboarding);
        assertTrue(AppRun.runUntil(() -> shownDialog() != null, 10));
        Dialog terms = shownDialog();
        assertEquals(onboarding.getString(R.string.terms_title),
                ((TextView) terms.findViewById(R.id.dbl_title)).getText().toString());
        assertFalse(onboarding.isFinishing());

        TextView ok = terms.findViewById(R.id.dbl_positiveButton);
        // Waits for the button to be shown before clicking it, as a player would have to.
        assertTrue(AppRun.runUntil(ok::isShown, 10));
        ok.performClick();

        // Allows up to 30 for onboarding to finish after the click.
        assertTrue(AppRun.runUntil(onboarding::isFinishing, 30));
        selectorAfter(onboarding);
        // Acceptance is stored as pTermsOfService, the same key the second test sets to skip the
        // terms.
        assertTrue(PreferenceDefaults.getPreferences(onboarding).getBoolean("pTermsOfService", false));
    }

    @Test
    public void secondStartGoesStraightToTheSelector() throws Exception {
        // what the first start left: the terms accepted
        PreferenceDefaults.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pTermsOfService", true).commit();

        Activity onboarding = AppRun.launch();
        assertTrue(AppRun.runUntil(onboarding::isFinishing, 30));
        // no terms, no question
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        selectorAfter(onboarding);
    }
}
