/*
 * Drives the app's background content refresh: a handler tick decides whether to load the
 * catalogue, refresh downloaded resources or start a server sync, and status bits about the
 * results are pushed to one SyncListener. Loader, sync, message-hub, purchase-store and preference
 * callbacks update a set of pending load states, the next resource-check date and a force flag,
 * then ask for a tick. New ticks are queued only while the process is in the foreground. The
 * catalogue is loaded only once every wait state has been cleared and an update is required. Each
 * tick re-arms itself seven hours ahead, and stopping the process cancels all queued ticks.
 */
package com.syvorio.jigsawgenius.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import common.AssetUpdater;
import common.TimeUtils;

import errors.SyncException;

import com.syvorio.jigsawgenius.CacheCleaner;
import com.syvorio.jigsawgenius.MessageHub;
import com.syvorio.jigsawgenius.PurchaseStore;
import com.syvorio.jigsawgenius.SyncManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;
import java.util.TimeZone;

public final class DataManager implements
                    Handler.Callback,
                    ResourceLoader.Listener,
                    SyncManager.Listener,
                    MessageHub.Listener,
                    CatalogueLoader.Listener,
                    DefaultLifecycleObserver {

    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile DataManager instance;
    private final    Context        context;
    private final    Handler        handler;
    private          SyncListener   syncListener   = null;
    private final    ResourceLoader resourceLoader;
    private final    CatalogueLoader catalogueLoader;
    /**
     * Bit set shown to the SyncListener: 1 when the content date changes, 2 when the puzzle
     * collection is loaded, 4 when a catalogue load finishes, and 256 after a resource sync fails
     * with code 1000; 256 is cleared again on startup and after a resource load.
     */
    public           StateFlags     stateFlags     = new StateFlags();
    /**
     * True between onStart and onStop; scheduleUpdate drops requests while it is false, and the
     * pending states they set are acted on by the tick that startupCheck queues on the next start.
     */
    private          boolean        running        = false;
    private          boolean        contentChanged = false;
    private static final SimpleDateFormat dayStampFormat = new SimpleDateFormat("ddMMyy", Locale.getDefault());
    /**
     * Interval at which each tick re-arms the next one.
     */
    private static final long       pollIntervalMs  = TimeUtils.hoursToMs(7);
    /**
     * Delay before the next resource refresh once a resource load has finished.
     */
    private final    long           loadedDelayMs   = TimeUtils.minutesToMs(2);
    /**
     * Retry delay after a resource sync error.
     */
    private final    long           retryDelayMs    = TimeUtils.secondsToMs(2);
    /**
     * Used instead of the retry delay when the sync error has code 1000.
     */
    private final    long           errorDelayMs    = TimeUtils.hoursToMs(20);
    /**
     * Starts at the creation time, so once a tick runs later than that the resource branch is
     * taken.
     */
    private          Date           nextCheckDate   = TimeUtils.now();
    private          boolean        themesPending   = false;
    /**
     * The catalogue load starts only when this set is exactly {UPDATE_REQUIRED}: the three waits
     * are removed by resourceLoaderFinished (or the 5 s startup message), puzzleCollectionLoaded
     * and syncManagerContentDateChanged, and UPDATE_REQUIRED is added by a content-date change or
     * a purchase-store update.
     */
    private          EnumSet<LoadState> pendingTasks = EnumSet.of(LoadState.WAIT_ON_RESOURCE_LOAD, LoadState.WAIT_ON_PUZZLE_COLLECTION, LoadState.WAIT_ON_CATALOGUE);
    private static final String[]   assetDirs = {"resources", "json", "themes", "cutters"};
    private          Date           lastContentDate = TimeUtils.now();
    /**
     * Set from preference and loader callbacks and consumed by the tick, which then starts a sync
     * even if one already ran today.
     */
    private volatile boolean        forceCheck = false;
    private final    PurchaseStore.Listener   updateRequiredListener = this::markUpdateRequired;
    /**
     * SharedPreferences keeps change listeners only weakly, so this field is what keeps the
     * registered lambda from being collected.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = this::onPrefChanged;

    static {
        dayStampFormat.setTimeZone(TimeZone.getDefault());
    }

    private DataManager(Context context)
    {
        this.context = context.getApplicationContext();
        // Handler(Callback) binds to the looper of the constructing thread and throws if it has
        // none, so the first getInstance call must come from a looper thread such as the main
        // thread; every tick runs in handleMessage on that thread.
        handler = new Handler(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        resourceLoader  = new ResourceLoader (this.context, assetDirs, "");
        resourceLoader.listener = this;
        catalogueLoader = new CatalogueLoader(this.context);
        catalogueLoader.listener = this;
        MessageHub.getInstance().addListener(this);
        PurchaseStore store = PurchaseStore.getInstance(this.context);
        store.addUpdateListener(updateRequiredListener);
        // Watches the separate CloudMessages preference file; onPrefChanged reacts only to its
        // "flag" key.
        this.context.getSharedPreferences("CloudMessages", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(prefsListener);
    }

    //
    // member functions
    //

    private void notifySyncListener()
    {
        if (syncListener == null) return;
        SyncManager syncMgr = SyncManager.instance;
        // The listener gets the shared SyncManager instance and its last sync date together with
        // the live StateFlags object.
        syncListener.onSyncReady(syncMgr, syncMgr.lastSyncDate, stateFlags);
        // Reset accumulated transition flags after notifying
        stateFlags.consumeChanges();
    }

    /**
     * Clear the given bits and notify listeners only if state actually changed.
    */
    private void clearFlagsAndNotify(int bits)
    {
        if (stateFlags.clearBits(bits)) {
            notifySyncListener();
        }
    }

    private void scheduleUpdate()
    {
        if (running) {
            // Every request is message 1, and a tick first removes any others still queued, so
            // several requests made before it runs collapse into that one tick.
            handler.sendEmptyMessage(1);
        }
    }

    private void markUpdateRequired(){
        // Called by PurchaseStore; on its own this starts a catalogue load only once all wait
        // states are gone.
        pendingTasks.add(LoadState.UPDATE_REQUIRED);
        scheduleUpdate();
    }

    private void onPrefChanged(SharedPreferences sp, String key)
    {
        // key may be null when preferences are cleared on newer Android.
        if ("flag".equals(key)){
            forceCheck = true;
            scheduleUpdate();
        }
    }

    private void startupCheck()
    {
        // Clears the 256 error bit at each start, so the listener sees it reset for the new
        // foreground session.
        clearFlagsAndNotify(256);
        MessageHub.getInstance().reset();
        // Sync callbacks are taken only between start and stop; onStop sets the listener back to
        // null.
        SyncManager.setListener(this);
        scheduleUpdate();
    }

    /**
     * Set the given bits and notify listeners only if state actually changed.
     */
    private void setFlagsAndNotify(int bits)
    {
        if (stateFlags.setBits(bits)) {
            notifySyncListener();
        }
    }

    //
    // ResourceLoader.Listener callbacks
    //

    @Override public void resourceLoaderNewFileFound(String filename, String path) {
        switch (filename) {
            case "themes.json":
                // Acted on once the whole resource load finishes, by clearing the cache in
                // resourceLoaderFinished.
                themesPending = true;
                break;

            case "catalogue.json":
                // A new catalogue file forces a sync on the next tick.
                requestRefresh();
                break;

            default:
                // Other JSON assets are reported one by one; files of any other type are ignored
                // here.
                if (filename.endsWith(".json")) {
                    AssetUpdater.getInstance().onAssetChanged(filename);
                }
                break;
        }
    }

    @Override
    public void resourceLoaderFinished() {
        if (themesPending) {
            themesPending = false;
            CacheCleaner.clear(context);
        }
        // Pushes the next resource refresh two minutes out, so the tick requested below skips the
        // resource branch and may start a sync instead.
        nextCheckDate = new Date(System.currentTimeMillis() + loadedDelayMs);
        clearFlagsAndNotify(256);
        pendingTasks.remove(LoadState.WAIT_ON_RESOURCE_LOAD);
        scheduleUpdate();
    }

    @Override public void resourceLoaderStarted() {}
    @Override public void resourceLoaderFileSkipped(String filename, String path) {}
    @Override
    public void resourceLoaderSyncCompletedWithError(Throwable e) {
        Log.e("DataManager","resourceSyncCompletedWithError:");
        // No tick is scheduled here, so the retry happens on the first tick after this date.
        nextCheckDate = new Date(System.currentTimeMillis() + retryDelayMs);
        if (e instanceof SyncException && ((SyncException) e).code == 1000) {
            // Error 1000: set flag 256 and wait longer before the next check
            setFlagsAndNotify(256);
            nextCheckDate.setTime(System.currentTimeMillis() + errorDelayMs);
        }
    }
    @Override public void resourceLoaderDownloadCompletedWithError(String filetype, String filename, String url) {
        Log.e("DataManager","resourceLoaderDownloadCompletedWithError:");
    }

    //
    // SyncManager.Listener callbacks
    //

    @Override
    public void syncManagerVersionFound(String name, String version) {
    }

    @Override
    public void syncManagerContentDateChanged(SyncManager syncManager, Date i) {
        // Only act when the server-reported content date actually changes
        if (i == lastContentDate) {
            return;
        }
        // The date is recorded before the busy check, so a change reported while a sync is running
        // is not acted on, and a later report of the same Date object stops at the check above.
        lastContentDate = i;
        if (syncManager.isBusy()) {
            return;
        }
        contentChanged = true;
        setFlagsAndNotify(1);
        pendingTasks.remove(LoadState.WAIT_ON_CATALOGUE);
        // Together with removing WAIT_ON_CATALOGUE this can leave the pending set exactly
        // {UPDATE_REQUIRED}, which starts a catalogue load on the tick.
        pendingTasks.add(LoadState.UPDATE_REQUIRED);
        scheduleUpdate();
    }

    //
    // CatalogueLoader.Listener callbacks
    //

    @Override
    public void contentLoaderSyncCompletedWithError(final Throwable e) {
        Log.e("DataManager","contentLoaderSyncCompletedWithError:");
    }

    @Override
    public void contentLoaderDownloadCompletedWithError(final String fileName, final String path, final String md5) {
        Log.e("DataManager","contentLoaderDownloadCompletedWithError: " + fileName);
    }

    @Override
    public void contentLoaderStarted() {
    }

    @Override
    public void contentLoaderNewFileFound(final String fileName, final String path, final String version) {
    }

    @Override
    public void contentLoaderFinished() {
        // Leaves the set empty unless an update was requested during the load; e.g. {IN_PROGRESS,
        // UPDATE_REQUIRED} becomes {UPDATE_REQUIRED} and the tick below loads the catalogue again.
        pendingTasks.remove(LoadState.IN_PROGRESS);
        setFlagsAndNotify(4);
        // contentChanged is set only by a content-date change, so MessageHub hears of an update
        // once per such change, not on every catalogue load.
        if (contentChanged) {
            contentChanged = false;
            MessageHub.getInstance().contentUpdated();
        }
        scheduleUpdate();
    }

    //
    // MessageHub.Listener callbacks
    //

    @Override
    public void puzzleCollectionLoaded() {
        setFlagsAndNotify(2);
        pendingTasks.remove(LoadState.WAIT_ON_PUZZLE_COLLECTION);
        scheduleUpdate();
    }

    public void requestRefresh(){
        // Debounced: let the next handler tick perform the sync
        forceCheck = true;
        scheduleUpdate();
    }

    //
    // Handler.Callback callback
    //
    @Override
    public boolean handleMessage(@NonNull Message msg) {

        boolean result = true;

        switch (msg.what) {
            case 1: // update needed
                // Drops any queued duplicate ticks, including the seven-hour re-arm, before this
                // tick re-arms below.
                handler.removeMessages(1);
                Date currentDate = new Date();
                // The branches are exclusive, so one tick does at most one of catalogue load,
                // resource refresh or sync.
                if (pendingTasks.equals(EnumSet.of(LoadState.UPDATE_REQUIRED))) {
                    // First priority - Load catalogue
                    pendingTasks = EnumSet.of(LoadState.IN_PROGRESS);
                    catalogueLoader.start(context);
                } else if (currentDate.after(nextCheckDate)) {
                    // Provisional; resourceLoaderFinished or the sync-error callback replaces it
                    // once the refresh ends.
                    nextCheckDate = TimeUtils.nextCheckDate();
                    resourceLoader.refresh();
                } else if (forceCheck || !TimeUtils.isSameDay(currentDate, SyncManager.instance.lastSyncDate)) {
                    forceCheck = false;
                    SyncManager.startSync(context);
                }
                // Poll again after a fixed interval
                handler.sendEmptyMessageDelayed(1, pollIntervalMs);
                break;

            case 2: // startup check
                    // Five seconds after start the resource wait is dropped even if the resource
                    // load has not finished, so it cannot hold back the catalogue load; no tick is
                    // scheduled here.
                    pendingTasks.remove(LoadState.WAIT_ON_RESOURCE_LOAD);
                break;

            default:
                // Returning false lets the Handler's own handleMessage see messages other than 1
                // and 2.
                result = false;
        }

        return result;
    }

    //
    // Lifecycle callbacks
    //

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {}

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {}

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {}

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {}

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        running = true;
        // Posted so the startup work runs on the handler's thread after onStart returns.
        handler.post(this::startupCheck);
        handler.sendEmptyMessageDelayed(2, TimeUtils.secondsToMs(5));
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        running = false;
        SyncManager.setListener(null);
        // Removes every queued tick and the 5 s startup message, so nothing runs while stopped.
        handler.removeCallbacksAndMessages(null);
    }

    //
    // public functions
    //

    public static DataManager getInstance(Context ctx) {
        if (instance == null) {
            synchronized (DataManager.class) {
                if (instance == null) {
                    instance = new DataManager(ctx);
                }
            }
        }
        return instance;
    }

    // Inner class for app data & sync status flags
    public static class StateFlags {
        // ivars
        int bits = 0;
        /**
         * Every bit passed to setBits or clearBits since the last consumeChanges, whether or not
         * it changed bits.
         */
        int seenBits = 0;

        // constructors
        StateFlags() { }

        // member functions
        boolean consumeChanges() {
            int before = bits;
            seenBits = 0;
            // Keeps only the low 16 bits; the bits this class sets (1, 2, 4 and 256) all lie
            // there, so in practice only seenBits is reset.
            bits = 0xFFFF & before;
            return bits != before;
        }
        boolean clearBits(int b) {
            int before = bits;
            this.seenBits |= b;
            bits = before & ~b;
            // True only when a bit actually went from set to clear; setBits below follows the same
            // rule for clear to set.
            return bits != before;
        }
        /**
         * Bits 1, 2 and 4 all set; e.g. 0x107 qualifies, 0x106 does not.
         */
        public boolean isAllLoaded() { return (bits & 0x0007) == 0x0007; }
        public boolean hasFlags(int flags) { return (bits & flags) == flags; }
        /**
         * 256 set and 1 clear: 0x104 masks to 0x100 and is ready, 0x105 masks to 0x101 and is not.
         */
        public boolean isReadyForUse() { return (bits & 0x0101) == 0x0100; }
        /**
         * Bits 1 and 2 both set, whatever bit 4 holds.
         */
        public boolean isResourcesReady() { return (bits & 0x0003) == 0x0003; }

        boolean setBits(int b) {
            int before = bits;
            this.seenBits |= b;
            bits = before | b;
            return bits != before;
        }
    }

    // Observers must implement this to process the sync status
    public interface SyncListener {
        void onSyncReady(SyncManager syncManager, Date lastSyncDate, StateFlags states);
    }
    public void setSyncListener(SyncListener listener) {
        syncListener = listener;
        // A newly set listener gets the current state at once; passing null just detaches.
        notifySyncListener();
    }

    private enum LoadState {
        UPDATE_REQUIRED,
        IN_PROGRESS,
        WAIT_ON_RESOURCE_LOAD,
        WAIT_ON_PUZZLE_COLLECTION,
        WAIT_ON_CATALOGUE,
    }
}
