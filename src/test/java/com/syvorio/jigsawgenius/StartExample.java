package com.syvorio.jigsawgenius;

import android.app.Activity;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import server.GameServer;

/**
 * The start example (README): the host's part of starting the game. It starts the game server's
 * stand-in on loopback, lets Robolectric create ApplicationBase and launch the manifest's launcher
 * activity, answers the terms dialog as a player would, follows each activity the app starts and
 * saves each screen it reaches as target/screens/ACTIVITY.png. Not part of the test run: start it
 * with  mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartExample {
    @Test
    public void start() throws Exception {
        GameServer server = AppRun.startServer();
        try {
            AppRun.startProcess();
            Activity activity = AppRun.launch();
            // The walk ends when follow returns no next activity.
            while (activity != null) {
                // A final copy for the lambdas below.
                final Activity current = activity;
                // the screen settles: it moves on, shows a dialog, or stays
                AppRun.runUntil(() -> current.isFinishing() || (ShadowDialog.getLatestDialog() != null
                        && ShadowDialog.getLatestDialog().isShowing()), 10);
                // A further wait so the settled screen is drawn before it is saved.
                AppRun.runUntil(() -> false, 2);
                System.out.println("screen: " + AppRun.saveScreen(current, current.getClass().getSimpleName()).getAbsolutePath());
                Button ok = (ShadowDialog.getLatestDialog() == null) ? null
                        : ShadowDialog.getLatestDialog().findViewById(R.id.dbl_positiveButton);
                // With no visible positive button, or the activity already finishing, move on
                // without clicking.
                if (ok == null || !ok.isShown() || current.isFinishing()) {
                    activity = AppRun.follow(current);
                    continue;
                }
                ok.performClick();
                // After OK the activity may take up to 60 to finish.
                AppRun.runUntil(current::isFinishing, 60);
                activity = AppRun.follow(current);
            }
        } finally {
            AppRun.stopServer(server);
        }
    }
}
