/*
 * Checks DateTimeUtils' calendar-day arithmetic on local times: daysBetween counts the midnights
 * crossed rather than 24-hour spans, and isSameDay splits exactly at midnight.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilsTest {
    /**
     * The month is zero-based as in Calendar, hence the Calendar constants; the time is taken in
     * the default zone.
     */
    private static long at(int year, int month, int day, int hour, int minute) {
        return new GregorianCalendar(year, month, day, hour, minute).getTimeInMillis();
    }

    @Test
    public void daysBetweenCountsCalendarDayBoundariesAcrossYears() {
        // Only two minutes apart, but New Year's midnight lies between them, so the count is 1.
        assertEquals(1, DateTimeUtils.daysBetween(at(2023, Calendar.DECEMBER, 31, 23, 59),
                at(2024, Calendar.JANUARY, 1, 0, 1)));
        assertEquals(0, DateTimeUtils.daysBetween(at(2024, Calendar.MARCH, 1, 0, 1),
                at(2024, Calendar.MARCH, 1, 23, 59)));
        // 2024 is a leap year, so noon to noon across it is 366 days.
        assertEquals(366, DateTimeUtils.daysBetween(at(2024, Calendar.JANUARY, 1, 12, 0),
                at(2025, Calendar.JANUARY, 1, 12, 0)));
        // A first argument later than the second gives 0, not a negative count.
        assertEquals(0, DateTimeUtils.daysBetween(at(2024, Calendar.MARCH, 2, 0, 0),
                at(2024, Calendar.MARCH, 1, 0, 0)));
    }

    @Test
    public void isSameDaySplitsAtMidnight() {
        assertTrue(DateTimeUtils.isSameDay(at(2024, Calendar.MAY, 5, 0, 0), at(2024, Calendar.MAY, 5, 23, 59)));
        assertFalse(DateTimeUtils.isSameDay(at(2024, Calendar.MAY, 5, 23, 59), at(2024, Calendar.MAY, 6, 0, 0)));
    }
}
