/*
 * Checks the gallery settings dialog shown inside DialogHost. A checkbox click writes its
 * preference at once, and OK reports back to the host the request code and a bundle naming the
 * gallery to rebuild.
 */
package com.syvorio.jigsawgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The gallery settings dialog: its checkboxes save at once, OK asks for what must be rebuilt. */
@RunWith(RobolectricTestRunner.class)
public class GallerySettingsDialogTest {

    @Before
    public void setUp() throws Exception {
        DataSingletons.reset();
    }

    @Test
    public void savesAToggledSettingAndAsksForAGalleryRefresh() {
        DialogHost host = Robolectric.buildActivity(DialogHost.class).setup().get();
        SharedPreferences prefs = PreferenceDefaults.getPreferences(host);
        // As the application does when it starts.
        PreferenceDefaults.applyDefaults(prefs);

        // Request code 3 is what the host must receive back; idling the main looper commits the
        // fragment transaction so its view exists.
        GallerySettingsDialog.newInstance(3, 0).show(host.getSupportFragmentManager(), "settings");
        shadowOf(Looper.getMainLooper()).idle();
        View root = host.getSupportFragmentManager().findFragmentByTag("settings").requireView();

        CheckBox hidePictures = root.findViewById(R.id.gHidePictures);
        assertFalse(hidePictures.isChecked());
        hidePictures.performClick();
        // The preference is written on the click itself, before OK is pressed.
        assertTrue(prefs.getBoolean("pHidePictures", false));

        root.findViewById(R.id.gdOkButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, host.requestCode);
        assertTrue(host.result.getBoolean("yes"));
        assertTrue(host.result.getBoolean("refreshGallery"));
        // Hiding pictures asks only for the gallery refresh, never for the top gallery.
        assertFalse(host.result.containsKey("refreshTopGallery"));
    }
}
