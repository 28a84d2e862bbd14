package help;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.util.function.Consumer;

/**
 * Shows a screen's tutorial hints and keeps their counts in preferences, per screen key: how
 * often each prompt was shown and checked, how often a feature was used, and how many times the
 * screen was opened (sessions).
 */
public final class TutorialManager {

    /** A prompt's counts, given to its Condition. */
    public static final class Stats {
        private final int count;
        private final int shown;

        /**
         * shown is stored with the count.
         */
        Stats(int count, int shown) {
            this.count = count;
            this.shown = shown;
        }

        /** How many times the prompt has been checked, this check included. */
        public int getCount() {
            return count;
        }
    }

    public interface Condition {
        boolean test(Stats stats);
    }

    private final SharedPreferences prefs;
    private final String screenKey;
    private HintSequence current = null;
    private Consumer<Boolean> helpListener = null;

    /**
     * Each construction counts as one session of the screen.
     */
    public TutorialManager(Activity activity, String screenKey) {
        this.prefs = activity.getSharedPreferences("Tutorials", Context.MODE_PRIVATE);
        this.screenKey = screenKey;
        // Every manager built for a screen adds a session, even two built for one opening.
        prefs.edit().putInt(prefKey("sessions"), getSessionCount() + 1).apply();
    }

    private String prefKey(String name) {
        return screenKey + "." + name;
    }

    /**
     * True when no hints are up, the prompt has been shown fewer than maxTimes times and the
     * condition (if any) holds. Each check that gets past the limit is counted.
     */
    public boolean shouldShow(String key, int maxTimes, Condition condition) {
        // While hints are up the check fails and the count is not raised.
        if (current != null) return false;
        int shown = prefs.getInt(prefKey(key + ".shown"), 0);
        if (shown >= maxTimes) return false;
        // The count is raised before the condition runs, even when the condition then fails.
        int count = prefs.getInt(prefKey(key + ".count"), 0) + 1;
        prefs.edit().putInt(prefKey(key + ".count"), count).apply();
        return condition == null || condition.test(new Stats(count, shown));
    }

    public void showHints(HintSequence sequence, View view, String... keys) {
        showHints(sequence, view, null, keys);
    }

    /**
     * Takes down any hints still up, marks the keys shown and plays the sequence over the view's
     * root frame. onDone gets whether the sequence ran to its end; it is not called after
     * dismiss().
     */
    public void showHints(HintSequence sequence, View view, Consumer<Boolean> onDone, String... keys) {
        // The hints still up are taken down without their onDone.
        dismiss();
        // Keys are marked shown when the sequence starts, not when it ends.
        for (String key : keys) markShown(key);
        current = sequence;
        if (helpListener != null) helpListener.accept(true);
        sequence.start(view, completed -> {
            // A sequence taken down by dismiss() is no longer current and reports nothing.
            if (current != sequence) return;
            // Cleared before the listeners run, so onDone may show new hints.
            current = null;
            if (helpListener != null) helpListener.accept(false);
            if (onDone != null) onDone.accept(completed);
        });
    }

    public void markShown(String key) {
        String name = prefKey(key + ".shown");
        prefs.edit().putInt(name, prefs.getInt(name, 0) + 1).apply();
    }

    public void recordUse(String key) {
        String name = prefKey(key + ".uses");
        prefs.edit().putInt(name, prefs.getInt(name, 0) + 1).apply();
    }

    public int getUseCount(String key) {
        return prefs.getInt(prefKey(key + ".uses"), 0);
    }

    public int getSessionCount() {
        return prefs.getInt(prefKey("sessions"), 0);
    }

    /**
     * Takes down the hints that are up, without calling their onDone.
     */
    public void dismiss() {
        HintSequence sequence = current;
        if (sequence == null) return;
        // Cleared before finish, so the sequence's end callback sees it is no longer current and
        // reports nothing.
        current = null;
        sequence.finish(false);
        if (helpListener != null) helpListener.accept(false);
    }

    /**
     * Told true when hints go up and false when they are gone.
     */
    public void setHelpListener(Consumer<Boolean> listener) {
        this.helpListener = listener;
    }
}
