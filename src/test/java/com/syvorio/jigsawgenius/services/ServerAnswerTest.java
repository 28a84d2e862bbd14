/*
 * Stores an account id, coins and counts in fresh preferences, then builds a
 * UserDataManager.EventWorker from bare WorkerParameters and feeds its processResponse two
 * answers. The first answer has no accountId and leaves the stored values as they were. The second
 * names the stored account, so its coins and counts overwrite the preferences, except where a
 * field is -1.
 */
package com.syvorio.jigsawgenius.services;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.syvorio.jigsawgenius.PreferenceDefaults;

import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rule by which a server answer is merged into the preferences (BaseWorker.processResponse). */
@RunWith(RobolectricTestRunner.class)
public class ServerAnswerTest {
    @Test
    public void answerMergesIntoPreferences() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SyncRun.freshProcess(app);
        SharedPreferences prefs = PreferenceDefaults.getPreferences(app);
        prefs.edit().putString("pAcId", "100005").putInt("pConnectCount", 1).putInt("pCoinsEarned", 4)
                .putInt("pCoinsSpend", 0).putInt("pSavePoint", 3).putInt("pCountOfCompletedPuzzles", 2).commit();
        // The run attempt count is 0, and Runnable::run is the background executor, so anything
        // handed to it runs on the calling thread.
        UserDataManager.EventWorker worker = new UserDataManager.EventWorker(app, new WorkerParameters(UUID.randomUUID(),
                Data.EMPTY, Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null));

        // an answer without an account changes nothing
        worker.processResponse(new JSONObject("{\"coinsEarned\":50,\"coinsSpent\":50,\"savePoint\":9}"));
        assertEquals(4, prefs.getInt("pCoinsEarned", -1));
        assertEquals(3, prefs.getInt("pSavePoint", -1));

        // the account's coins and counts replace the stored ones; -1 means absent and keeps the stored value
        worker.processResponse(new JSONObject("{\"accountId\":\"100005\",\"connectCount\":1,\"coinsEarned\":9,"
                + "\"coinsSpent\":6,\"savePoint\":-1,\"countOfCompletedPuzzles\":5}"));
        assertEquals(9, prefs.getInt("pCoinsEarned", -1));
        assertEquals(6, prefs.getInt("pCoinsSpend", -1));
        // savePoint -1 leaves the stored 3. pCoinsSpend takes the answer's coinsSpent value 6, so
        // the answer's key and the preference's key are spelled differently.
        assertEquals(3, prefs.getInt("pSavePoint", -1));
        assertEquals(5, prefs.getInt("pCountOfCompletedPuzzles", -1));
        assertEquals("100005", prefs.getString("pAcId", ""));
    }
}
