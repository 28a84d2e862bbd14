package billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.util.Strings;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the BillingContext of each purchase from the start of its payment until the server has
 * processed it, saved in the preferences so that a purchase completed after a restart still finds
 * its context. A context is kept under a key (the purchase key, or the store's request id) and,
 * once the store's result names it, also under that purchase token. A context the store never
 * completed is dropped when it expires; a completed one stays until the server reports its token.
 */
public final class PurchaseStore {

    private static final String TAG = "PurchaseStore";

    private static PurchaseStore instance;

    private final SharedPreferences prefs;
    /**
     * Insertion order is kept, so a token search and the saved list both follow the order of
     * arrival.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private String activeKey;

    private static final class Entry {
        final BillingContext context;
        /**
         * Null until the store's result names the purchase.
         */
        String token;

        Entry(BillingContext context, String token) {
            this.context = context;
            this.token = token;
        }
    }

    private PurchaseStore(Context context) {
        prefs = context.getSharedPreferences("PurchaseStorePreferences", Context.MODE_PRIVATE);
        load();
    }

    /**
     * Synchronized, so one instance per process, built on the application context.
     */
    public static synchronized PurchaseStore getInstance(Context context) {
        if (instance == null) {
            instance = new PurchaseStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * @return The context of the payment under way, or null when there is none.
     */
    synchronized BillingContext getActiveContext() {
        // Expired payments are dropped first, so an expired active payment is never returned.
        dropExpired();
        Entry entry = activeKey == null ? null : entries.get(activeKey);
        return entry == null ? null : entry.context;
    }

    /**
     * Keeps the context of a payment that has just started under key and makes it the active one.
     */
    synchronized void setActiveContext(BillingContext context, String key) {
        // A new payment under an existing key replaces the old entry, token included.
        entries.put(key, new Entry(context, null));
        activeKey = key;
        save();
    }

    /**
     * Keeps the context of a purchase completed without a store, under its purchase token.
     */
    synchronized void store(BillingContext context, String token) {
        entries.put(token, new Entry(context, token));
        save();
    }

    /**
     * Finds a context by the purchase token, else by key; a context found by key is bound to the
     * token, so the store's later reports of the same purchase find it too. Either argument may be
     * null.
     *
     * @return The matching context, or null.
     */
    synchronized BillingContext findContext(String key, String token) {
        dropExpired();
        if (Strings.isNotEmpty(token)) {
            // The first entry in insertion order holding this token wins.
            for (Entry entry : entries.values()) {
                if (token.equals(entry.token)) {
                    return entry.context;
                }
            }
        }
        Entry entry = key == null ? null : entries.get(key);
        if (entry == null) {
            return null;
        }
        // A token is bound only to an entry that has none; an entry already bound keeps its first
        // token.
        if (Strings.isNotEmpty(token) && entry.token == null) {
            entry.token = token;
            // The payment is over once the store names its token.
            if (key.equals(activeKey)) {
                activeKey = null;
            }
            save();
        }
        return entry.context;
    }

    /**
     * Drops the context of a payment that failed. A null context is ignored.
     */
    synchronized void releaseContext(BillingContext context) {
        if (context == null) {
            return;
        }
        for (Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Entry> item = it.next();
            // Every entry holding an equal context is removed, whatever key it is kept under.
            if (item.getValue().context.equals(context)) {
                if (item.getKey().equals(activeKey)) {
                    activeKey = null;
                }
                it.remove();
            }
        }
        save();
    }

    /**
     * Drops the contexts of the purchases whose tokens the server has processed.
     */
    synchronized void processTokens(List<String> tokens) {
        // Entries with no token yet are kept whatever the list holds.
        entries.values().removeIf(entry -> entry.token != null && tokens.contains(entry.token));
        save();
    }

    /**
     * @return The coins spent on completed purchases that the server has not processed yet.
     */
    public synchronized int getSpentCoins() {
        int coins = 0;
        for (Entry entry : entries.values()) {
            if (entry.token != null) {
                // Only completed purchases count; a payment still under way adds nothing.
                coins += entry.context.coinsSpent;
            }
        }
        return coins;
    }

    private void dropExpired() {
        final Date now = new Date();
        // Only entries without a token expire; completed ones wait for processTokens.
        boolean changed = entries.values().removeIf(entry -> entry.token == null && entry.context.isExpired(now));
        // An active key whose entry has been dropped is cleared with it.
        if (activeKey != null && !entries.containsKey(activeKey)) {
            activeKey = null;
        }
        if (changed) {
            save();
        }
    }

    private void load() {
        try {
            JSONArray list = new JSONArray(prefs.getString("contexts", "[]"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject data = list.getJSONObject(i);
                String token = data.optString("token");
                // optString gives an empty string for a missing token; it is turned back into
                // null, as save writes no token for null.
                entries.put(data.getString("id"), new Entry(new BillingContext(data), token.isEmpty() ? null : token));
            }
            // Read only after every entry has loaded; on a parse error the active key stays null
            // and any entries loaded so far are cleared.
            activeKey = prefs.getString("active", null);
        } catch (JSONException ex) {
            Log.e(TAG, "load: invalid stored contexts - " + ex.getMessage());
            entries.clear();
        }
    }

    private void save() {
        try {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Entry> item : entries.entrySet()) {
                JSONObject data = item.getValue().context.toJson(item.getKey());
                if (item.getValue().token != null) {
                    data.put("token", item.getValue().token);
                }
                list.put(data);
            }
            // A null active key removes the stored value; apply writes asynchronously.
            prefs.edit().putString("contexts", list.toString()).putString("active", activeKey).apply();
        } catch (JSONException ex) {
            Log.e(TAG, "save: " + ex.getMessage());
        }
    }
}
