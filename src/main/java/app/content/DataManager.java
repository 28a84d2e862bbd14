package app.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.syvorio.jigsawgenius.Catalogue;
import com.syvorio.jigsawgenius.EntitlementManager;
import com.syvorio.jigsawgenius.PuzzlePackCollection;
import com.syvorio.jigsawgenius.ThemeManager;

import app.util.DateTimeUtils;
import app.util.JsonCache;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;
import java.util.TimeZone;

public final class DataManager implements Handler.Callback,
		ResourceLoader.SyncListener,
		Catalogue.Listener,
		PuzzlePackCollection.ReadyCallback,
		ContentLoader.Listener,
		DefaultLifecycleObserver {
	/**
	 * Volatile for the double-checked locking in getInstance.
	 */
	private static volatile DataManager instance = null;
	private final static String[] folders;
	private static final SimpleDateFormat dateFormat;
	/* The schedule period for dataManager */
	private static final long syncPeriod;

	static {
		dateFormat = new SimpleDateFormat("ddMMyy", Locale.getDefault());
		dateFormat.setTimeZone(TimeZone.getDefault());
		// Ticks repeat every 7 seconds while started.
		syncPeriod = DateTimeUtils.secondsToMillis(7);

		folders = new String[] {
				"resources",
				"json", /* For storing json files */
				"themes", /* For storing themes */
				"cutters", /* For storing cutters */
		};
	}

	public static class Flags {
		int current = 0;
		int pending = 0;

		Flags() {
		}

		/**
		 * Only bits above 0xffff are cleared, so the current readiness bits survive; pending is
		 * always reset.
		 */
		boolean clearAll() {
			int was = current;
			pending = 0;
			current = 0xffff & was;
			return current != was;
		}

		/**
		 * Records the flags as pending while clearing them from current; returns true only if a
		 * set bit was removed.
		 */
		boolean addFlags(int flags) {
			int was = current;
			pending |= flags;
			current &= ~flags;
			return current != was;
		}

		/** Returns if all necessary conditions to operate are met. */
		public boolean isReady() {
			// Ready needs bits 1 (catalogue), 2 (pack collection) and 4 (content loaded) all set.
			return (current & 7) == 7;
		}

		/** Returns if particular conditions are met and ready to proceed */
		public boolean hasFlags(int flags) {
			return (current & flags) == flags;
		}

		public boolean isForeground() {
			// True when bit 256 is set and bit 1 is clear, e.g. current 0x100 gives true, 0x101
			// gives false.
			return (current & 0x101) == 256;
		}

		public boolean isStarted() {
			// Started means both catalogue (1) and collection (2) bits are set.
			return (current & 3) == 3;
		}

		/**
		 * Returns true only if a new bit was added, so repeated flags do not trigger callbacks.
		 */
		boolean setFlags(int flags) {
			int was = current;
			pending |= flags;
			current = flags | was;
			return current != was;
		}


	}

	/** A callback interface for operations that require synchronisation. */
	public interface SyncCallback {
		void onSynced(Catalogue cat, Date date, Flags flags);

	}

	private SyncCallback syncCallback = null;
	public Flags flags = new Flags();
	private final Context appContext;
	private final Handler handler;
	private boolean started = false;
	private final ResourceLoader resourceLoader;
	private final ContentLoader contentLoader;
	private boolean updatePending = false;
	private final long shortDelay = DateTimeUtils.hoursToMillis(2);
	private final long errorDelay = DateTimeUtils.minutesToMillis(2);
	private final long longDelay = DateTimeUtils.secondsToMillis(20);
	private Date nextSync = DateTimeUtils.minDate();
	private boolean themesLoaded = false;

	private enum WaitState {
		UPDATE_REQUIRED,
		IN_PROGRESS,
		WAIT_ON_RESOURCE_LOAD,
		WAIT_ON_PUZZLE_COLLECTION,
		WAIT_ON_CATALOGUE
	}

	/**
	 * Content loading starts only once all three waits are removed and UPDATE_REQUIRED is the sole
	 * state.
	 */
	private EnumSet waitStates = EnumSet.of(
			WaitState.WAIT_ON_RESOURCE_LOAD,
			WaitState.WAIT_ON_PUZZLE_COLLECTION,
			WaitState.WAIT_ON_CATALOGUE);

	/** Hook up an event listener with our dataManager. */
	private final EntitlementManager.EntitlementListener syncHook;
	/** Track changes to the shared preferences. */
	private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
	private Date lastCatalogueDate = DateTimeUtils.minDate();
	private volatile boolean forceSync = false;
	private static final int SYNC_TICK =  1;
	/* Ends the wait on the initial resource load. */
	private static final int HELLO_WORLD = 2;


	private DataManager(Context context) {
		// Method references are held in fields so the same listener instance stays registered.
		syncHook = this::onUpdateRequired;
		prefsListener = this::onPrefChanged;

		this.appContext = context.getApplicationContext();
		this.handler = new Handler(this);

		// Register as an observer for app lifecycle changes
		var processOwner = ProcessLifecycleOwner.get();
		var processLifecycle = processOwner.getLifecycle();
		processLifecycle.addObserver(this);

		resourceLoader = new ResourceLoader(appContext, folders, "");
		resourceLoader.listener = this;

		contentLoader = new ContentLoader(appContext);
		contentLoader.listener = this;

		var loader = PuzzlePackCollection.getInstance(appContext);
		/** Listen for changes to the puzzle pack collection. */
		loader.setReadyCallback(this);

		var manager = EntitlementManager.getInstance(appContext);
		manager.addListener(syncHook);

		/** Listen for cloud message flags. */
		var prefs = appContext.getSharedPreferences("CloudMessages", Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(prefsListener);
	}

	/**
	 * Transition the application to the "foreground" state. This action is triggered when the app becomes
	 * visible to the user.
	 */
	private void onForeground() {
		// Clears bit 256 so the foreground state is reported as changed.
		tryApplyFlag(256);

		// Pack discovery starts in onLoaded, once the catalogue it reads has loaded.
		Catalogue.setListener(this);
		scheduleTick();

	}

	private void applyFlag(int flag) {
		// Callbacks fire only when the flags actually changed.
		if (flags.setFlags(flag)) applyPending();
	}

	private void tryApplyFlag(int flag) {
		if (flags.addFlags(flag)) applyPending();
	}

	public static DataManager getInstance(Context context) {
		if (instance == null) {
			synchronized (DataManager.class) {
				if (instance == null) {
					instance = new DataManager(context);
				}
			}
		}
		return instance;
	}

	private void applyPending() {
		if (syncCallback == null) return;
		Catalogue cat = Catalogue.instance;
		// Until the catalogue has loaded, the callback gets a null catalogue and date.
		syncCallback.onSynced(cat, cat != null ? cat.loadTime : null, flags);
		// Runs after the callback so it sees the pending bits first.
		flags.clearAll();
	}

	private void scheduleTick() {
		if (started) {
			// Nothing is sent while stopped; onStart reschedules through onForeground.
			handler.sendEmptyMessage(SYNC_TICK);
		}
	}

	private void onUpdateRequired() {
		waitStates.add(WaitState.UPDATE_REQUIRED);
		scheduleTick();
	}

	/** Handle pref changes from cloud messages - we are only interested in one flag. */
	private void onPrefChanged(SharedPreferences prefs, String key) {
		if (key != null && key.equals("flag")) {
			forceSync = true;
			scheduleTick();
		}
	}

	/**
	 * Called when the app process moves to the foreground.
	 */
	@Override
	public void onStart(LifecycleOwner owner) {
		/* Let the scheduler know we can proceed */
		started = true;
		handler.post(this::onForeground);
		// Fallback: if the resource load never completes, the wait on it ends after 5 minutes.
		handler.sendEmptyMessageDelayed(HELLO_WORLD, DateTimeUtils.minutesToMillis(5));
	}

	/** Handler is no longer interested in SYNC_TICK messages. */
	@Override
	public void onStop(LifecycleOwner owner) {
		started = false;
		Catalogue.setListener(null);
		// Also drops the pending HELLO_WORLD and tick messages.
		handler.removeCallbacksAndMessages(null);
	}

	public void setSyncCallback(SyncCallback callback) {
		syncCallback = callback;
		applyPending();
	}

	/** Called regularly to assess app state and act. */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case SYNC_TICK:
			// Removes duplicate queued ticks so only one repeating chain runs.
			handler.removeMessages(SYNC_TICK);
			var date = new Date();

			// Loads content only when every wait has cleared and an update is requested.
			if (waitStates.equals(EnumSet.of(WaitState.UPDATE_REQUIRED))) {
				waitStates = EnumSet.of(WaitState.IN_PROGRESS);
				contentLoader.load(appContext);
			}
			else
			if (date.after(nextSync)) {
				// Blocks further resource syncs until onSyncComplete or onSyncError sets a real time.
				nextSync = DateTimeUtils.maxDate(); // Prevent resource syncs for now
				resourceLoader.startSync();
			} else
			if (Catalogue.instance == null || forceSync || !DateTimeUtils.isSameDayDate(date, Catalogue.instance.loadTime)) {
				// A catalogue not loaded yet is loaded here.
				forceSync = false;
				Catalogue.preload(appContext);
			}

			handler.sendEmptyMessageDelayed(SYNC_TICK, syncPeriod);
			return true;
		case HELLO_WORLD:

			waitStates.remove(WaitState.WAIT_ON_RESOURCE_LOAD);
			return true;
		default: return false;
		}
	}

	public void requestSync() {
		forceSync = true;
		scheduleTick();
	}

	@Override
	public void onLoaded(Catalogue cat, Date syncDate) {
		// Discovery reads the catalogue, so it starts once one has loaded; later calls do nothing.
		PuzzlePackCollection.getInstance(appContext).startDiscovery();
		// Compares references, so a new Date object with the same time still counts as a change.
		if (syncDate != lastCatalogueDate) {
			lastCatalogueDate = syncDate;
			// Catalogue hands its listener only catalogues that loaded (a bad download gives way to
			// the bundled copy), so every one reaching here is valid.
			{
				/* Try to copy and download any new or updated packs */
				updatePending = true;
				applyFlag(1);
				waitStates.remove(WaitState.WAIT_ON_CATALOGUE);
				/* Now we have a valid catalogue we can generate and execute the pipeline */
				waitStates.add(WaitState.UPDATE_REQUIRED);
				scheduleTick();
			}
		}

	}

	/* Listen to changes in the puzzle pack collection. */
	@Override
	public void onReady() {
		applyFlag(2);
		waitStates.remove(WaitState.WAIT_ON_PUZZLE_COLLECTION);
		scheduleTick();
	}

	/**
	 * Callback to be invoked when a file has been successfully copied
	 */
	@Override
	public void onFileCopied(String filename, String sourceDir) {
		switch (filename) {
		case "catalogue.json":
			requestSync();
			break;
		case "themes.json":
			/* Themes are reloaded once the resource sync completes. */
			themesLoaded = true;
			break;
		default:
			if (filename.endsWith(".json")) {
				var cache = JsonCache.getInstance();
				cache.evict(filename);
			}
		}
	}

	/** Callback to be invoked when a file copy fails with an error */
	@Override
	public void onCopyFailed(String filename, String sourceDir, String message) {
		Log.e("DataManager", "resourceLoaderDownloadCompletedWithError:");

		// We'll let the regular ping sort this.
	}

	@Override
	public void onDeleteFailed(String filename, String sourceDir, String message) {
	}

	@Override
	public void onFileDeleted(String filename, String sourceDir) {
	}

	@Override
	public void onSyncComplete() {
		if (themesLoaded) {
			themesLoaded = false;
			ThemeManager.initAsync(appContext);
		}
		// After success the next resource sync is 2 hours away.
		nextSync = new Date(System.currentTimeMillis() + shortDelay);
		tryApplyFlag(256);
		waitStates.remove(WaitState.WAIT_ON_RESOURCE_LOAD);
		scheduleTick();
	}

	@Override
	public void onSyncStarted() { }

	@Override
	public void onSyncError(Throwable t) {
		Log.e("DataManager" ,"resourceSyncCompletedWithError:");
		// Errors retry after 2 minutes, or after 20 seconds when there is no network (code 1000).
		nextSync = new Date(System.currentTimeMillis() + errorDelay);
		if ((t instanceof LoadException) && ((LoadException)t).errorCode == 1000) {
			applyFlag(256);
			nextSync.setTime(System.currentTimeMillis() + longDelay);
		}
	}

	@Override
	public void onReady(final String localName, final String sourceDir) {
	}

	@Override
	public void onLoadStarted() { }

	@Override
	public void onFinished() {
		// Only the lower pipeline runs in the same tick, so the next UPDATE_REQUIRED can start
		// another load.
		waitStates.remove(WaitState.IN_PROGRESS);
		applyFlag(4);
		if (updatePending) {
			updatePending = false;
			// Reloads only after a catalogue-triggered load, not after entitlement-only updates.
			PuzzlePackCollection.getInstance(appContext).reloadCatalogue();
		}
		scheduleTick();
	}

	@Override
	public void onFailed(String localName, String sourceDir, String errmessage) {
		Log.e("DataManager", "contentLoaderDownloadCompletedWithError: " + localName);
	}

	@Override
	public void onLoadError(Throwable t) {
		Log.e("DataManager" , "contentLoaderSyncCompletedWithError:");
		// Ends this load and requests it again, so a later tick starts another.
		waitStates.remove(WaitState.IN_PROGRESS);
		waitStates.add(WaitState.UPDATE_REQUIRED);
	}

}
