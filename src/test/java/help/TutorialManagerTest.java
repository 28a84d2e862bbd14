/*
 * Checks on a Robolectric activity that a hint shown through showHints appears, closes by itself
 * and reports true to its callback. After that, a new TutorialManager for the same screen no
 * longer offers the hint, and markShown has the same effect without anything being shown.
 */
package help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.syvorio.jigsawgenius.R;

import app.util.AnchorPosition;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialManagerTest {

    @Test
    public void aHintShowsUpToItsLimitAndNotAfterMarkShown() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout content = activity.findViewById(android.R.id.content);
        View anchor = new View(activity);
        content.addView(anchor, new FrameLayout.LayoutParams(100, 100));
        // Runs the main looper's pending work so the activity and its anchor view are settled
        // before a hint is anchored to it.
        shadowOf(Looper.getMainLooper()).idle();

        TutorialManager tutorial = new TutorialManager(activity, "Screen");
        assertTrue(tutorial.shouldShow("intro", 1, null));
        List<Boolean> done = new ArrayList<>();
        // The callback adds each boolean the manager reports to done, and the key "intro" ties
        // this showing to what shouldShow later answers for that key.
        tutorial.showHints(new HintSequence(Collections.singletonList(
                new HintItem(R.string.log_close, anchor, 0f, AnchorPosition.NONE))), anchor, done::add, "intro");
        // Two seconds of looper time let the hint appear: its container is found by tag, and its
        // text appears exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNotNull(content.findViewWithTag("helpContainer"));
        ArrayList<View> shown = new ArrayList<>();
        content.findViewsWithText(shown, activity.getString(R.string.log_close), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());

        // Eight more seconds with no input: the hint closes by itself, the callback gets true
        // exactly once, and the container is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(Collections.singletonList(true), done);
        assertNull(content.findViewWithTag("helpContainer"));
        // A fresh instance for the same screen answers false, so the record of the showing is kept
        // outside the first TutorialManager object.
        assertFalse(new TutorialManager(activity, "Screen").shouldShow("intro", 1, null));

        assertTrue(tutorial.shouldShow("tips", 1, null));
        // Marks "tips" as shown without any hint appearing, which is enough to make shouldShow
        // refuse it.
        tutorial.markShown("tips");
        assertFalse(tutorial.shouldShow("tips", 1, null));
    }
}
