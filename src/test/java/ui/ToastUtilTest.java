/*
 * Shows a keyed progress snackbar and a text message through ToastUtil on a BaseActivity host. It
 * checks that a second progress call with the same key updates the existing bar instead of adding
 * one. After seven seconds of looper time, the message, the bar and the current snackbar are all
 * gone.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvorio.jigsawgenius.BaseActivity;
import com.syvorio.jigsawgenius.R;
import com.syvorio.jigsawgenius.SnackBar;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ToastUtilTest {

    /**
     * The test needs only a running BaseActivity for ToastUtil to show snackbars on.
     */
    public static class HostActivity extends BaseActivity {
        @Override
        protected int getLayoutResId() {
            return R.layout.help_menu;
        }
    }

    /**
     * Counts the views under root whose text contains the given string, ignoring case, as
     * View.findViewsWithText matches.
     */
    private static int countText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.size();
    }

    @Test
    public void progressUpdatesByKeyAndMessagesAreDismissed() {
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        HostActivity activity = controller.get();
        View content = activity.findViewById(android.R.id.content);

        // A fraction of 0.25f shows as 25 on the bar, so the fraction is scaled to 0 to 100.
        ToastUtil.showProgress(activity, "pack1", 0.25f);
        shadowOf(Looper.getMainLooper()).idle();
        // The snackbar is looked up by the key passed to showProgress.
        SnackBar progress = SnackBar.findByKey("pack1");
        assertNotNull(progress);
        ProgressBar bar = activity.findViewById(R.id.snackbar_progress_bar);
        assertEquals(25, bar.getProgress());

        // Same key, new fraction: the bar already found above moves to 50 and its percent label
        // reads "(50%)".
        ToastUtil.showProgress(activity, "pack1", 0.5f);
        ToastUtil.showText(activity, "Saved", ToastUtil.Level.INFO);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50, bar.getProgress());
        assertEquals("(50%)", ((TextView) activity.findViewById(R.id.snackbar_progress_percent)).getText().toString());
        assertEquals(2, progress.getQueueSize());
        assertEquals(1, countText(content, "Saved"));

        // Seven seconds of looper time pass without input: the current snackbar is cleared and
        // both the message and the bar leave the view tree.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertNull(SnackBar.current);
        assertEquals(0, countText(content, "Saved"));
        assertNull(activity.findViewById(R.id.snackbar_progress_bar));
        controller.pause().stop().destroy();
    }
}
