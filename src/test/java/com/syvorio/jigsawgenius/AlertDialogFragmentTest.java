/*
 * Shows an AlertDialogFragment with request code 7 over a DialogHost activity, presses the
 * negative button with the don't-ask box ticked, and checks what reaches the host and that the
 * fragment is removed.
 */
package com.syvorio.jigsawgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogFragmentTest {

    @Test
    public void theButtonPressedAndTheDontAskBoxReachTheListener() {
        DialogHost activity = Robolectric.buildActivity(DialogHost.class).setup().get();
        AlertDialogFragment dialog = new AlertDialogFragment.Builder(7)
                .setTitleRes(R.string.dont_ask_again)
                .setBodyText("<b>Body</b>")
                .setYesButton(R.string.log_close)
                .setNoButton(R.string.dont_ask_again)
                .build();
        // Put into the arguments after build and before show; with it set, the check box is
        // expected to be visible.
        dialog.getArguments().putBoolean("isDontAskRequired", true);
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        // Idling runs the pending fragment transaction, without which requireView would fail.
        shadowOf(Looper.getMainLooper()).idle();

        View root = dialog.requireView();
        // The markup in the body text is not shown as characters: "<b>Body</b>" displays as
        // "Body".
        assertEquals("Body", ((TextView) root.findViewById(R.id.dbl_message)).getText().toString());
        CheckBox dontAsk = root.findViewById(R.id.dlg_check);
        assertEquals(View.VISIBLE, dontAsk.getVisibility());
        dontAsk.setChecked(true);
        root.findViewById(R.id.dbl_negativeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The host's recorded request code and result bundle carry the choice: no is true, yes is
        // false, and the ticked box arrives as dontAsk.
        assertEquals(7, activity.requestCode);
        assertTrue(activity.result.getBoolean("no"));
        assertFalse(activity.result.getBoolean("yes"));
        assertTrue(activity.result.getBoolean("dontAsk"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }
}
