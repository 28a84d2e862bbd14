/*
 * Checks IntRange.parse: surrounding spaces are dropped, one number sets low and high alike, and a
 * missing side opens the range to Integer.MIN_VALUE or MAX_VALUE. A reversed or unreadable text
 * gives an invalid range.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntRangeTest {
    @Test
    public void parseReadsSingleValuesAndOpenOrClosedRanges() {
        IntRange r = IntRange.parse(" 3 - 7 ");
        assertTrue(r.contains(3) && r.contains(7));
        assertFalse(r.contains(8));
        assertEquals(5, IntRange.parse("5").low);
        assertEquals(5, IntRange.parse("5").high);
        // A leading dash opens the low end, so "-7" means up to 7, not minus seven.
        assertEquals(Integer.MIN_VALUE, IntRange.parse("-7").low);
        assertEquals(Integer.MAX_VALUE, IntRange.parse("3-").high);
        assertTrue(IntRange.parse("").isValid());
    }

    @Test
    public void parseMarksReversedOrUnreadableRangesInvalidAndOpen() {
        IntRange reversed = IntRange.parse("7-3");
        assertFalse(reversed.isValid());
        // An invalid range still contains any value, as an open one does.
        assertTrue(reversed.contains(100));
        assertFalse(IntRange.parse("a-b").isValid());
    }
}
