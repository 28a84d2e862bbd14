/*
 * Shows an OverlayHelpBubble with two items over a 100 by 100 anchor view in a plain
 * AppCompatActivity. It clicks the row of the first item, then checks that the callback received
 * exactly that item and that the bubble took its views away. The main looper is idled after the
 * anchor is added, so the anchor is laid out before show. It is idled for 500 ms after show and
 * again after the click, so posted work and animations finish before the checks.
 */
package com.syvorio.jigsawgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AnchorPosition;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverlayHelpBubbleTest {

    @Test
    public void opensOnTheAnchorAndReportsTheChosenItem() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout content = activity.findViewById(android.R.id.content);
        View anchor = new View(activity);
        content.addView(anchor, new FrameLayout.LayoutParams(100, 100));
        shadowOf(Looper.getMainLooper()).idle();

        OverlayHelpBubble.MenuItem close = new OverlayHelpBubble.MenuItem(
                OverlayHelpBubble.ItemType.LEVEL1, R.string.log_close, R.drawable.ic_dialog_info);
        OverlayHelpBubble.MenuItem other = new OverlayHelpBubble.MenuItem(
                OverlayHelpBubble.ItemType.LEVEL1, R.string.dont_ask_again, R.drawable.ic_dialog_info);
        List<OverlayHelpBubble.MenuItem> chosen = new ArrayList<>();
        // Only onItemChosen records anything, and onItemsUpdated is ignored because the test
        // asserts nothing about updates.
        new OverlayHelpBubble(Arrays.asList(close, other), new OverlayHelpBubble.Callback() {
            @Override
            public void onItemsUpdated(Collection menuItems) {
            }

            @Override
            public void onItemChosen(OverlayHelpBubble.MenuItem item) {
                chosen.add(item);
            }
        }).show(anchor, AnchorPosition.AUTO);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        ArrayList<View> rows = new ArrayList<>();
        // findViewsWithText matches the label's text view, so the click goes to its parent, the
        // row; exactly one match shows the label appears once.
        content.findViewsWithText(rows, activity.getString(R.string.log_close), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, rows.size());
        ((View) rows.get(0).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(1, chosen.size());
        assertSame(close, chosen.get(0));
        // After the choice the content frame holds only the anchor again and no
        // R.id.help_item_text view remains, so the bubble removed itself.
        assertEquals(1, content.getChildCount());
        assertNull(content.findViewById(R.id.help_item_text));
    }
}
