/*
 * Static helpers for choosing storage directories and for stream, JSON and file housekeeping. The
 * app's external files directory is used only when external storage is mounted and every requested
 * subdirectory can be created and written, which is checked by creating and deleting a temporary
 * file. Otherwise internal files storage is used, and the code throws if a subdirectory cannot be
 * created there. configureStorage records one root for a whole set of subdirectories, while
 * getDirectory resolves each name on its own and caches it under a lock. The read helpers decode
 * UTF-8, join lines without separators and close their readers, ignoring close failures.
 */
package app.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FileUtils {
    /**
     * Maps a subdirectory name (null stored as "") to the directory resolved for it. Access is
     * synchronized on the map itself, and no entry is removed, so the first answer for a name is
     * kept.
     */
    private static final Map dirCache = new HashMap();
    /**
     * Volatile, so a root written by configureStorage is seen by other threads doing its null
     * check.
     */
    private static volatile File storageDir;

    public static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other state, such as read-only,
        // counts as unavailable.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    public static void configureStorage(Context context, String[] subDirNames) {
        // Only the first call that finds storageDir unset does any work; later calls return
        // without checking the names they are given.
        if (storageDir == null) {
            File dir = getExternalStorageDir(context);
            if (dir != null) {
                for (String subDirName : subDirNames) {
                    File subDir = new File(dir, subDirName);
                    // A subdirectory counts as usable only if it exists or can be made and a
                    // temporary file can be created in it; continue moves to the next name on
                    // success.
                    if (subDir.exists() || subDir.mkdir()) {
                        try {
                            // Probe that the directory is writable
                            File.createTempFile("flagfile", null, subDir).delete();
                            continue;
                        } catch (IOException e) {
                            // Not writable, fall back to internal storage
                        }
                    }
                    // One unusable subdirectory discards external storage for the whole set, so
                    // all names end up under a single root.
                    dir = null;
                    break;
                }
            }
            if (dir != null) {
                Log.i("FileUtils", "configureStorage: Using external storage");
            } else {
                Log.i("FileUtils", "configureStorage: Using internal storage");
                dir = context.getFilesDir();
                for (String subDirName : subDirNames) {
                    File subDir = new File(dir, subDirName);
                    if (!subDir.exists() && !subDir.mkdir()) {
                        // A failure on internal storage has no further fallback and surfaces as an
                        // unchecked exception.
                        throw new RuntimeException("configureStorage: Failed to create data directory - \"" + subDirName + "\" on internal storage");
                    }
                }
            }
            storageDir = dir;
        }
    }

    /**
     * Depth-first, because File.delete fails on a non-empty directory. Failures on children are
     * ignored, so the result reports only whether the top-level entry was removed; list returns
     * null when the directory cannot be read.
     */
    public static boolean deleteRecursively(File obj) {
        if (obj.isDirectory()) {
            String[] list = obj.list();
            if (list != null) {
                for (String str : list) {
                    deleteRecursively(new File(obj, str));
                }
            }
        }
        return obj.delete();
    }

    /**
     * Unlike configureStorage, this resolves each name independently, so different names can land
     * on different roots. A cached result is returned without checking storage again.
     */
    public static File getDirectory(Context context, String subDirName) {
        if (subDirName == null) {
            subDirName = "";
        }
        synchronized (dirCache) {
            if (dirCache.containsKey(subDirName)) {
                return (File) dirCache.get(subDirName);
            }
            File externalStorageDir = getExternalStorageDir(context);
            // With an empty name the external root is returned as is, without the write probe.
            if (externalStorageDir != null && !subDirName.isEmpty()) {
                File file = new File(externalStorageDir, subDirName);
                if (file.exists() || file.mkdir()) {
                    try {
                        // Probe that the directory is writable
                        File.createTempFile("flagfile", null, file).delete();
                        externalStorageDir = file;
                    } catch (IOException e) {
                        externalStorageDir = null;
                    }
                } else {
                    externalStorageDir = null;
                }
            }
            // Reached when external storage is not mounted, the subdirectory cannot be made, or
            // the probe failed; internal creation failure throws.
            if (externalStorageDir == null) {
                externalStorageDir = context.getFilesDir();
                if (!subDirName.isEmpty()) {
                    File file = new File(externalStorageDir, subDirName);
                    if (file.exists() || file.mkdir()) {
                        externalStorageDir = file;
                    } else {
                        throw new RuntimeException("configureStorage: Failed to create data directory - \"" + subDirName + "\" on internal storage");
                    }
                }
            }
            if (externalStorageDir != null) {
                dirCache.put(subDirName, externalStorageDir);
            }
            return externalStorageDir;
        }
    }

    private static File getExternalStorageDir(Context context) {
        File externalFilesDir;
        if (isExternalStorageMounted()) {
            externalFilesDir = context.getExternalFilesDir(null);
        } else {
            externalFilesDir = null;
        }
        return externalFilesDir;
    }

    /**
     * Folds every character of every string into one polynomial hash (h = h * 31 + c), with int
     * overflow wrapping. "ab" gives 97 * 31 + 98 = 3105, which is "c21". Since the strings are
     * joined without a separator, ("ab", "c") and ("a", "bc") hash alike, and negative values
     * print as eight hex digits.
     */
    public static String hashStrings(String... strings) {
        int hash = 0;
        for (String str : strings) {
            for (int i = 0; i < str.length(); i++) {
                hash = (hash * 31) + str.charAt(i);
            }
        }
        return Integer.toHexString(hash);
    }

    public static boolean hasFreeSpace(Context context, String descriptor, long size) {
        File directory = getDirectory(context, descriptor);
        // Requires more than 102400 bytes to remain after size is taken, so size 0 still needs
        // over 100 KiB free; an unresolved directory gives false.
        return directory != null && directory.getUsableSpace() - size > 102400;
    }

    /**
     * Returns null when the file cannot be opened or its content is not valid JSON; the stream is
     * closed in every case.
     */
    public static JSONObject readJsonFile(File f, StringBuilder stringBuilder) {
        FileInputStream stream = null;
        try {
            try {
                stream = new FileInputStream(f);
                JSONObject object = readJson(stream, stringBuilder);
                return object;
            } catch (FileNotFoundException e) {
                Log.e("FileUtils", "readJSON: Error opening/reading JSON file");
                return null;
            }
        } finally {
            closeInputStream(stream);
        }
    }

    public static void closeInputStream(InputStream s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    public static JSONObject readJson(InputStream inputStream, StringBuilder sb) {
        BufferedReader reader = null;
        try {
            try {
                // The available byte count, bounded between 1 KiB and 1 MiB, sets the reader
                // buffer (8192 chars above 2048, else 2048) and the capacity of a new
                // StringBuilder.
                int clamp = IntRange.clamp(inputStream.available(), 1024, 1048576);
                reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), clamp > 2048 ? 8192 : 2048);
                if (sb == null) {
                    sb = new StringBuilder(clamp);
                }
                // A caller-supplied builder is cleared first so it can be reused as scratch space;
                // after the call it holds the raw text read.
                sb.setLength(0);
                while (true) {
                    String readLine = reader.readLine();
                    if (readLine == null) {
                        JSONObject object = new JSONObject(sb.toString());
                        closeReader(reader);
                        return object;
                    }
                    // readLine drops line breaks, which JSON allows to vanish between tokens.
                    sb.append(readLine);
                }
            } catch (JSONException e) {
                Log.e("FileUtils", "readJSON: Error in JSON format\n" + e.getMessage());
                closeReader(reader);
                return null;
            } catch (UnsupportedEncodingException e) {
                Log.e("FileUtils", "readJSON: Error in encoding format");
                closeReader(reader);
                return null;
            } catch (IOException e) {
                Log.e("FileUtils", "readJSON: Error opening/reading JSON file");
                closeReader(reader);
                return null;
            }
        } catch (Throwable th) {
            closeReader(reader);
            throw th;
        }
    }

    public static void closeReader(Reader s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Returns "" for a null stream and keeps any text read before an IOException; lines are joined
     * without separators, and both reader and stream are closed.
     */
    public static String readStream(InputStream inputStream) {
        StringBuilder sb = new StringBuilder();
        if (inputStream != null) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                while (true) {
                    String readLine = reader.readLine();
                    if (readLine == null) {
                        break;
                    }
                    sb.append(readLine);
                }
            } catch (IOException e) {
                // Keep whatever was read so far
            } finally {
                closeReader(reader);
                closeInputStream(inputStream);
            }
        }
        return sb.toString();
    }

    /**
     * Close failures are swallowed so the helper can be called in finally blocks; a null stream is
     * ignored.
     */
    public static void closeOutputStream(OutputStream s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    public static void closeZipFile(ZipFile s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }
}
