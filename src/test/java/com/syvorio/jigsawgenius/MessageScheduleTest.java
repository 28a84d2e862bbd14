package com.syvorio.jigsawgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.FileUtils;

/**
 * A message's frequency and context as the catalogue gives them (its template) and as the
 * stored display state ("lastShown|count" in MotdNewPrefs) carries them from one start to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageScheduleTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;
    /**
     * Context codes as shouldDisplay takes them; this test uses 1 at a start and 4 on a resume.
     */
    private static final int ON_STARTUP = 1;
    private static final int ON_RESUME = 4;

    @Test
    public void storedStateKeepsTheLastIntervalAndTheCountAndEachMessageItsContexts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject json;
        try (InputStream in = app.getAssets().open("catalogue.json")) {
            json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Replaces the catalogue's "motd" section so only these three messages exist, all sharing
        // the template's frequency [1, 3] days and displayCount 4.
        json.put("motd", new JSONObject("{'template': {'type': 'msg', 'enabled': true, 'frequency': [1, 3], 'displayCount': 4},"
                + " 'messages': [{'id': 'tips', 'message': 'Tips'}, {'id': 'night', 'message': 'Night', 'context': 'onStartup'},"
                + " {'id': 'odd', 'message': 'Odd', 'context': 'onPause'}]}"));
        // The edited catalogue goes into the Json directory, where the reload below picks it up.
        try (FileWriter out = new FileWriter(new File(FileUtils.getDirectory(app, "Json"), "catalogue.json"))) {
            out.write(json.toString());
        }
        Catalogue.reload(app);
        Map<String, MessageOfTheDay> messages = new HashMap<>();
        // Indexed by id so each message can be checked by name.
        for (MessageOfTheDay m : Catalogue.instance.getMessages()) messages.put(m.getId(), m);

        // shown 3 times of 4, the last 10 days ago: the last interval (3 days) holds again
        long shown = System.currentTimeMillis() - 10 * DAY;
        SharedPreferences state = app.getSharedPreferences("MotdNewPrefs", 0);
        // commit() writes synchronously, so loadState reads "lastShown|3" at once.
        state.edit().putString("tips", shown + "|3").commit();
        Catalogue.instance.loadState(state);
        MessageOfTheDay tips = messages.get("tips");
        // One millisecond short of the 3-day interval is too early; the exact boundary is already
        // due.
        assertFalse(tips.shouldDisplay(shown + 3 * DAY - 1, ON_RESUME));
        assertTrue(tips.shouldDisplay(shown + 3 * DAY, ON_RESUME));
        // no context: on resume only; "onStartup": on start only; an unknown one: never
        assertFalse(tips.shouldDisplay(shown + 3 * DAY, ON_STARTUP));
        assertTrue(messages.get("night").shouldDisplay(shown, ON_STARTUP));
        assertFalse(messages.get("night").shouldDisplay(shown, ON_RESUME));
        assertFalse(messages.get("odd").shouldDisplay(shown, ON_STARTUP));
        assertFalse(messages.get("odd").shouldDisplay(shown, ON_RESUME));

        // the 4th display is its last, also after the state is stored and read back
        tips.markDisplayed(shown + 3 * DAY, app);
        Catalogue.instance.saveState(state);
        // The stored form is "lastShown|count": the time of this display and a count of 4.
        assertEquals((shown + 3 * DAY) + "|4", state.getString("tips", ""));
        Catalogue.instance.loadState(state);
        // Count 4 has reached displayCount 4, so even 100 days on it stays hidden after the
        // reload.
        assertFalse(tips.shouldDisplay(shown + 100 * DAY, ON_RESUME));
    }
}
