package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for blocking HTTP downloads, text and JSON fetches, and JSON posts. The class is
 * abstract so it is never instantiated.
 */
abstract public class NetUtils
    {
    //
    // Public Interface classes
    //

    public  interface ProgressListener
        {
        /**
         * Callback for download progress percentage (pct).
         *
         * @param pct floating point value [0..1] representing download progress, expressed
         *            as a fraction of total
         */
        public void onProgress(float pct);
        }

    /**
     * Outcome of a download. NOT_MODIFIED means the server answered 304 and no data was written.
     */
    public enum DownloadStatus
        {
        SUCCESS,
        NOT_MODIFIED,
        FAILURE
        }

    /**
     * This class captures the results of the file download process.
     *
     * <p><strong>Reading the result:</strong>
     *
     * <p>The first step in the reading the result is to check for a failure status:
     *
     * <blockquote><pre>
     *     if (dr.status == DownloadStatus.FAILURE)
     *     {
     *         // handle failure here
     *         displayError(dr.message, dr.detail);
     *     )
     * </pre></blockquote>
     *
     * On failure, providing the user with an error message will facilitate diagnosis.  The
     * {@code message} field is human readable and the {@code detail} string can represent some
     * additional detail such as a http response message.
     *
     */
    public static class DownloadResult
        {
        /**
         * The status is always set. The message and detail fields are null for SUCCESS and
         * NOT_MODIFIED results.
         */
        public final DownloadStatus status;
        public final String message;
        public final String detail;

        //
        // Shared singleton results
        //

        private static final DownloadResult successResult =
            new DownloadResult(DownloadStatus.SUCCESS);

        /**
         * Every field is final, so one shared instance per status can be handed to all callers.
         */
        private static final DownloadResult notModifiedResult =
            new DownloadResult(DownloadStatus.NOT_MODIFIED);


        //
        // Constructors
        //

        DownloadResult(DownloadStatus status)
            {
            this.status = status;
            this.message = null;
            this.detail = null;
            }

        public static DownloadResult failure(String message)
            {
            return failureWithDetail(message, null);
            }

        public static DownloadResult failureWithDetail(String message, String detail)
            {
            return new DownloadResult(DownloadStatus.FAILURE, message, detail);
            }

        public static DownloadResult notModified()
            {
            return notModifiedResult;
            }

        public static DownloadResult success()
            {
            return successResult;
            }

        DownloadResult(DownloadStatus status, String message, String detail)
            {
            this.status = status;
            this.message = message;
            this.detail = detail;
            }
        }

    //
    // Server setting
    //

    /**
     * The one setting that points every request at another server: the system property
     * {@value #SERVER_SETTING}, holding a base such as "http://127.0.0.1:8080". Unset or empty
     * (the default), each request goes to the host its URL names. Set, the scheme and host of
     * the URL are replaced by the base and its path and query are kept.
     */
    public static final String SERVER_SETTING = "jigsaw.server";

    /**
     * Returns the URL a request for urlS goes to, following {@link #SERVER_SETTING}. For example
     * with "http://127.0.0.1:8080" set, "https://assets.example/shop-v4/json/a.json" becomes
     * "http://127.0.0.1:8080/shop-v4/json/a.json".
     */
    public static String serverUrl(final String urlS)
        {
        String base = System.getProperty(SERVER_SETTING, "");
        if (base.isEmpty())
            {
            return urlS;
            }
        if (base.endsWith("/"))
            {
            base = base.substring(0, base.length() - 1);
            }
        return urlS.replaceFirst("^[A-Za-z]+://[^/?#]*", java.util.regex.Matcher.quoteReplacement(base));
        }

    //
    // Utility methods
    //

    public static DownloadResult downloadFile(final File dst, final String urlS,
                    final ProgressListener listener)
        {
        // Passing 0 sends no If-Modified-Since header, so this call never yields NOT_MODIFIED from
        // a conditional request.
        return downloadAtomically(dst, urlS, 0, listener);
        }

    /**
     * This method downloads a target file into temporary copy of the destination
     * File.
     *
     * <p>This is a blocking method.
     *
     * <p>See usage description in {@link DownloadResult}
     *
     * @param dstFile The file to which the downloaded data is written
     * @param urlS  The URL (http) of the file to download
     * @param ifModifiedDate The date to check against for file update
     * @param listener Progress information for the download operation.  If no progress is
     *                 required then then this may value may be set to null.
     * @return Class {@link DownloadResult} which captures the download result.   This class
     * provides a success or failure status to allow the client to respond appropriately.
     */
    public static DownloadResult downloadAtomically(
        final File dstFile, final String urlS,
        final long ifModifiedDate, final ProgressListener listener)
        {
        // These are declared outside the try so the finally block can remove the temp file and
        // supply a fallback result.
        File tempFile = null;
        DownloadResult result = null;
        try
            {
            // Download file to 'temp' file then perform an atomic rename once which prevents
            // data corruption for both read and write operations.
            tempFile = new File(dstFile.getPath() + ".tmp");

            // Data goes to the destination path with ".tmp" appended, for example "a.bin" becomes
            // "a.bin.tmp".
            result = fetchToFile(tempFile, urlS, ifModifiedDate, listener);

            // A NOT_MODIFIED or FAILURE result leaves any existing dstFile untouched.
            if (result.status == DownloadStatus.SUCCESS)
                {
                // If there is an existing file, in an attempt to provide more informative error
                // status, remove it.
                if (dstFile.exists())
                    {
                    // The old file is removed first so that a delete failure and a rename failure
                    // are reported as separate messages.
                    if (!dstFile.delete())
                        {
                        throw new IOException("IO Error - Unable to delete existing file");
                        }
                    }
                if (!tempFile.renameTo(dstFile))
                    {
                    throw new IOException("IO Error - Unable to rename file");
                    }
                }
            }
        catch (IOException | SecurityException io)
            {
            // A SecurityException from the File operations is also turned into a FAILURE result
            // rather than escaping to the caller.
            result = DownloadResult.failureWithDetail(
                Strings.nullToEmpty(io.getLocalizedMessage()),
                io.getMessage());
            }
        catch (IllegalArgumentException iae)
            {
            result = DownloadResult.failureWithDetail("Illegal argument exception",
                iae.getLocalizedMessage());
            }
        finally
            {
            if (tempFile != null)
                {
                // After a successful rename the temp file no longer exists, so this only removes
                // leftover partial data. The return value is ignored.
                tempFile.delete();
                }
            // This guarantees a non-null result is always returned.
            if (result == null)
                {
                result = DownloadResult.failure("Unidentified error occurred");
                }
            }
        return result;
        }

    /**
     * This method downloads the specified file.
     *
     * <p>This is a blocking method.
     *
     * @param destFile The file to write the downloaded data to
     * @param urlS The url of the file to download
     * @param ifModifiedDate The date to check against for file update
     * @return A DownloadResult. See usage description in {@link DownloadResult}
     */
    public static DownloadResult fetchToFile(File destFile, String urlS, long ifModifiedDate,
                                              ProgressListener listener)
        {
        URL url;
        HttpURLConnection urlc = null;
        BufferedInputStream is = null;
        FileOutputStream os = null;
        DownloadResult dr = null;
        try
            {
            url = new URL(serverUrl(urlS));
            urlc = (HttpURLConnection) url.openConnection();
            // A value of 0 or less means an unconditional request.
            if (ifModifiedDate > 0)
                {
                urlc.setIfModifiedSince(ifModifiedDate);
                }
            // The connect timeout is 20 s. The read timeout is 30 s, measured between reads rather
            // than for the whole transfer.
            urlc.setConnectTimeout(20 * 1000);
            urlc.setReadTimeout(30 * 1000);
            // This call sends the request, so the header and timeouts above must be set before it.
            switch (urlc.getResponseCode())
                {
                case 200:
                    {
                    // This returns -1 when the server sends no length. It is stored as a float so
                    // the progress division below is floating point.
                    float total = urlc.getContentLength();
                    is = new BufferedInputStream(urlc.getInputStream(), 8192); // NOLINT
                    // Missing parent directories are created before the output file is opened.
                    final File parentDir = destFile.getParentFile();
                    if (parentDir != null && !parentDir.exists())
                        {
                        if (!parentDir.mkdirs())
                            {
                            throw new IOException("Failed to create parent directory");
                            }
                        }
                    os = new FileOutputStream(destFile);
                    final int KILOBYTE = 8192; // NOLINT
                    byte[] data = new byte[KILOBYTE];
                    float count;
                    float progress = 0;
                    int lastProgress = 0;
                    // read returns -1 at end of stream. The count is cast back to int for write.
                    while ((count = is.read(data)) != -1)
                        {
                        progress += count;
                        os.write(data, 0, (int) count);

                        if (listener != null && total > 0)
                            {
                            // For example, 4096 bytes read of 16384 gives pct 0.25 and intpct 25.
                            float pct = progress / total;
                            int intpct = (int) (pct * 100);
                            // The listener fires only when the whole percentage changes, so a
                            // large file produces about 100 callbacks rather than one per buffer.
                            if (intpct != lastProgress)
                                {
                                listener.onProgress(pct);
                                lastProgress = intpct;
                                }
                            }
                        }

                    // Storage to devices may be cached internally.  The
                    // sync forces a write the the disk device. If this
                    // fails, leave before attempting another write to avoid
                    // compounding the error.
                    os.flush();
                    // A sync failure throws SyncFailedException, which is caught separately below.
                    os.getFD().sync();
                    os.close();
                    // Clearing os tells the finally block that the file is complete. If os is
                    // still set there, the partial file is deleted.
                    os = null;
                    dr = DownloadResult.success();
                    break;
                    }

                // A 304 is expected only when an If-Modified-Since header was sent.
                case HttpURLConnection.HTTP_NOT_MODIFIED:
                    {
                    // File on server is not newer
                    dr = DownloadResult.notModified();
                    break;
                    }

                // Any status other than 200 or 304 is a failure. The HTTP response message is kept
                // as the detail.
                default:
                    {
                    dr = DownloadResult.failureWithDetail("Remote server error",
                        urlc.getResponseMessage());
                    break;
                    }
                }
            }
        catch (MalformedURLException mue)
            {
            dr = DownloadResult.failureWithDetail("Bad URL exception", urlS);
            }
        catch (java.net.SocketTimeoutException ste)
            {
            dr = DownloadResult.failure("Network timeout exception");
            }
        catch (java.io.SyncFailedException sfe)
            {
            dr = DownloadResult.failureWithDetail("Failed to sync file to storage",
                sfe.getLocalizedMessage());
            }
        catch (java.io.IOException io)
            {
            Log.e("NetUtils", "downloadFile: IO Error _ " + io.getMessage());
            // describeIoError turns out-of-space conditions into a specific message.
            dr = DownloadResult.failureWithDetail(describeIoError(io), io.getMessage());
            }
        finally
            {
            // os is non-null only if an exception left the write loop or sync before completion.
            if (os != null)
                {
                FileUtils.closeOutputStream(os);
                destFile.delete();
                }
            FileUtils.closeInputStream(is);
            if (urlc != null)
                {
                urlc.disconnect();
                }
            // This guarantees a non-null result is always returned.
            if (dr == null)
                {
                dr = DownloadResult.failure("Unidentified error occurred");
                }
            }
        return dr;
        }


    /**
     * Returns null when the fetch fails or the body is not a JSON object.
     */
    public static JSONObject getJson(final String urlS, long ifModifiedDate)
        {
        String s = getText(urlS, ifModifiedDate);
        if (s != null)
            {
            try
                {
                return new JSONObject(s);
                }
            catch (JSONException je)
                {
                Log.w("NetUtils", "getJson: failed to get valid JSON object - " + urlS);
                }
            }
        return null;
        }
    /**
     * Fetch the contents of a text file at the URL, urlS, and return a string containing
     * the contents of the file.  This is a blocking method.
     *
     * @param urlS The url pointing to the text file to retrieve
     * @return a string containing the lines of the file joined without line separators,
     * or null on failure
     */
    public static String getText(final String urlS, long ifModifiedDate)
        {
        URL url;
        HttpURLConnection urlc = null;
        InputStream is = null;
        BufferedReader reader = null;
        try
            {
            url = new URL(serverUrl(urlS));
            urlc = (HttpURLConnection) url.openConnection();
            if (ifModifiedDate > 0)
                {
                urlc.setIfModifiedSince(ifModifiedDate);
                }
            urlc.setConnectTimeout(20 * 1000);
            urlc.setReadTimeout(30 * 1000);
            switch (urlc.getResponseCode())
                {
                case 200:
                    {
                    is = urlc.getInputStream();
                    // The body is always decoded as UTF-8, whatever charset the server declares.
                    reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    StringBuilder buffer = new StringBuilder(1024);
                    buffer.setLength(0);
                    String line;
                    // readLine strips line terminators, so "a\nb" becomes "ab".
                    while ((line = reader.readLine()) != null)
                        {
                        buffer.append(line);
                        }
                    return buffer.toString();
                    }

                // Any status other than 200, including 304 for a conditional request, makes the
                // method return null.
                default:
                    {
                    break;
                    }
                }
            }
        catch (MalformedURLException mue)
            {
            Log.e("NetUtils", "getTextFile: bad URL" + urlS);
            }
        catch (java.net.SocketTimeoutException ste)
            {
            Log.e("NetUtils", "getTextFile: Timeout Exception: " + ste.getLocalizedMessage());
            }
        catch (java.io.IOException io)
            {
            Log.e("NetUtils", "getTextFile: IO Exception: " + io.getLocalizedMessage());
            }
        finally
            {
            FileUtils.closeReader(reader);
            FileUtils.closeInputStream(is);
            if (urlc != null)
                {
                urlc.disconnect();
                }
            }
        return null;
        }


    public static boolean isNetworkAvailable(final Context context)
        {
        final ConnectivityManager cm =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo ni = cm.getActiveNetworkInfo();
        return ((ni != null) && (ni.isConnected()));
        }

    /**
     * A JSONException is swallowed here, so the caller may receive an object missing some keys.
     */
    private static void putError(JSONObject json, int responseStatus, int errorCode,
                                 String message, int retryHint)
        {
        try
            {
            json.put("serverResponse", responseStatus);
            json.put("errorCode", errorCode);
            json.put("errorMessage", message);
            json.put("retryHint", retryHint);
            }
        catch (JSONException ignored)
            {
            }
        }

    /**
     * Always returns a non-null object. On success it holds "serverResponse" and "response". On
     * error it holds "errorCode" 100 for a bad JSON reply, 110 for a bad URL or 120 for an I/O
     * error, along with "retryHint".
     */
    public static JSONObject postJson(String urlS, String json, boolean compress)
        {
        JSONObject out = new JSONObject();
        URL url;
        HttpURLConnection connection = null;
        InputStream is = null;
        OutputStream os = null;
        BufferedReader rd = null;

        try
            {
            String line;
            url = new URL(serverUrl(urlS));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(20 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json");
            // Request headers must be set before connect() is called.
            if (compress)
                {
                connection.setRequestProperty("Content-Encoding", "gzip");
                connection.connect();
                os = new GZIPOutputStream(connection.getOutputStream());
                }
            else
                {
                connection.connect();
                os = connection.getOutputStream();
                }
            os.write(json.getBytes("UTF-8"));
            // Closing the stream ends the request body, and for gzip it also writes the trailer.
            // This must happen before the response is read.
            os.close();
            is = connection.getInputStream();
            rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder response = new StringBuilder(1024);
            response.setLength(0);
            while ((line = rd.readLine()) != null)
                {
                response.append(line);
                }
            // The response code is recorded only after the whole body has been read.
            out.put("serverResponse", connection.getResponseCode());
            JSONObject jsonResponse;
            jsonResponse = new JSONObject(response.toString());
            out.put("response", jsonResponse);
            }
        catch (JSONException je)
            {
            Log.e("NetUtils", "postJson: Malformed JSON response");
            putError(out, 503, 100, "Bad JSON Formatted response", 2);
            }
        catch (MalformedURLException mue)
            {
            Log.e("NetUtils", "postJson:MalformedURLException: " + mue.getMessage());
            putError(out, 503, 110, mue.getMessage(), 0);
            }
        catch (IOException ioe)
            {
            Log.e("NetUtils", "postJsonIOException: " + ioe.getMessage());
            // I/O errors get a retryHint of Integer.MAX_VALUE, compared with 2 for a bad JSON
            // reply and 0 for a bad URL.
            putError(out, 503, 120, ioe.getMessage(), Integer.MAX_VALUE);
            }
        finally
            {
            FileUtils.closeOutputStream(os);
            FileUtils.closeReader(rd);
            FileUtils.closeInputStream(is);
            if (connection != null)
                {
                connection.disconnect();
                }
            }
        return out;
        }

    /**
     * Running out of space is detected either from an ENOSPC errno in the cause or from the
     * message text.
     */
    private static String describeIoError(IOException io)
        {
        if (io.getCause() instanceof ErrnoException)
            {
            if (((ErrnoException) io.getCause()).errno == OsConstants.ENOSPC)
                {
                return "IO Error - Out of space";
                }
            }
        if (io.getMessage() == null)
            {
            return "IO Error - Unknown exception";
            }
        // The match is a case-insensitive substring test on the message.
        if (io.getMessage().toLowerCase().matches(".*enough space.*"))
            {
            return "IO Error - Out of space";
            }
        return "IO Error - File system or Network Error";
        }
    }
