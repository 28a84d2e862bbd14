package com.syvorio.jigsawgenius;

import android.content.Context;

import app.util.JsonCache;
import app.util.JsonUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton holding the merged rules from {@code rules.json}.
 *
 * <p>On load, the section named after the install market is merged into its parent object at
 * every level, all store-name keys are then removed, and an optional override section is
 * merged the same way.</p>
 */
public final class RulesCache {

    private static volatile RulesCache instance;

    private final Context appContext;
    private final String cacheKey;
    private JSONObject cachedRules = null;

    private RulesCache(Context context) {
        // The application context is held so the singleton does not keep an activity alive.
        appContext = context.getApplicationContext();
        cacheKey = PreferenceDefaults.getInstallMarket(appContext);
    }

    /**
     * Lazily creates and returns the rule-cache singleton (double-checked locking).
     */
    public static RulesCache getInstance(Context context) {
        if (instance == null) {
            synchronized (RulesCache.class) {
                // Second check under the lock stops two threads that both saw null from creating
                // two instances; the volatile field makes the published instance visible.
                if (instance == null) {
                    instance = new RulesCache(context);
                }
            }
        }
        return instance;
    }

    /**
     * Convenience accessor that fetches the cached rules and walks {@code keys} in one call.
     */
    public static JSONObject get(Context context, String overrideKey, String... keys) {
        return getInstance(context).query(overrideKey, keys);
    }

    /** Recursively merges {@code overrideKey} section overrides into every nested object. */
    private void mergeSection(JSONObject root, String overrideKey) {
        JSONObject section = root.optJSONObject(overrideKey);
        if (section != null) {
            JsonUtils.merge(root, section, true);
        }

        // Recursion reaches only JSONObject values; objects inside JSONArrays are not merged.
        Iterator<String> children = root.keys();
        while (children.hasNext()) {
            Object val = root.opt(children.next());
            if (val instanceof JSONObject nested) {
                mergeSection(nested, overrideKey);
            }
        }
    }

    /**
     * Loads {@code rules.json} (an empty object when missing), merges the install-market
     * section, and keeps the result.
     */
    private void loadRules(String overrideKey) {
        JSONObject root = JsonCache.getInstance().getJson(appContext, "Json", "rules.json");

        if (root == null) {
            root = new JSONObject();
        }

        // Only build the merged tree when a different object was loaded
        if (root != cachedRules) {

            // The install-market section is merged before store keys are cleared; reversing these
            // would delete that section before it could be applied.
            mergeSection(root, cacheKey);

            // Store-name sections of every store are dropped here, so an override key equal to a
            // store name finds nothing to merge afterwards.
            clearRuleKeys(root);

            // The shared tree keeps only the install-market result; query merges each caller's
            // override into a copy of it.
            cachedRules = root;
        }
    }

    /** Removes every store-name key from the object and all nested JSONObjects. */
    private void clearRuleKeys(JSONObject obj) {
        for (Platform store : Platform.values()) {
            try {
                // Putting null removes the key in org.json, so absent store keys are a no-op.
                obj.put(store.getStoreName(), null);
            } catch (JSONException ignored) {
            }
        }

        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            Object val = obj.opt(keys.next());
            if (val instanceof JSONObject nested) {
                clearRuleKeys(nested);
            }
        }
    }

    /** Loads rules, applies override, and resolves nested keys into the merged rule object. */
    JSONObject query(String overrideKey, String... keys) {
        loadRules(overrideKey);
        // Reads cachedRules after loadRules; it is never null here because a missing file becomes
        // an empty object.
        JSONObject rules = cachedRules;
        // A null override key skips the second merge, leaving only the install-market result.
        if (overrideKey != null) {
            rules = JsonUtils.merge(new JSONObject(), cachedRules, true);
            mergeSection(rules, overrideKey);
        }
        return JsonUtils.optNested(rules, keys);
    }
}
