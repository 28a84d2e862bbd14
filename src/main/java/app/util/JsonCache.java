/*
 * Process-wide cache of parsed JSON objects keyed by file name, filled on first request from a
 * file in a named directory or, failing that, from an app asset of the same name. Lookup, loading
 * and insertion all run under the map's lock, so concurrent callers wait on each other's I/O.
 */
package app.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class JsonCache {
    final private static JsonCache INSTANCE = new JsonCache();
    /**
     * Keys ignore dirname, so one filename asked for under two directories returns whichever was
     * cached first.
     */
    final private Map cache = new HashMap();

    private JsonCache() {
    }

    public static JsonCache getInstance() {
        return INSTANCE;
    }

    /**
     * The next getJson for this name reloads it from disk or assets.
     */
    public void evict(String fileName) {
        synchronized (cache) {
            cache.remove(fileName);
        }
    }

    public JSONObject getJson(Context context, String dirname, String filename) {
        JSONObject object = null;
        synchronized (cache) {
            if (cache.containsKey(filename)) {
                object = (JSONObject)cache.get(filename);
            } else {
                final File dir = FileUtils.getDirectory(context, dirname);
                if (dir != null) {
                    File file = new File(dir, filename);
                    if (file.exists() && file.canRead()) {
                        object = FileUtils.readJsonFile(file, null);
                    }
                }
                if (object == null) {
                    AssetManager manager = context.getAssets();
                    InputStream stream = null;
                    try {
                        stream = manager.open(filename);
                        object = FileUtils.readJson(stream, null);
                    } catch (Exception e) {
                        Log.e("JsonCache", "get: failed to locate specified file - " + e.getMessage());
                    } finally {
                        FileUtils.closeInputStream(stream);
                    }
                }
                // A failed load is not cached, so it is retried on every call.
                if (object != null) {
                    cache.put(filename, object);
                }
            }
        }
        return object;
    }
}
