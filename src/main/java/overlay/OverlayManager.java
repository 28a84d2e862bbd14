package overlay;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Keeps the overlays of the screens in the foreground, by type. Messages go to the overlay of
 * their type attached last. Call from the main thread.
 */
public final class OverlayManager {

    public enum OverlayType { PROGRESS, USER_INFO }

    private static final class Entry {
        final Activity activity;
        final OverlayView view;
        final OverlayType type;

        Entry(Activity activity, OverlayView view, OverlayType type) {
            this.activity = activity;
            this.view = view;
            this.type = type;
        }
    }

    /**
     * Holds entries in attach order. It is a plain static list with no locking, so it is only used
     * from the main thread.
     */
    private static final ArrayList<Entry> entries = new ArrayList<>();

    private OverlayManager() {
    }

    public static void attach(Activity activity, OverlayView view, OverlayType type) {
        // Duplicates are kept. Attaching the same view twice adds two entries, and detach removes
        // both.
        entries.add(new Entry(activity, view, type));
    }

    /**
     * Removes the view under every type it was attached with. A null view removes nothing.
     */
    public static void detach(Activity activity, OverlayView view) {
        // Walks backwards so that remove(i) cannot shift an entry that has not been checked yet.
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry entry = entries.get(i);
            // Matches on both the activity and the view by identity, not by equals.
            if (entry.view == view && entry.activity == activity) entries.remove(i);
        }
    }

    /**
     * The overlay of this type attached last, or null when none is attached.
     */
    public static OverlayView getOverlay(OverlayType type) {
        // Scans from the end, so the overlay attached most recently wins.
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).type == type) return entries.get(i).view;
        }
        return null;
    }
}
