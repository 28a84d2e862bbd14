/*
 * Checks MessageOfTheDay built straight from JSON. shouldDisplay depends on the time since the
 * last display and the calling context, markDisplayed advances the schedule, and matches filters
 * by app name, country and expiry. message starts every case from a base with frequency [2, 5] and
 * displayCount 3, and merges in the keys each test adds.
 */
package com.syvorio.jigsawgenius;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** When a message of the day is shown, as the catalogue builds it from its JSON. */
@RunWith(RobolectricTestRunner.class)
public class MessageOfTheDayTest {
    private static final long DAY = 86400000L;
    /**
     * Context codes as passed to shouldDisplay.
     */
    private static final int ON_STARTUP = 1;
    private static final int ON_RESUME = 4;
    /**
     * Captured when the test instance is created, then restored after each test, because one test
     * changes the default locale.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private static MessageOfTheDay message(String extra) throws Exception {
        JSONObject json = new JSONObject("{'id': 'm1', 'type': 'msg', 'enabled': true,"
                + " 'message': 'Hello', 'frequency': [2, 5], 'displayCount': 3}");
        JSONObject more = new JSONObject(extra);
        for (Iterator<String> keys = more.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Added keys overwrite the base ones.
            json.put(key, more.get(key));
        }
        return new MessageOfTheDay(json);
    }

    @Test
    public void messageReturnsAfterEachIntervalUntilItsDisplayCount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MessageOfTheDay msg = message("{}");
        long now = System.currentTimeMillis();

        assertTrue(msg.shouldDisplay(now, ON_RESUME));
        msg.markDisplayed(now, app);
        // Trace: first shown at now, the next gap is 2 days (at +2); the next gap is 5 days (+2 to
        // +7, so +6 is too early). After the third display the count of 3 is reached, and the
        // message is never shown again, even at +100.
        assertFalse(msg.shouldDisplay(now + DAY, ON_RESUME));
        assertTrue(msg.shouldDisplay(now + 2 * DAY, ON_RESUME));
        msg.markDisplayed(now + 2 * DAY, app);
        assertFalse(msg.shouldDisplay(now + 6 * DAY, ON_RESUME));
        assertTrue(msg.shouldDisplay(now + 7 * DAY, ON_RESUME));
        msg.markDisplayed(now + 7 * DAY, app);
        assertFalse(msg.shouldDisplay(now + 100 * DAY, ON_RESUME));
    }

    @Test
    public void messageIsShownOnlyInItsContext() throws Exception {
        MessageOfTheDay msg = message("{'context': 'onStart'}");
        long now = System.currentTimeMillis();

        assertTrue(msg.shouldDisplay(now, ON_STARTUP));
        // "onStart" limits the message to the startup context.
        assertFalse(msg.shouldDisplay(now, ON_RESUME));
    }

    @Test
    public void messageMatchesOnlyItsAppAndCountriesUntilItExpires() throws Exception {
        Date now = new Date();
        // Makes GB the default country for the locale filters.
        Locale.setDefault(Locale.UK);

        // The list "GB, IE" with a space still matches GB, and forApp must equal the app name
        // exactly. "!GB" excludes GB, and a validTo of 01/01/20 has already passed.
        assertTrue(message("{'forApp': 'JigsawGenius', 'forLocale': 'GB, IE'}").matches(now, "JigsawGenius"));
        assertFalse(message("{'forApp': 'JigsawGeniusPro'}").matches(now, "JigsawGenius"));
        assertFalse(message("{'forLocale': '!GB'}").matches(now, "JigsawGenius"));
        assertFalse(message("{'validTo': '01/01/20'}").matches(now, "JigsawGenius"));
    }
}
