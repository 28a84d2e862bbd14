package com.syvorio.jigsawgenius;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import app.util.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores an entitlement value per key in the "EntitlementPreferences" shared preferences.
 * Each value holds a state in its low byte (1, 2, 4 or 8) and a deferred flag (0x1000).
 */
public final class EntitlementManager {

    /**
     * Listener registered via {@link #addListener} to react to entitlement changes.
     */
    public interface EntitlementListener {
        void onChanged();
    }

    /**
     * Predicate over a stored (key, state) pair, used by {@link #findMatching}.
     */
    public interface EntitlementFilter {
        boolean matches(String key, int state);
    }

    /**
     * Per-(key, state) callback used by {@link #forEachKey}.
     */
    public interface EntitlementVisitor {
        void accept(Object acc, String key, int state);
    }

    /**
     * Per-(key, state) accumulator used by {@link #accumulateKeys}.
     */
    public interface EntitlementAccumulator {
        Object accumulate(Object acc, String key, int state);
    }

    /**
     * volatile so the unlocked null check in getInstance sees a fully built instance.
     */
    private static volatile EntitlementManager instance;

    private final SharedPreferences settings;
    private final SharedPreferences entitlementPrefs;
    private final Handler mainHandler;
    /**
     * Guarded by this. Listeners are called while the lock is held.
     */
    private final List listeners = new ArrayList<>();

    // keys registered via markIgnored; they are not removed by updateKeys
    private final Set pendingKeys = new HashSet<>();

    private EntitlementManager(final Context context) {
        this.settings = PreferenceDefaults.getPreferences(context);
        this.entitlementPrefs = context.getSharedPreferences("EntitlementPreferences", Context.MODE_PRIVATE);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    // ---------------------------------------------------------------------
    // State flags & querying
    // ---------------------------------------------------------------------

    /** Returns the singleton instance, creating it on first use. */
    public static EntitlementManager getInstance(final Context context) {
        if (instance == null) {
            synchronized (EntitlementManager.class) {
                if (instance == null) {
                    // The application context is kept so the singleton does not hold onto an
                    // Activity.
                    instance = new EntitlementManager(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    // --- key classification ---

    /** Returns true if the key is a tracked key other than the {@code no_ads} key itself. */
    public static boolean isAdKey(final String key) {
        return isTrackedKey(key) && !isNoAdsKey(key);
    }

    /** Returns true if the key is tracked in the preferences, excluding bookkeeping keys. */
    public static boolean isTrackedKey(final String key) {
        // "timestamp" holds a long and "amazonOffset" is bookkeeping. Excluding both keeps the
        // Integer casts over getAll() valid in the loops below.
        return isValidKey(key) && !"timestamp".equals(key) && !"amazonOffset".equals(key);
    }

    /** Returns true if the deferred flag (0x1000) is set in a stored value. */
    public static boolean hasDeferredFlag(final int value) {
        // 0x1000 is 4096, so this is true exactly when the deferred bit is set.
        return (value & 0x1000) == 4096;
    }

    /** Returns true if the state of a stored value is 1. */
    public static boolean isPurchasedState(final int value) {
        return matchesState(value, 1);
    }

    /** Returns true if the key is the {@code no_ads} key. */
    public static boolean isNoAdsKey(final String key) {
        return "no_ads".equals(key);
    }

    /** Returns true if the state of a stored value is the dismissed state (8). */
    public static boolean isDismissedState(final int value) {
        return matchesState(value, 8);
    }

    /** Returns true if the state of a stored value is the pending state (2). */
    public static boolean isPendingState(final int value) {
        return matchesState(value, 2);
    }

    private static boolean matchesState(final int value, final int state) {
        return stateOf(value) == state;
    }

    private static int stateOf(final int value) {
        // The state lives in the low byte, so the deferred bit does not affect state comparisons.
        return value & 0xff;
    }

    // mask applied to written values: nested keys and no_ads never keep the deferred flag
    private static int defaultState(final String key) {
        // -1 keeps every bit, so top-level ad keys keep the deferred flag. -4097 is ~0x1000, which
        // clears it for nested keys, no_ads and untracked keys.
        if (!isNestedKey(key) && isAdKey(key)) {
            return -1;
        }
        return -4097;
    }

    /** Returns true if any dot-separated part of the key is the {@code no_ads} key. */
    public static boolean containsNoAdsKey(final String key) {
        // For example, "a.no_ads" and "no_ads.b" both match.
        for (String part : key.split("\\.")) {
            if (isNoAdsKey(part)) {
                return true;
            }
        }
        return false;
    }

    /** Returns true if the deferred flag is set for a key, false if absent. */
    public boolean isDeferred(final String key) {
        // Absent keys read as 0, which means not deferred.
        return hasDeferredFlag(entitlementPrefs.getInt(key, 0));
    }

    /** Returns true if the key's stored state is the dismissed state (8). */
    public boolean isDismissed(final String key) {
        return hasState(key, 8);
    }

    /** Returns true if the key's stored state is the pending state (2). */
    public boolean isPending(final String key) {
        return hasState(key, 2);
    }

    /**
     * Returns true if the key, or for a nested key one of its parts, is stored and not dismissed.
     */
    public boolean isLocked(final String key) {
        if (!isTrackedKey(key)) return false;
        // For "a.b" this checks "a.b", "a" and "b". Any one of them stored and not dismissed locks
        // the key.
        for (String forKey : expandKeys(key)) {
            if (entitlementPrefs.contains(forKey) && !isDismissed(forKey)) return true;
        }

        return false;
    }

    /** Returns true if any tracked key matches the given regex. A null or empty pattern returns false. */
    public boolean matchesPattern(final String pattern) {
        if (pattern == null || pattern.isEmpty()) {
            return false;
        }

        for (String key : entitlementPrefs.getAll().keySet()) {
            // The pattern must match the whole key, because String.matches anchors it.
            if (isTrackedKey(key) && key.matches(pattern)) {
                return true;
            }
        }

        return false;
    }

    /** Returns true if the string is null or empty, or any of its '|'-separated keys is not locked. */
    public boolean isBlocked(final String unlocks) {
        // Null or empty counts as blocked. Otherwise every '|'-separated key must be locked for
        // the result to be false.
        if (unlocks == null || unlocks.isEmpty()) return true;
        for (String unlock : unlocks.split("\\|")) {
            if (!isLocked(unlock)) return true;
        }

        return false;
    }

    // ---------------------------------------------------------------------
    // Policy enforcement
    // ---------------------------------------------------------------------

    /**
     * Reconciles the stored entitlements with the catalogue and returns the packs that pass
     * the entitlement gate, in original order.
     *
     * @param allPacks the packs to check
     * @return the packs that pass the gate
     */
    public List applyPolicy(final Catalogue catalogue, final List allPacks) {
        synchronized (this) {
            // 1. Catalogue keys that are dismissed or absent are set to state 4.
            SharedPreferences.Editor editor = null;
            for (String key : (Set<String>) catalogue.getEntitlements()) {
                // The default of 8 means an absent key counts as dismissed, so cleared keys end up
                // stored as state 4 either way.
                if (isDismissedState(entitlementPrefs.getInt(key, 8))) {
                    if (editor == null) editor = entitlementPrefs.edit();
                    editor.putInt(key, 4);
                }
            }
            if (editor != null) {
                editor.apply();
                editor = null; // committed in-transaction; don't commit again below
            }

            // 2. Remove stale keys.
            final List<String> toRemove = findMatching((key, state) -> shouldRemove(catalogue, allPacks, key, state));
            if (!toRemove.isEmpty()) {
                editor = entitlementPrefs.edit();
                for (String key : toRemove) {
                    editor.remove(key);
                }
                editor.apply();
                editor = null; // committed in-transaction; don't commit again below
            }

            // 3. Add missing keys as dismissed, unless a part of a nested key is already stored.
            for (String key : (List<String>) catalogue.getPromoOrder()) {
                if (entitlementPrefs.contains(key)) {
                    continue;
                }

                if (isNestedKey(key)) {
                    boolean isUnlocked = false;
                    for (String part : splitKey(key)) {
                        if (entitlementPrefs.contains(part) && !isDismissed(part)) {
                            isUnlocked = true;
                            break;
                        }
                    }

                    if (isUnlocked) {
                        continue;
                    }
                }

                if (editor == null) editor = entitlementPrefs.edit();
                editor.putInt(key, 8);
            }

            if (editor != null) editor.apply();
        }

        // 4. collect the packs that pass the gate
        final List modifiablePacks = new ArrayList<>();
        for (PuzzlePack pack : (List<PuzzlePack>) allPacks) {
            // Owned packs are never returned.
            if (pack.isEmbedded()) continue;
            // An absent pack reads as 4096, the deferred bit alone, so it always passes the gate
            // below.
            final int state = getState(pack.getUid(), 4096);
            final boolean isDeferred = hasDeferredFlag(state);
            // a deferred pack always passes; otherwise its ad-gate flag must differ from the dismissed state
            if (!isDeferred && !(isDismissedState(state) ^ pack.isPromo())) continue;
            modifiablePacks.add(pack);
        }

        return modifiablePacks;
    }

    // ---------------------------------------------------------------------
    // Exposed settings modifiers
    // ---------------------------------------------------------------------

    /**
     * Sets or clears the deferred flag for a stored ad key.
     */
    public void setDeferred(final String key, final boolean deferred) {
        if (!isAdKey(key) || !entitlementPrefs.contains(key)) return;
        synchronized (this) {
            int state = getState(key, 0);
            state = deferred ? state | 0x1000 : state & ~0x1000;
            entitlementPrefs.edit()
                    .putInt(key, state & defaultState(key))
                    .putLong("timestamp", System.currentTimeMillis())
                    .apply();
        }

        scheduleNotify();
    }

    /**
     * Stores the given value for a tracked key and all its child keys.
     */
    public void setState(final String key, final int bitmask) {
        if (!isTrackedKey(key)) return;
        synchronized (this) {
            final SharedPreferences.Editor editor = entitlementPrefs.edit();
            for (String forKey : expandKeys(key)) {
                editor.putInt(forKey, defaultState(forKey) & bitmask);
            }
            editor.putLong("timestamp", System.currentTimeMillis()).apply();
        }
        scheduleNotify();
    }

    /**
     * Marks a tracked key and its child keys as ignored.
     */
    public void markIgnored(final String key) {
        if (!isTrackedKey(key)) return;
        synchronized (this) {
            pendingKeys.addAll(expandKeys(key));
        }
    }

    /**
     * Stores the catalogue keys for the recorded first-used timestamp that are not stored yet,
     * as state 4 with the deferred flag.
     */
    public void initFromFirstUsed() {
        // With no recorded first use, Long.MAX_VALUE is passed to the catalogue lookup.
        final long firstUsed = settings.getLong("pFirstUsed", Long.MAX_VALUE);
        final List<String> keys = Catalogue.instance.getFreeUidsAt(firstUsed);
        if (keys.isEmpty()) return;
        synchronized (this) {
            final List<String> newKeys = new ArrayList<>(keys.size());
            for (String key : keys) {
                if (isTrackedKey(key) && !entitlementPrefs.contains(key)) {
                    newKeys.add(key);
                }
            }
            if (!newKeys.isEmpty()) {
                final SharedPreferences.Editor editor = entitlementPrefs.edit();
                for (String key : newKeys) {
                    // 4100 is 0x1000 | 4: state 4 with the deferred flag.
                    editor.putInt(key, 4100);
                }
                editor.apply();
            }
        }
    }

    /**
     * Counts the top-level keys other than {@code no_ads} in the pending state.
     */
    public int countPending() {
        return (int) accumulateKeys(0, (acc, key, state) ->
                isPendingState(state) && !isNestedKey(key) && !isNoAdsKey(key) ? ((int) acc) + 1 : acc);
    }

    /**
     * Returns the ad status and the names of the held keys, on device and in the cloud.
     */
    public JSONObject toJson() {
        final Catalogue catalogue = Catalogue.instance;
        if (catalogue == null) {
            return null;
        }

        final Map<String, ?> raw = entitlementPrefs.getAll();
        final List onDevice = new ArrayList<>();
        final List inCloud = new ArrayList<>();

        for (String key : raw.keySet()) {
            // Dismissed entries and keys without a catalogue theme are omitted from both lists.
            if (!isAdKey(key) || isDismissedState((Integer) raw.get(key))) continue;
            ThemePack cmdPack = catalogue.getPack(key);
            if (cmdPack == null) continue;
            if (hasDeferredFlag((Integer) raw.get(key))) {
                inCloud.add(cmdPack.getName());
            } else {
                onDevice.add(cmdPack.getName());
            }
        }

        Collections.sort(onDevice);
        Collections.sort(inCloud);

        final JSONObject first = new JSONObject();
        try {
            // "active" means ads are enabled and no_ads is not locked.
            final boolean noAdLock = AppConfig.game.isBaseEdition() && !isLocked("no_ads");
            first.put("ads", noAdLock ? "active" : "inactive")
                    .put("onDevice", new JSONArray(onDevice))
                    .put("inCloud", new JSONArray(inCloud));
        } catch (JSONException e) {
            return null;
        }

        return first;
    }

    /**
     * Serializes the non-dismissed ad keys as "id:0,id:1", where :0 marks a deferred key.
     */
    public String serialize() {
        return forEachKey(new StringBuffer(), (acc, key, state) -> {
            StringBuffer buf = (StringBuffer) acc;
            if (!isAdKey(key) || isDismissedState(state)) return;
            if (buf.length() > 0) buf.append(',');
            boolean deferred = hasDeferredFlag(state);
            // For example, "packA:1,packB:0", where packB carries the deferred flag.
            buf.append(key).append(deferred ? ":0" : ":1");
        }).toString();
    }

    /**
     * Returns true if any key is stored in the pending state, with or without the deferred flag.
     */
    public boolean hasAnyEntitlement() {
        Map<String, ?> raw = entitlementPrefs.getAll();
        // 4098 is 0x1002: the pending state with the deferred flag. Any other bit combination is
        // not matched.
        return raw.containsValue(2) || raw.containsValue(4098);
    }

    // ---------------------------------------------------------------------
    // Basic accessors & mutators
    // ---------------------------------------------------------------------

    /**
     * Registers a listener for entitlement changes.
     */
    public void addListener(final EntitlementListener listener) {
        synchronized (this) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Wipes a key and all of its nested (matching "parent.child") keys.
     */
    public void reset(final String key) {
        if (!isTrackedKey(key)) return;
        synchronized (this) {
            final SharedPreferences.Editor editor = entitlementPrefs.edit();
            for (String forKey : expandKeys(key)) {
                editor.remove(forKey);
            }
            editor.putLong("timestamp", System.currentTimeMillis()).apply();
        }

        scheduleNotify();
    }

    /**
     * Removes every entry matching the predicate in a single atomic edit.
     *
     * @param filter selects which (key, state) entries to remove
     */
    public void removeMatching(final EntitlementFilter filter) {
        synchronized (this) {
            final List<String> toRemove = findMatching(filter);
            if (!toRemove.isEmpty()) {
                final SharedPreferences.Editor editor = entitlementPrefs.edit();
                for (String key : toRemove) {
                    editor.remove(key);
                }
                editor.apply();
            }
        }
    }

    /**
     * Reconciles cloud-provided entitlement keys with the stored entitlements: stores new ones
     * as pending and deferred, and removes pending keys the cloud no longer reports.
     */
    public void updateKeys(final Collection cloudIds) {
        // A nested cloud id contributes itself and each of its parts, so "a.b" yields "a.b", "a"
        // and "b".
        final List ids = ((Collection<String>) cloudIds).stream()
                .filter(id -> EntitlementManager.isValidKey(id))
                .map(Catalogue::aliasToUid)
                .map(id -> expandKeys(id))
                .collect(ArrayList::new, ArrayList::addAll, ArrayList::addAll);

        synchronized (this) {
            // Once the cloud reports an ignored key, that key stops being protected from removal.
            pendingKeys.removeAll(ids);

            // pending keys missing from the cloud ids, except ignored ones
            final List<String> removed = findMatching((key, state) -> {
                return isPendingState(state) && !ids.contains(key);
            });
            // Keys registered through markIgnored survive even when the cloud omits them.
            removed.removeAll(pendingKeys);

            // cloud ids that are not yet stored as pending
            final List<String> put = new ArrayList<>(ids.size());

            for (String id : (List<String>) ids) {
                if (!isTrackedKey(id)) continue;

                // Keys already pending keep their stored value, including the deferred bit.
                boolean recorded = entitlementPrefs.contains(id) && isPending(id);
                if (!recorded) put.add(id);
            }

            if (!put.isEmpty() || !removed.isEmpty()) {
                final SharedPreferences.Editor editor = entitlementPrefs.edit();
                for (String id : removed) {
                    editor.remove(id);
                }
                for (String id : put) {
                    // 0x1002 is pending with the deferred bit. The mask leaves plain 2 for nested
                    // keys and no_ads.
                    editor.putInt(id, defaultState(id) & 0x1002);
                }

                editor.putLong("timestamp", System.currentTimeMillis());
                editor.apply();
                // Listeners are notified only when something was written.
                scheduleNotify();
            }
        }
    }

    /**
     * Returns true if the stored value of the key has the given state.
     */
    private boolean hasState(final String key, final int state) {
        return matchesState(entitlementPrefs.getInt(key, 0), state);
    }

    /**
     * Returns the tracked keys whose entries match the filter.
     */
    public List findMatching(final EntitlementFilter filter) {
        final Map<String, ?> raw = entitlementPrefs.getAll();
        final List result = new ArrayList<>();
        for (String key : raw.keySet()) {
            // The cast assumes every tracked value is an int. isTrackedKey skips the long
            // "timestamp" entry.
            if (isTrackedKey(key) && filter.matches(key, (Integer) raw.get(key))) {
                result.add(key);
            }
        }

        return result;
    }

    /**
     * Returns the stored state of an entitlement key.
     */
    public int getState(final String key, final int defaultValue) {
        // Untracked keys always return the default, even if something is stored under them.
        return !isTrackedKey(key) ? defaultValue : entitlementPrefs.getInt(key, defaultValue);
    }

    /**
     * Returns the key plus, for a nested key, each of its parts.
     */
    private List<String> expandKeys(final String key) {
        final List<String> result = new ArrayList<>();
        result.add(key);
        // Keys without a dot yield a single-element list.
        if (isNestedKey(key)) Collections.addAll(result, key.split("\\."));
        return result;
    }

    /**
     * Accumulates entries from the entitlement preferences.
     */
    private Object accumulateKeys(final Object acc, final EntitlementAccumulator accumulator) {
        final Map<String, ?> raw = entitlementPrefs.getAll();
        Object result = acc;
        for (String key : raw.keySet()) {
            if (isTrackedKey(key)) {
                result = accumulator.accumulate(result, key, (Integer) raw.get(key));
            }
        }

        return result;
    }

    /**
     * Passes each tracked entry to the visitor and returns the given accumulator.
     */
    private Object forEachKey(final Object acc, final EntitlementVisitor visitor) {
        final Map<String, ?> raw = entitlementPrefs.getAll();
        for (String key : raw.keySet()) {
            if (isTrackedKey(key)) {
                visitor.accept(acc, key, (Integer) raw.get(key));
            }
        }

        return acc;
    }

    /**
     * Returns true if the key is not empty.
     */
    private static boolean isValidKey(final String key) {
        return Strings.isNotEmpty(key);
    }

    /**
     * Returns true for a composite "parent.child" key.
     */
    public static boolean isNestedKey(final String key) {
        return isValidKey(key) && key.indexOf('.') != -1;
    }

    /**
     * Splits a composite key into its parent and child key segments.
     */
    private String[] splitKey(final String key) {
        return key.split("\\.");
    }

    // ---------------------------------------------------------------------
    // Internals
    // ---------------------------------------------------------------------

    private void notifyListeners() {
        synchronized (this) {
            for (EntitlementListener listener : (List<EntitlementListener>) listeners) {
                listener.onChanged();
            }
        }
    }

    // notifies the listeners on the main thread
    private void scheduleNotify() {
        // Posting to the main looper means listeners always run on the main thread, after the edit
        // has been applied.
        mainHandler.post(() -> notifyListeners());
    }

    /**
     * Returns true if a stored key should be dropped during policy enforcement.
     */
    private boolean shouldRemove(final Catalogue catalogue, final List downloadedIds, final String key,
                                 final int state) {
        // no_ads entries are never dropped here.
        if (isNoAdsKey(key)) return false;
        final ThemePack pack = catalogue.getPack(key);
        // The key was in the preferences but is no longer in the catalogue.
        if (pack == null) return true; // was in prefs but no longer in catalog
        switch (stateOf(state)) {
            case 1: {
                // Purchased entries are kept only while a matching owned pack is in the pack list
                // passed to applyPolicy.
                PuzzlePack episodic = PuzzlePackCollection.findPackIn(downloadedIds, key);
                return episodic == null || !episodic.isEmbedded();
            }
            case 4:
                if (!pack.isFree()) {
                    // An inactive entry in state 4 survives only if its theme is persistent or
                    // still included in the catalogue.
                    return !pack.wasFree() && !catalogue.hasEntitlement(pack);
                }
                return false;
            case 8:
                // remove a nested key if one of its parts is stored and not dismissed
                if (!catalogue.isPromoPack(pack)) return true;
                if (!isNestedKey(key)) return false;
                for (String pKey : splitKey(key)) {
                    // A dismissed nested key is also dropped when one of its parts is stored and
                    // not dismissed.
                    if (pKey != null && entitlementPrefs.contains(pKey) && !isDismissedState(entitlementPrefs.getInt(pKey, 0))) {
                        return true;
                    }
                }
                return false;
            default:
                return false;
        }
    }
}
