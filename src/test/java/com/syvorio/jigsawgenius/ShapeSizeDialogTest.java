/*
 * Shows ShapeSizeDialog in DialogHost for request code 11, pack pack_x and picture 2, after
 * storing a saved game under the cutter's cache key for the first shape and size. With that save
 * present the OK button reads correctImage. Picking the third shape, the fourth size and rotation
 * changes the button to new_puzzle and writes the choices to the preferences before OK is pressed.
 * OK then hands the host the request code and a result bundle.
 */
package com.syvorio.jigsawgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The shape and size dialog shown before a puzzle, as the selector shows it. */
@RunWith(RobolectricTestRunner.class)
public class ShapeSizeDialogTest {

    @Before
    public void setUp() throws Exception {
        DataSingletons.reset();
    }

    @Test
    public void writesTheShapeKeysAndReturnsYesWithTheUidAndPicture() {
        DialogHost host = Robolectric.buildActivity(DialogHost.class).setup().get();
        // A saved game of picture 2 with the first shape and size, under the key the game saves it.
        CutterCollection.Cutter cutter = CutterCollection.getInstance(host).getCutter(0, 0);
        // Preferences file pack_x in mode 0 (MODE_PRIVATE). The key comes from the cutter for
        // shape 0 and size 0, built with pack_x, picture 2 and false, so the dialog can find a
        // save for its starting choice.
        host.getSharedPreferences("pack_x", 0).edit()
                .putString(cutter.getCacheKey("pack_x", 2, false), "saved").commit();

        ShapeSizeDialog.newInstance(11, "pack_x", 2).show(host.getSupportFragmentManager(), "shape");
        shadowOf(Looper.getMainLooper()).idle();
        View root = host.getSupportFragmentManager().findFragmentByTag("shape").requireView();
        Button ok = root.findViewById(R.id.ok_button);
        assertEquals(host.getString(R.string.correctImage), ok.getText().toString());

        ((ViewGroup) root.findViewById(R.id.shapes)).getChildAt(2).performClick();
        ((ViewGroup) root.findViewById(R.id.size)).getChildAt(3).performClick();
        root.findViewById(R.id.rotation).performClick();
        assertEquals(host.getString(R.string.new_puzzle), ok.getText().toString());

        SharedPreferences prefs = PreferenceDefaults.getPreferences(host);
        assertEquals(2, prefs.getInt("jsShapeNumber", -1));
        assertEquals(3, prefs.getInt("jsSizeNumber", -1));
        assertTrue(prefs.getBoolean("jsRotationSupport", false));
        // With a default of true, this assertion fails both when the key is missing and when it
        // holds true, so the dialog must have written false.
        assertFalse(prefs.getBoolean("jsOvalSelected", true));

        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(11, host.requestCode);
        assertTrue(host.result.getBoolean("yes"));
        assertEquals("pack_x", host.result.getString("uid"));
        assertEquals(2, host.result.getInt("pictureNumber"));
    }
}
