package app.content;

import android.content.Context;
import android.util.Log;

import com.syvorio.jigsawgenius.Catalogue;
import com.syvorio.jigsawgenius.EntitlementManager;
import com.syvorio.jigsawgenius.PuzzlePackCollection;
import com.syvorio.jigsawgenius.R;
import com.syvorio.jigsawgenius.Notifier;
import com.syvorio.jigsawgenius.Notifier.UserEvent.Severity;

import ui.ToastUtil;
import app.util.FileUtils;
import app.util.NetUtils;
import app.util.Strings;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.List;

/**
 * ContentLoader downloads theme packs into the app's ThemePacks directory
 * based on entitlement status.
 * <p>
 * Responsibilities:
 * <ul>
 * <li>Discover packs from the catalogue.</li>
 * <li>Remove packs that the entitlement policy no longer allows.</li>
 * <li>Download packs that are missing or out of date, with at most 15 promo packs per run.</li>
 * <li>Post notifications to {@link Notifier} on changes.</li>
 * </ul>
 * <p>
 * <b>Lifecycle:</b> Created by {@link DataManager}, which sets the {@code Listener}.
 * Call {@link #load(Context)} at the start of a load/sync operation.
 */
public final class ContentLoader {

	/* Callback interface notified of load lifecycle events.
	 */
	public interface Listener {
		/** Called once before any work begins. */
		void onLoadStarted();

		/** Called when a single pack task fails. */
		void onFailed(String resource, String directory, String message);

		/** Called on all tasks being processed. */
		void onFinished();

		/** Called when a pack task succeeds. */
		void onReady(String resource, String directory);

		/** Called if an exception occurs during processing */
		void onLoadError(Throwable t);

	}

	/**
	 * Volatile because load() and the observer callbacks may run on different threads; each
	 * callback rechecks for null before use.
	 */
	public volatile Listener listener = null;

	/* Context used for file-system access and catalogue queries. */
	private final Context context;

	/* The ThemePacks directory where packs are stored. */
	private final File packDir;

	/* Singleton instances — obtained once at construction. */
	private final EntitlementManager entitlements;
	private final Notifier notifier;

	/* Lifecycle phase for content loading pipeline. */
	private enum TaskState {
		PENDING, /* Task has been created. */
		SUCCESS, /* Task has been completed. */
		FAILED /* Task has failed. */
	}

	/* The action a task performs on its resource. */
	private enum TaskType {
		COPY, /* Download the pack. */
	}

	/* A unit of work in the asset-loading pipeline.
	 *
	 * <p>Each task targets a single resource and
	 * tracks its own lifecycle state.
	 */
	private static class Task {
		final TaskType type;
		final String resource;
		final File file;
		final String directory;
		final boolean reportsProgress;
		TaskState state;

		Task(TaskType type, String resource, File file, String directory, boolean reportsProgress) {
			this.type = type;
			this.resource = resource;
			this.file = file;
			this.directory = directory;
			this.reportsProgress = reportsProgress;
			this.state = TaskState.PENDING;
		}

		/**
		 * Promo status comes from the file name prefix, so it matches only when the promo pack
		 * name starts with "promo".
		 */
		boolean isPromo() {
			return file.getName().startsWith("promo");
		}

		void setState(TaskState state) {
			this.state = state;
		}

		@Override
		public String toString() {
			return type + " " + file.getName() + " from directory " + directory;
		}
	}

	/* Constructor — stores context and initialises singleton references.
	 */
	ContentLoader(Context context) {
		this.context = context;

		packDir = FileUtils.getDirectory(context, "ThemePacks");

		/* Obtain singleton references once. */
		entitlements = EntitlementManager.getInstance(context);
		notifier = Notifier.getInstance(context);
	}

	/** Reports download progress for the task's pack. */
	private void reportProgress(Task task, float fraction) {
		ToastUtil.showProgress(context, task.directory, fraction);
	}

	private ObservableSource createTask(Task task) {
		// Each task downloads on its own scheduler thread, so downloads run concurrently with the
		// emitter.
		return Observable.just(task).subscribeOn(Schedulers.io())
				.map(this::download);
	}

	/**
	 * Emits a task for each entitled pack that is missing or out of date,
	 * then completes.
	 */
	private void copyPacks(ObservableEmitter emitter) {
		var catalogue = Catalogue.instance;
		var packCollection = PuzzlePackCollection.getInstance(context);
		var userPacks = packCollection.getPacks();

		// Must run before applyPolicy so the policy sees the first-used baseline.
		entitlements.initFromFirstUsed();

		/* Remove packs whose subscription has expired. */
		var stale = entitlements.applyPolicy(catalogue, userPacks);
		// Removal happens before the scan so removed packs are treated as absent and can be
		// downloaded again.
		if (!stale.isEmpty()) {
			packCollection.removePacks(stale);
			/* Re-fetch after removal. */
			userPacks = packCollection.getPacks();
		}

		/* Find all ad-keyed entries in the entitlement map that need action. */
		var needsAction = entitlements.findMatching(
				(key, flags) -> EntitlementManager.isAdKey(key) && !EntitlementManager.hasDeferredFlag(flags)
						&& (!EntitlementManager.isNestedKey(key) || EntitlementManager.isDismissedState(flags)));

		/* Partition so that non-promo (non-dismissed) entries are processed first. */
		var ordered = partitionNames(needsAction);

		/* Single pass: queue operations and handle capacity inline. */
		int promoEnqueued = 0;
		// Non-dismissed entries come first, so the promo cap of 15 never crowds out a full pack.
		for (var ipackName : ordered) {
			var productDesc = catalogue.getPack(ipackName);
			if (productDesc == null) {
				continue;
			}

			// A zero state means no entitlement record, so nothing is downloaded for it.
			int flags = entitlements.getState(ipackName, 0);
			if (flags == 0) {
				continue;
			}

			var userPack = PuzzlePackCollection.findPackIn(userPacks, ipackName);
			// A pack is current when its version is at least the catalogue's and its promo status
			// matches the dismissed flag; a promo pack must also be no older than the promo date.
			boolean rightPack = userPack != null && userPack.getVersion() >= productDesc.getVersion()
					&& !(userPack.isPromo() ^ EntitlementManager.isDismissedState(flags));
			// userPack is non-null here whenever rightPack is still true, because the &&
			// short-circuits.
			rightPack = rightPack && (!userPack.isPromo() || userPack.getLastModified() >= productDesc.getPromoDate());
			if (rightPack) {
				continue;
			}

			boolean isDismissed = EntitlementManager.isDismissedState(flags);

			if (isDismissed) {
				// At most 15 promo downloads per run; further dismissed entries wait for a later
				// load.
				if (promoEnqueued >= 15) {
					continue;
				}
				promoEnqueued++;
			}

			var filename = isDismissed
					? productDesc.getPromoPackName()
					: productDesc.getPackName();
			var file = new File(packDir, filename);

			// Only full packs report progress; promo downloads run silently.
			emitter.onNext(new Task(TaskType.COPY, ipackName, file, productDesc.getName(), !isDismissed));
		}

		emitter.onComplete();
	}

	/* Partition keys so that non-dismissed (non-promo) entries come first. */
	private String[] partitionNames(List<String> keys) {
		// Dismissed keys fill from the back, so their relative order is reversed; every slot is
		// filled because each key takes exactly one.
		var partitioned = new String[keys.size()];
		int front = 0;
		int back = partitioned.length - 1;

		for (var key : keys) {
			if (entitlements.isDismissed(key))
				partitioned[back--] = key;
			else
				partitioned[front++] = key;
		}

		return partitioned;
	}

	private Task download(Task task) {
		var file = task.file;

		// Stays SUCCESS unless a failure branch sets FAILED; a status other than FAILURE or
		// SUCCESS counts as success.
		var taskState = TaskState.SUCCESS;
		switch (task.type) {
		case COPY -> {
			var url = "https://downloads.example/shop-v4/theme-packs/" + file.getName();
			NetUtils.ProgressListener reporter;
			if (task.reportsProgress) {
				reporter = fraction -> reportProgress(task, fraction);
			} else {
				reporter = null;
			}
			var downloadState = NetUtils.downloadFile(file, url, reporter);
			switch (downloadState.status) {
			case FAILURE:
				Log.w("ContentLoader", "processTask: failed to download - " + file.getName());
				notifier.add(Severity.ERROR,
						context.getString(R.string.copy_failed, task.directory, downloadState.message),
						downloadState.detail);
				taskState = TaskState.FAILED;
				break;
			case SUCCESS:
				/* Import via PuzzlePackCollection. */
				var packCollection = PuzzlePackCollection.getInstance(context);
				if (packCollection.importPack(task.resource, file)) {
					if (!task.isPromo()) {
						notifier.log(Severity.INFO,
								context.getString(R.string.copied_resource, task.directory));
					}
				} else {
					/* Import failed: remove the corrupt file */
					file.delete();
					notifier.log(Severity.ERROR,
							context.getString(R.string.copy_failed, task.directory, "corrupt file"));
					taskState = TaskState.FAILED;

				}
				break;
			default:
			}
		}
		}
		task.setState(taskState);
		return task;
	}

	private Observable createSource() {
		return Observable.create(emitter -> {
			copyPacks(emitter);
		});
	}

	/**
	 * Errors are reported through listener.onLoadError rather than thrown; code 1000 lets DataManager
	 * retry sooner.
	 */
	public void load(Context context) {
		/* Skip if no network is available — downloads would fail. */
		if (!NetUtils.isNetworkAvailable(context)) {
			if (listener != null)
				listener.onLoadError(LoadException.forCode(1000));
			return;
		}

		if (packDir == null) {
			if (listener != null)
				listener.onLoadError(null);
			return;
		}

		/* Build the reactive pipeline: source tasks → download. */
		createSource()
				.subscribeOn(Schedulers.io())
				.flatMap(task -> createTask((Task) task), false, 3)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer() {
					// Runs on the main thread; a failure reports a null message.
					public void onTaskDone(Task task) {
						if (listener == null)
							/* No work if no-one listening. */
							return;
						if (task.type == TaskType.COPY) {
							if (task.state == TaskState.SUCCESS) {
								if (listener != null)
									listener.onReady(task.file.getName(),
											Strings.toCamelCase(task.directory, true));
							} else
							if (listener != null)
								listener.onFailed(task.file.getName(),
										Strings.toCamelCase(task.directory, true), null);

						}
					}

					@Override
					public void onNext(Object o) {
						onTaskDone((Task) o);
					}

					@Override
					public void onSubscribe(Disposable d) {
						if (listener != null)
							listener.onLoadStarted();
					}

					@Override
					public void onComplete() {
						if (listener != null)
							listener.onFinished();
					}

					@Override
					public void onError(Throwable e) {
						if (listener != null)
							listener.onLoadError(e);
					}
				});
	}

}
