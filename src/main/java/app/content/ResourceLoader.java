/*
 * Mirrors server-hosted asset directories into a local cache. A JSON directory tree is fetched,
 * each server file is compared by modification time with its cached copy, and copy or delete tasks
 * are emitted for what differs. startSync chains these steps with RxJava, runs up to six tasks at
 * a time on io threads and delivers each finished task to an optional SyncListener on the main
 * thread. A changed language forces every listed file to be downloaded again, and the stored
 * language is written only after every task of a sync succeeds.
 */
package app.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.syvorio.jigsawgenius.AppConfig;
import com.syvorio.jigsawgenius.PreferenceDefaults;
import com.syvorio.jigsawgenius.R;

import app.util.FileUtils;
import app.util.NetUtils;
import app.util.Strings;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ResourceLoader {

    private final Context context;
    /**
     * Extra entry for includeDirectories, added to the query only when not empty.
     */
    private final String directoryFilter;
    private final File cacheDir;
    /**
     * Server directory names sent as dirList; their local folders use the camel-cased form.
     */
    private final String[] directoryNames;
    private final String market;
    /**
     * Optional and settable from any thread; each callback site checks it for null.
     */
    public volatile SyncListener listener = null;
    private final SharedPreferences prefs;

    /**
     * PENDING until execute runs; notifyListener reports nothing for that state.
     */
    private enum TaskState {
        PENDING,
        SUCCESS,
        FAILED
    }

    private enum TaskType {
        COPY,
        DELETE
    }

    public ResourceLoader(Context context, String[] directoryNames, String directoryFilter) {
        this.context = context;
        this.directoryNames = directoryNames;
        this.directoryFilter = directoryFilter;
        cacheDir = FileUtils.getDirectory(context, null);
        market = PreferenceDefaults.getInstallMarket(context);
        prefs = PreferenceDefaults.getPreferences(context);
    }

    /**
     * Returns the same task, so the state set by execute travels downstream to the observer.
     */
    private Task executeTask(Task task) {
        task.execute();
        return task;
    }

    // Runs a single task on the io scheduler
    private Observable executeAsync(Task task) {
        return Observable.just(task).subscribeOn(Schedulers.io()).map(item -> executeTask((Task) item));
    }

    /**
     * Emits one task per needed change and then completes, or errors with no further tasks. It
     * runs on an io thread through startSync's subscribeOn.
     */
    private Observable synchronize(final String[] directoryNames, final String dirFilter, final String extraLang) {
        return Observable.create(emitter -> {
            StringBuilder directories = new StringBuilder();
            // The current language folder comes first, then the extra languages and the filter,
            // each only if not empty. Language fr with both of the others empty sends lang-fr.
            directories.append("lang-").append(AppConfig.language);
            if (!extraLang.isEmpty()) {
                directories.append(',').append(extraLang);
            }
            if (!dirFilter.isEmpty()) {
                directories.append(',').append(dirFilter);
            }

            JSONObject root = NetUtils.getJson("https://assets.example/shop-v4/php/get-directory-tree.php" +
                    "?platform=android" +
                    "&includeDirectories=" + directories +
                    "&dirList=" + Strings.join(",", directoryNames), 0L);
            // A null result ends the stream with the same LoadException code that startSync
            // reports when no network is available.
            if (root == null) {
                Log.e("ResourceLoader", "synchronize: query failed to read json file");
                emitter.onError(LoadException.forCode(1000));
                return;
            }

            try {
                JSONArray dirArray = root.getJSONArray("directories");
                boolean languageChanged = false;
                // The stored language is updated only once every task of the sync has succeeded
                // (see startSync), so a failed sync is redone in full by the next one.
                if (!AppConfig.language.equals(prefs.getString("jsLanguage", "en"))) {
                    languageChanged = true;
                }
                for (int i = 0; i < dirArray.length(); i++) {
                    JSONObject dirInfo = dirArray.getJSONObject(i);
                    String dirname = dirInfo.getString("name");
                    // The local folder is the camel-cased server name under cacheDir; the
                    // unchanged server name is kept for download URLs.
                    File dir = new File(cacheDir, Strings.toCamelCase(dirname, true));
                    Map<String, Pair<String, Long>> serverMap = new HashMap<>();
                    JSONArray list = dirInfo.getJSONArray("fileList");
                    for (int j = 0; j < list.length(); j++) {
                        JSONObject fileInfo = list.getJSONObject(j);
                        String serverFile = fileInfo.getString("name");
                        // Density folders such as xxhdpi/, size folders such as size-1024x768/ and
                        // two-letter lang-xx/ folders are removed, so variants map to one local
                        // path. For example, xxhdpi/icons/star.png becomes icons/star.png.
                        String localPath = serverFile.replaceAll("([xhml]+dpi/)|(size-[0-9]+x[0-9]+/)|(lang-../)", "");
                        // A variant entry always replaces an earlier one, while a plain entry is
                        // added only if its path is new. A variant therefore wins whatever the
                        // order, and among several variants of one path the last one listed wins.
                        if (!localPath.equals(serverFile) || !serverMap.containsKey(localPath)) {
                            // Compared against scanFileTimes values, which are whole seconds.
                            Long lastModified = fileInfo.getLong("lastModified");
                            serverMap.put(localPath, new Pair<>(serverFile, lastModified));
                        }
                    }
                    // A missing local folder gives an empty map, so every server file in it is
                    // copied.
                    Map<String, Long> localMap = scanFileTimes(dir, "");
                    for (String localPath : serverMap.keySet()) {
                        Pair<String, Long> serverItem = serverMap.get(localPath);
                        if (serverItem == null) {
                            continue;
                        }
                        String serverFile = serverItem.first;
                        Long serverTime = serverItem.second;
                        Long localTime = localMap.get(localPath);
                        if (languageChanged || localTime == null || localTime <= serverTime) {
                            // Skip only files whose cached copy is newer than the server's, unless the language changed.
                            // serverFile keeps the density, size and language folders; localPath has them stripped.
                            emitter.onNext(new CopyTask(serverFile, localPath, dirname));
                       }
                    }
                    // Local files whose relative path has no server entry after stripping are
                    // deleted.
                    for (String localPath : localMap.keySet()) {
                        if (!serverMap.containsKey(localPath)) {
                            emitter.onNext(new DeleteTask(localPath, dirname));
                        }
                    }
                }
                // Reached after every directory is processed. A JSON error partway through errors
                // the stream after the tasks already emitted.
                emitter.onComplete();
            } catch (Exception e) {
                Log.e("ResourceLoader", "synchronize: exception in JSON file");
                emitter.onError(e);
            }
        });
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The trailing
     * separator keeps a sibling such as music2 from passing for music, and a path equal to base
     * itself is rejected. A null base means the current directory, and an IOException counts as
     * outside.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = (base != null ? base : new File("")).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Walks dir recursively and keys each regular file by its path relative to the first dir, with
     * / between folders, the same form as the stripped server paths. A missing folder, or one
     * whose listing returns null, yields an empty map.
     */
    private Map<String, Long> scanFileTimes(File dir, String prefix) {
        Map<String, Long> result = new HashMap<>();
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File file : children) {
                    String name = file.getName();
                    if (name.isEmpty() || name.equals(".") || name.equals("..")) {
                        continue;
                    }
                    if (file.isFile()) {
                        result.put(prefix + name, file.lastModified() / 1000L);
                    } else if (file.isDirectory()) {
                        result.putAll(scanFileTimes(file, prefix + name + "/"));
                    }
                }
            }
        }
        return result;
    }

    /**
     * One sync step: execute does the work on an io thread and records the outcome in state, and
     * notifyListener later reports that outcome on the main thread.
     */
    private abstract static class Task {
        final TaskType type;
        TaskState state;

        Task(TaskType type) {
            this.type = type;
            state = TaskState.PENDING;
        }

        protected abstract void execute();
        protected abstract void notifyListener();

        @NonNull
        @Override
        public String toString() {
            return type.toString();
        }
    }

    private class CopyTask extends Task {

        final String remoteName;
        final String directoryName;
        final String localPath;

        CopyTask(String remoteName, String localPath, String directoryName) {
            super(TaskType.COPY);
            this.remoteName = remoteName;
            this.localPath = localPath;
            this.directoryName = directoryName;
        }

        @Override
        public void execute() {
            File dirFile = new File(cacheDir, Strings.toCamelCase(directoryName, true));
            File file = new File(dirFile, localPath);
            if (!isWithin(dirFile, file) || !isWithin(cacheDir, file)) {
                Log.w("ResourceLoader", "CopyTask: process: invalid file path - " + localPath);
                this.state = TaskState.FAILED;
                return;
            }
            // The URL uses the server directory name and remoteName with its variant folders,
            // while the file is written at the stripped local path.
            String fileUrl = "https://assets.example/shop-v4/" + directoryName + "/" + remoteName +
                    "?market=" + market + "&lang=" + AppConfig.language + "&opts=A";
            // Success is assumed and changed to FAILED only for a FAILURE status; any other
            // download result counts as success.
            this.state = TaskState.SUCCESS;
            NetUtils.DownloadResult result;
            result = NetUtils.downloadFile(file, fileUrl, null);
            switch (result.status) {
                case FAILURE:
                    Log.w("ResourceLoader", "CopyTask: process: failed to download - " + file.getName());
                    this.state = TaskState.FAILED;
                    break;
                default:
                    break;
            }
        }

        @Override
        public void notifyListener() {
            if (listener == null) {
                return;
            }
            switch (this.state) {
                case SUCCESS:
                    listener.onFileCopied(localPath, Strings.toCamelCase(directoryName, true));
                    break;
                case FAILED:
                    listener.onCopyFailed(localPath, Strings.toCamelCase(directoryName, true), "Download Failed");
                    break;
                default:
                    break;
            }
        }

    }

    private class DeleteTask extends Task {

        final String directoryName;
        final String localPath;

        DeleteTask(String localPath, String directoryName) {
            super(TaskType.DELETE);
            this.localPath = localPath;
            this.directoryName = directoryName;
        }

        @Override
        public void execute() {
            File dirFile = new File(cacheDir, Strings.toCamelCase(directoryName, true));
            File file = new File(dirFile, localPath);
            if (!isWithin(dirFile, file) || !isWithin(cacheDir, file)) {
                state = TaskState.FAILED;
                return;
            }
            state = TaskState.SUCCESS;
            if (file.exists()) {
                file.delete();
            }
        }

        @Override
        public void notifyListener() {
            if (listener == null) {
                return;
            }
            switch (this.state) {
                case SUCCESS:
                    listener.onFileDeleted(localPath, Strings.toCamelCase(directoryName, true));
                    break;
                case FAILED:
                    listener.onDeleteFailed(localPath, Strings.toCamelCase(directoryName, true), "Delete Failed");
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * The main thread receives every callback except onSyncStarted and the no-network onSyncError,
     * which run on the thread that calls startSync.
     */
    public interface SyncListener {
        void onSyncStarted();
        void onSyncError(Throwable e);
        void onSyncComplete();
        void onCopyFailed(String localPath, String directoryName, String reason);
        void onFileCopied(String localPath, String directoryName);
        void onDeleteFailed(String localPath, String directoryName, String reason);
        void onFileDeleted(String localPath, String directoryName);
    }

    /**
     * Returns at once and the sync runs in the background; a second call starts a separate sync
     * with its own success tracking.
     */
    public void startSync() {

        // Without a network the listener gets the error immediately and no query is made.
        if (!NetUtils.isNetworkAvailable(context)) {
            if (listener != null) {
                listener.onSyncError(LoadException.forCode(1000));
            }
            return;
        }

        String extraLanguages = context.getResources().getString(R.string.asset_extra_languages);

        // flatMap without delayed errors runs at most six tasks at once, and a query or JSON error
        // is passed on right away with no onSyncComplete after it.
        synchronize(directoryNames, directoryFilter, extraLanguages)
                .subscribeOn(Schedulers.io())
                .flatMap(task -> executeAsync((Task) task), false, 6)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    // Cleared by the first task that does not end in SUCCESS.
                    boolean allSucceeded = true;

                    @Override
                    public void onSubscribe(Disposable d) {
                        if (listener != null) {
                            listener.onSyncStarted();
                        }
                    }
                    @Override
                    public void onNext(Object task) {
                        if (((Task) task).state != TaskState.SUCCESS) {
                            allSucceeded = false;
                        }
                        ((Task) task).notifyListener();
                    }
                    @Override
                    public void onError(Throwable e) {
                        if (listener != null) {
                            listener.onSyncError(e);
                        }
                    }
                    @Override
                    public void onComplete() {
                        // Completion is reported even when some tasks failed; onNext has already
                        // reported each failure to the listener.
                        if (allSucceeded) {
                            prefs.edit().putString("jsLanguage", AppConfig.language).apply();
                        }
                        if (listener != null) {
                            listener.onSyncComplete();
                        }
                    }
                });
    }

}
