/*
 * Checks that the background music follows the puzzle selector's lifecycle and its help dialog.
 * setUp hands the players list to AdsRun.watchMusic and starts the game server and the app
 * process. Each assertion waits through AppRun.runUntil for playing() to reach the expected state,
 * and does not check it at once. tearDown walks the controller through pause, stop and destroy
 * before stopping the server, so the test must have assigned controller.
 */
package com.syvorio.jigsawgenius;

import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import server.GameServer;

/** The music track follows the app: in front with music on it plays; help and the background stop it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshStartApplication.class)
public class MusicTest {
    private final List<MediaPlayer> players = new ArrayList<>();
    private GameServer server;
    private ActivityController<ActivityPuzzleSelector> controller;

    @Before
    public void setUp() throws Exception {
        AdsRun.watchMusic(players);
        server = AppRun.startServer();
        AppRun.startProcess();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        // A condition that is never true makes runUntil run for its whole limit, which lets
        // pending work drain before the server goes away.
        AppRun.runUntil(() -> false, 1);
        AppRun.stopServer(server);
    }

    /**
     * Reads only the first recorded player, and an empty list counts as silence, so the check
     * stays false until the track's player has been recorded.
     */
    private boolean playing() {
        return !players.isEmpty() && players.get(0).isPlaying();
    }

    @Test
    public void musicPlaysInFrontAndStopsForHelpAndTheBackground() throws Exception {
        controller = Robolectric.buildActivity(ActivityPuzzleSelector.class).setup();
        assertTrue(AppRun.runUntil(this::playing, 5));

        // The help dialog silences the track while it is open.
        controller.get().findViewById(R.id.help_button).performClick();
        assertTrue(AppRun.runUntil(() -> !playing(), 5));
        ShadowDialog.getLatestDialog().onBackPressed();
        assertTrue(AppRun.runUntil(this::playing, 5));

        // The app goes to the background and comes back.
        controller.pause().stop();
        assertTrue(AppRun.runUntil(() -> !playing(), 5));
        controller.restart().resume();
        assertTrue(AppRun.runUntil(this::playing, 5));
    }
}
