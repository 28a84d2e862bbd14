/*
 * Launches ActivityLinkLaunch with and without the showApp extra and checks which activity, if
 * any, it starts before it finishes.
 */
package com.syvorio.jigsawgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Launches from a link (a push notification's intent). */
@RunWith(RobolectricTestRunner.class)
public class ActivityLinkLaunchTest {
    private static Activity launch(boolean showApp) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityLinkLaunch.class);
        // The extra is added only when asked for; without it the launch is the plain link case.
        if (showApp) {
            intent.putExtra("showApp", true);
        }
        return Robolectric.buildActivity(ActivityLinkLaunch.class, intent).setup().get();
    }

    @Test
    public void showAppOpensTheInstallMarketsPageElseOnboardingStartsOncePerProcess() {
        // Clearing the flag makes the launches below behave as the first ones in a fresh process.
        AppConfig.Flag.setEnabled(false);  // a new process
        PreferenceDefaults.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pInstallMarket", "amazon").commit();

        Activity link = launch(true);
        Intent store = shadowOf(link).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // With showApp and the amazon install market, the link opens that market's page for this
        // package.
        assertEquals("amzn://apps/android?p=com.syvorio.jigsawgenius", store.getDataString());
        assertNull(shadowOf(link).getNextStartedActivity());
        assertTrue(link.isFinishing());

        link = launch(false);
        assertEquals(ActivityOnboarding.class.getName(), shadowOf(link).getNextStartedActivity().getComponent().getClassName());
        assertTrue(link.isFinishing());
        link = launch(false);
        // The second plain launch in the same process starts nothing, because onboarding is
        // offered once per process.
        assertNull(shadowOf(link).getNextStartedActivity());
        assertTrue(link.isFinishing());
    }
}
