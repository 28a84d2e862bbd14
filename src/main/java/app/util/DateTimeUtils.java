/*
 * Static helpers for time arithmetic on epoch milliseconds and Dates: unit conversions, elapsed
 * time against System.currentTimeMillis, calendar-day counting and comparison, Calendar-based
 * shifting, lenient parsing and fixed boundary dates. hoursSince, minutesSince and secondsSince
 * derive from millisSince, while daysSince counts calendar dates through daysBetween.
 */
package app.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class DateTimeUtils {
    /**
     * Shared by isSameDay and isSameDayDate. Two instants format equally when they fall on the
     * same day, month and two-digit year in the default zone.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy", Locale.getDefault());

    static {
        dateFormat.setTimeZone(TimeZone.getDefault());
    }

    public static long floatMinutesToMillis(float minutes) {
        // Multiplies in float and truncates toward zero: 1.5 gives 90000, while 0.00001 gives 0.6,
        // which casts to 0.
        return (long) (minutes * 60000.0f);
    }

    public static float hoursSince(Long from) {
        // Float division of the elapsed milliseconds: 5,400,000 ms gives 1.5. A null argument
        // throws NullPointerException when millisSince unboxes it.
        return ((float) millisSince(from)) / 3600000.0f;
    }

    public static float minutesSince(Long from) {
        return ((float) millisSince(from)) / 60000.0f;
    }

    public static float secondsSince(Long from) {
        return ((float) millisSince(from)) / 1000.0f;
    }

    /**
     * Counts calendar-date changes in the default zone, not 24-hour spans, and returns 0 when to
     * is not after from. Calendar field 1 is YEAR and 6 is DAY_OF_YEAR.
     */
    public static int daysBetween(long from, long to) {
        if (to <= from) {
            return 0;
        }
        Calendar calendar = Calendar.getInstance(Locale.US);
        calendar.setTimeInMillis(to);
        int toYear = calendar.get(1);
        int toDayOfYear = calendar.get(6);
        calendar.setTimeInMillis(from);
        int fromDayOfYear = calendar.get(6);
        // Across a year boundary the difference starts negative and the loop adds each year's
        // length. From 30 Dec 2023 (day 364) to 2 Jan 2024 (day 2): 2 - 364 = -362, plus 365 for
        // 2023, gives 3.
        int days = toDayOfYear - fromDayOfYear;
        while (calendar.get(1) < toYear) {
            // The length is read before the year advances, so every year from the start year up to
            // the year before toYear is counted once, as 366 in leap years.
            days += calendar.getActualMaximum(6);
            calendar.add(1, 1);
        }
        return days;
    }

    public static boolean isSameDay(long millis1, long millis2) {
        Date date = new Date(millis1);
        Date date2 = new Date(millis2);
        SimpleDateFormat simpleDateFormat = dateFormat;
        return simpleDateFormat.format(date).equals(simpleDateFormat.format(date2));
    }

    public static float minutesSinceDate(Date date) {
        return minutesSince(Long.valueOf(date.getTime()));
    }

    public static boolean isSameDayDate(Date date1, Date date2) {
        SimpleDateFormat simpleDateFormat = dateFormat;
        return simpleDateFormat.format(date1).equals(simpleDateFormat.format(date2));
    }

    public static Date addDays(Calendar calendar, Date date, int i) {
        calendar.setTime(date);
        // Field 6 is DAY_OF_YEAR, and add rolls into later months and years as needed. The
        // caller's calendar is left set to the result.
        calendar.add(6, i);
        return calendar.getTime();
    }

    public static Date addMonths(Calendar calendar, Date date, int i) {
        calendar.setTime(date);
        // Field 2 is MONTH. Calendar clamps the day when the target month is shorter, so 31
        // January plus one month gives the last day of February.
        calendar.add(2, i);
        return calendar.getTime();
    }

    public static Date parseDate(SimpleDateFormat format, String date) {
        return parseDateOrDefault(format, date, null);
    }

    public static long daysToMillis(int days) {
        // The long literal widens the int before the multiplication, so 30 days gives
        // 2,592,000,000 without int overflow.
        return days * 86400000L;
    }

    public static long hoursToMillis(int hours) {
        return hours * 3600000L;
    }

    public static long millisSince(Long from) {
        return System.currentTimeMillis() - from.longValue();
    }

    public static int daysSinceDate(Date date) {
        return daysSince(Long.valueOf(date.getTime()));
    }

    public static String formatDuration(long millis) {
        // Whole days are dropped first, so 90,061,000 ms (1 day, 1 h, 1 min, 1 s) formats as
        // 01:01:01, and hours stay below 24.
        long totalSeconds = (millis % 86400000) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", Long.valueOf(hours), Long.valueOf(minutes), Long.valueOf(seconds));
    }

    public static Date maxDate() {
        return new Date(Long.MAX_VALUE);
    }

    public static Date minDate() {
        return new Date(0L);
    }

    public static Date year2014Date() {
        return new Date(1388534400000L);
    }

    public static Date year2100Date() {
        return new Date(4102358400000L);
    }

    public static boolean isInValidRange(long test) {
        return test >= 1388534400000L && test <= 4102358400000L;
    }

    public static Date parseDateOrDefault(SimpleDateFormat format, String date, Date defaultValue) {
        if (date != null && !date.isEmpty()) {
            try {
                Date parse = format.parse(date);
                // A null parse result also falls back to defaultValue, and parse exceptions are
                // logged and fall back the same way.
                return parse != null ? parse : defaultValue;
            } catch (Exception e) {
                Log.e("DateTimeUtils", "convertDate: " + e.getMessage());
            }
        }
        return defaultValue;
    }

    public static long floatSecondsToMillis(float seconds) {
        return (long) (seconds * 1000.0f);
    }

    public static long minutesToMillis(int minutes) {
        return minutes * 60000L;
    }

    /**
     * Counts calendar dates crossed: 23:00 yesterday gives 1 after only a few hours, and a future
     * instant gives 0.
     */
    public static int daysSince(Long from) {
        return daysBetween(from.longValue(), System.currentTimeMillis());
    }

    public static Date addWeeks(Calendar calendar, Date date, int i) {
        return addDays(calendar, date, i * 7);
    }

    public static long secondsToMillis(int seconds) {
        return seconds * 1000L;
    }
}
