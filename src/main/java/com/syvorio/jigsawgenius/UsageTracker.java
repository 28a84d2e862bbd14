/*
 * Keeps one process-wide record of app usage and purchases: first and last timestamps, a purchase
 * count, and short newest-first histories. All of it is stored as one JSON string in a private
 * SharedPreferences file. getInstance creates the instance lazily, and load fills the fields from
 * the stored JSON, keeping the initial values for missing keys. Recording methods change fields
 * under the class lock and call save, which rewrites the whole JSON, while the query methods read
 * under the same lock. The enabled flag lives only in memory and is never saved.
 */
package com.syvorio.jigsawgenius;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.util.DateTimeUtils;
import app.util.Strings;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UsageTracker {
    /**
     * volatile lets threads that read the field outside the lock in getInstance see a fully built
     * instance.
     */
    private static volatile UsageTracker instance;

    private final SharedPreferences prefs;

    private boolean enabled = false;

    /**
     * Until a stored value is loaded, firstUsed is the construction time and lastUsed the minimum
     * date, so any real timestamp replaces them.
     */
    private final Date firstUsed = new Date(); // Get the actual current time
    private final Date lastUsed = DateTimeUtils.minDate(); // Set to min date

    /**
     * firstPurchase starts at the maximum date so the first real purchase is smaller and wins the
     * comparison in recordPurchase.
     */
    private final Date firstPurchase = DateTimeUtils.maxDate(); // Set to max date
    private final Date lastPurchase = DateTimeUtils.minDate(); // Set to min date

    private int purchaseCount = 0;

    /**
     * Index 0 always holds the newest entry and each count marks how many leading slots are valid.
     * At most 10 usage and 20 purchase entries are kept, and older ones drop off the end.
     */
    private final long[] usageHistory = new long[10];
    private int usageHistoryCount = 0;
    private final long[] purchaseHistory = new long[20];
    private int purchaseHistoryCount = 0;

    private UsageTracker(Context context) {
        // The context is used only to open preferences and is not kept.
        prefs = context.getSharedPreferences("UsageData", Context.MODE_PRIVATE);
        load();
    }

    /**
     * Once the instance exists, later calls ignore their context argument.
     */
    public static UsageTracker getInstance(Context context) {
        if (instance == null) {
            synchronized (UsageTracker.class) {
                if (instance == null) {
                    instance = new UsageTracker(context);
                }
            }
        }

        return instance;
    }

    /**
     * Only the valid prefix of each history array is written. apply stores the string in the
     * background, and on a JSONException nothing is written.
     */
    private void save() {
        JSONObject json = new JSONObject();
        try {
            json.put("firstUsed", firstUsed.getTime());
            json.put("lastUsed", lastUsed.getTime());

            JSONArray usageHistoryObj = new JSONArray();
            for (int i = 0; i < usageHistoryCount; i++) {
                usageHistoryObj.put(usageHistory[i]);
            }
            json.put("usageHistory", usageHistoryObj);

            json.put("firstPurchase", firstPurchase.getTime());
            json.put("lastPurchase", lastPurchase.getTime());

            json.put("purchaseCount", purchaseCount);

            JSONArray purchaseHistoryObj = new JSONArray();
            for (int i = 0; i < purchaseHistoryCount; i++) {
                purchaseHistoryObj.put(purchaseHistory[i]);
            }
            json.put("purchaseHistory", purchaseHistoryObj);

            prefs.edit()
                    .putString("pUsageData", json.toString())
                    .apply();
        } catch (JSONException e) {
            // Ignore
        }
    }

    /**
     * Runs only from the constructor, before getInstance hands the instance to any caller.
     */
    private void load() {
        String json = prefs.getString(
                "pUsageData",
                "{}");

        try {
            json = Strings.nullToDefault(json, "{}");

            JSONObject usageDataObj = new JSONObject(json);

            // Passing the field's current time as the default means a missing key keeps the
            // initial value.
            this.firstUsed.setTime(usageDataObj.optLong("firstUsed", this.firstUsed.getTime()));
            this.lastUsed.setTime(usageDataObj.optLong("lastUsed", this.lastUsed.getTime()));

            // Usage
            JSONArray usageHistoryObj = usageDataObj.optJSONArray("usageHistory");
            if (usageHistoryObj != null) {
                // Longer arrays are cut to the buffer size, keeping their first entries, which
                // save writes as the newest.
                usageHistoryCount = Math.min(
                        usageHistoryObj.length(),
                        this.usageHistory.length);

                for (int i = 0; i < usageHistoryCount; i++) {
                    this.usageHistory[i] = usageHistoryObj.optLong(i);
                }
            }

            // Purchases
            this.firstPurchase.setTime(usageDataObj.optLong("firstPurchase", this.firstPurchase.getTime()));
            this.lastPurchase.setTime(usageDataObj.optLong("lastPurchase", this.lastPurchase.getTime()));

            this.purchaseCount = usageDataObj.optInt("purchaseCount", 0);

            JSONArray purchaseHistoryObj = usageDataObj.optJSONArray("purchaseHistory");
            if (purchaseHistoryObj != null) {
                purchaseHistoryCount = Math.min(
                        purchaseHistoryObj.length(),
                        this.purchaseHistory.length);

                for (int i = 0; i < purchaseHistoryCount; i++) {
                    this.purchaseHistory[i] = purchaseHistoryObj.optLong(i);
                }
            }
        } catch (JSONException e) {
            Log.w("UsageData", "Invalid Usage Data Json object - " + e.getLocalizedMessage());
        }
    }

    /**
     * Callers already hold the class lock; this method changes memory only, and the caller saves.
     */
    private void updateFirstUsed(long timestamp) {
        if (DateTimeUtils.isInValidRange(timestamp)) {
            // Only update first used, if less than stored value
            if (timestamp < firstUsed.getTime()) {
                firstUsed.setTime(timestamp);
            }
        }
    }
    int getPurchaseCount() {
        synchronized (UsageTracker.class) {
            return this.purchaseCount;
        }
    }

    int getDaysSinceFirstPurchase() {
        synchronized (UsageTracker.class) {
            return DateTimeUtils.daysSinceDate(firstPurchase);
        }
    }

    int getDaysSinceFirstUsed() {
        synchronized(UsageTracker.class) {
            return DateTimeUtils.daysSinceDate(firstUsed);
        }
    }

    int getDaysSinceLastPurchase() {
        synchronized (UsageTracker.class) {
            return DateTimeUtils.daysSinceDate(lastPurchase);
        }
    }

    int getDaysSinceLastUsed() {
        synchronized(UsageTracker.class) {
            return DateTimeUtils.daysSinceDate(lastUsed);
        }
    }

    /**
     * Counts history entries at or after now minus daysToMillis(days). Only the stored history of
     * up to 20 entries is checked, so the result can be less than purchaseCount.
     */
    int getPurchasesWithin(int days) {
        synchronized (UsageTracker.class) {
            long maxTimestamp = (System.currentTimeMillis() - DateTimeUtils.daysToMillis(days));

            int count = 0;

            for (int i = 0; i < purchaseHistoryCount; i++) {
                if (purchaseHistory[i] >= maxTimestamp) {
                    count++;
                }
            }

            return count;
        }
    }

    int getUsagesWithin(int days) {
        synchronized(UsageTracker.class) {
            long maxTimestamp = (System.currentTimeMillis() - DateTimeUtils.daysToMillis(days));

            int count = 0;

            for (int i = 0; i < usageHistoryCount; i++) {
                if (usageHistory[i] >= maxTimestamp) {
                    count++;
                }
            }

            return count;
        }
    }

    boolean isEnabled() {
        synchronized (UsageTracker.class) {
            return enabled;
        }
    }

    /**
     * Unlike updateFirstUsed, this does no range check, and it saves only when the value actually
     * moves earlier.
     */
    void recordFirstUsed(long timestamp) {
        synchronized(UsageTracker.class) {
            // Only update first used, if less than stored value
            if (timestamp < firstUsed.getTime()) {
                firstUsed.setTime(timestamp);
                save();
            }
        }
    }

    /**
     * The range check depends only on the argument, so it runs before taking the lock, and
     * out-of-range timestamps are dropped silently.
     */
    public void recordPurchase(long timestamp) {
        if (!DateTimeUtils.isInValidRange(timestamp)) {
            return;
        }

        synchronized (UsageTracker.class) {
            // Update firstUsed (if necessary)
            updateFirstUsed(timestamp);

            // Update first purchase
            if (timestamp < firstPurchase.getTime()) {
                firstPurchase.setTime(timestamp);
            }

            // Update last purchase
            if (timestamp > lastPurchase.getTime()) {
                lastPurchase.setTime(timestamp);
            }

            // Increment purchaseCount
            ++purchaseCount;

            // Add in new timestamp to first index of purchaseHistory
            purchaseHistoryCount = Math.min(purchaseHistoryCount + 1, purchaseHistory.length);
            // Worked example: with [c,b,a] the count becomes 4, slots shift down, and the new
            // timestamp gives [new,c,b,a]. When the array is full at 20, the entry in the last
            // slot is overwritten.
            for (int i = purchaseHistoryCount - 1; i > 0; --i) {
                purchaseHistory[i] = purchaseHistory[i-1];
            }
            purchaseHistory[0] = timestamp;

            save();
        }
    }

    /**
     * Any failed check rejects the whole list silently, including a negative count or one larger
     * than the array.
     */
    public void restorePurchases(long[] timestamps, int count) {
        if (count < 0 || count > timestamps.length) {
            return;
        }

        // Check that none of the timestamps are in an invalid range
        long lastTs = 1388534400000L; // 2014-01-01 0:00 GMT
        long maxTs = 4102358400000L;// 2099-12-31 0:00 GMT
        // lastTs carries the previous timestamp forward, so the list must be non-decreasing as
        // well as inside the bounds; one value smaller than its predecessor rejects everything.
        for (int i = 0; i < count; ++i) {
            long ts = timestamps[i];
            if (ts < lastTs || ts > maxTs) {
                return;
            }
            lastTs = ts;
        }

        synchronized (UsageTracker.class) {
            // Replace purchaseCount with the imported count
            purchaseCount = count;

            // Update firstUsed (if necessary)
            updateFirstUsed(timestamps[0]);

            // Update first purchase
            if (timestamps[0] < firstPurchase.getTime()) {
                firstPurchase.setTime(timestamps[0]);
            }

            // Update last purchase
            if (timestamps[count-1] > lastPurchase.getTime()) {
                lastPurchase.setTime(timestamps[count-1]);
            }

            // Append timestamps in (most recent to first) order
            int startAt = Math.max(0, count - purchaseHistory.length);
            purchaseHistoryCount = 0;

            for (int i = count - 1; i >= startAt; --i) {
                purchaseHistory[purchaseHistoryCount++] = timestamps[i];
            }

            save();
        }
    }

    /**
     * Keeps at most one history entry per day, holding the latest time seen that day. lastUsed is
     * set to this timestamp even when it is earlier than the stored value.
     */
    void recordUsage(long timestamp) {
        if (!DateTimeUtils.isInValidRange(timestamp)) {
            return;
        }

        synchronized (UsageTracker.class) {
            // Update firstUsed (if necessary)
            updateFirstUsed(timestamp);

            // Update lastUsed
            lastUsed.setTime(timestamp);

            // Check if isSameDay
            boolean isSameDay = (usageHistoryCount > 0 &&
                    DateTimeUtils.isSameDay(usageHistory[0], timestamp));

            // Only add a new entry when not on the same day as the latest one
            if (!isSameDay) {
                // Add new timestamp to first index of usageHistory (push)
                usageHistoryCount = Math.min(usageHistoryCount + 1, usageHistory.length);
                for (int i = usageHistoryCount - 1; i > 0; --i) {
                    usageHistory[i] = usageHistory[i-1];
                }
            }

            // This runs in both cases: after a push it fills the new slot 0, and on the same day
            // it replaces that day's entry.
            usageHistory[0] = timestamp;

            save();
        }
    }

    /**
     * Not written by save, so the flag resets to false in each new process.
     */
    void setEnabled(boolean enabled) {
        synchronized (UsageTracker.class) {
            this.enabled = enabled;
        }
    }
}
