/*
 * Sends POST requests with a fixed or chunked body and reads the reply as text, checks Wi‑Fi and
 * general connectivity, and downloads files over HTTP or through the Dropbox client into local
 * paths. postBytes and postChunked call openPostStream or openPostChunkedStream, which first ask
 * isNetworkAvailable, then run configurePost to set method, TLS, content type, length mode and the
 * device id and token headers from SyncStateManager. They then write the body and hand back the
 * live response stream. Failures along this path are logged and become a null result rather than
 * an exception. After a failed post, logErrorStream reads the server's error body. Each download
 * method opens its own connection or Dropbox stream and reports progress through the listener it
 * is given.
 */
package com.zenrivio.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.BatteryManager;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.core.ByteChunkSource;
import com.zenrivio.core.EnvWriter;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.FileUtils2;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Holds no fields beyond TAG; every method is static and gets all of its inputs as parameters.
 */
public class NetworkHelper {
    private static final String TAG = NetworkHelper.class.getSimpleName();

    /**
     * Returns the whole reply as one trimmed string, or null when there is no network, the context
     * is null, or the request fails. The post flag is passed through as includeMobileNetwork, so
     * it decides whether battery and mobile-data settings apply. Line breaks are dropped because
     * readFully joins lines without separators: a reply of "a\nb " becomes "ab".
     */
    public static String postBytes(Context context, String url, byte[] body, boolean isHttpPostReuired, boolean post) {
        String retValue = null;

        try {
            // Null means no readable response was obtained, and retValue then stays null.
            InputStream is = openPostStream(context, url, body, isHttpPostReuired, post);
            if (null != is) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is,  "UTF-8"));
                retValue = readFully(reader);
                // Closing the reader also closes the underlying response stream is.
                if (null != reader) {
                    reader.close();
                }
                retValue = retValue.trim();
            }
        } catch (Exception e) {
            // Catches everything, so callers never see an exception; if close fails after reading,
            // the untrimmed text is still returned because retValue was already assigned.
            ExceptionLogger.logException(TAG, e);
        }

        /*
         * just to see data if got back
         */
        LogRouter.verbose(TAG, "postData data :" + retValue);
        return retValue;
    }

    /**
     * Follows the same flow as postBytes, but the body comes from a ByteChunkSource that is sent
     * with chunked transfer encoding, so its total length need not be known in advance. The reply
     * is logged at debug level instead of verbose.
     */
    public static String postChunked(Context context, String url,
            ByteChunkSource body, boolean isHttpPostReuired, boolean post) {
        String retValue = null;

        try {
            InputStream is = openPostChunkedStream(context, url, body, isHttpPostReuired, post);
            if (null != is) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                retValue = readFully(reader);
                // Closing the reader also closes the response stream.
                if (null != reader) {
                    reader.close();
                }
                retValue = retValue.trim();
            }
        } catch (Exception e) {
            // Like postBytes, any failure ends as a log entry; a close failure leaves the
            // untrimmed text as the result.
            ExceptionLogger.logException(TAG, e);
        }

        /*
         * just to see data if got back
         */
        LogRouter.debug(TAG, "postData data :" + retValue);
        return retValue;
    }

    /**
     * A null reader or an empty stream gives the empty string, never null. Lines are appended
     * without their terminators. The caller keeps ownership of the reader and must close it.
     */
    private static String readFully(BufferedReader reader) throws IOException {
        StringBuilder response = new StringBuilder();

        if (null != reader) {

            String line = null;

            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        }

        return response.toString();
    }

    /**
     * Must run before getOutputStream, because request method, headers and streaming mode can no
     * longer be changed once the connection is connected. Failures while setting TLS or the method
     * are only logged, and the connection carries on with whatever was already set.
     */
    @SuppressLint({ "TrulyRandom" })
    private static void configurePost(Context context, HttpURLConnection conn, int contentLen,
            boolean isSecure, boolean isHttpPostReuired) {

        // Output is needed to send the body, and input is needed to read the reply.
        conn.setDoInput(true);
        conn.setDoOutput(true);

        try {
            // Callers set isSecure from an https prefix, which matches the HttpsURLConnection
            // subclass that URL.openConnection returns for such URLs.
            if (isSecure) {
                SSLContext ctx = SSLContext.getInstance("TLS");
                // Null key and trust managers make init use the platform's default providers, with
                // a fresh SecureRandom as the source of randomness.
                ctx.init(null, null, new java.security.SecureRandom());
                ((HttpsURLConnection) conn).setSSLSocketFactory(ctx.getSocketFactory());
            }
            // An exception thrown during the TLS setup above skips this line.
            conn.setRequestMethod("POST");
        } catch (NullPointerException e) {
            ExceptionLogger.logException(TAG, e);
        } catch (ProtocolException e) {
            ExceptionLogger.logException(TAG, e);
        } catch (NoSuchAlgorithmException e) {
            ExceptionLogger.logException(TAG, e);
        } catch (KeyManagementException e) {
            ExceptionLogger.logException(TAG, e);
        } catch (IllegalArgumentException e) {
            ExceptionLogger.logException(TAG, e);
        }

        // Content type of the message
        if (isHttpPostReuired) {
            // Form-encoded when isHttpPostReuired is true and JSON otherwise; the body bytes are
            // never checked against this type.
            conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
        } else {
            conn.setRequestProperty("Content-type", "application/json");
        }

        // -1 means the length is unknown, so the body is streamed in chunks.
        if (contentLen == -1) {
            // A chunk length of 0 asks the connection to use its default chunk size.
            conn.setChunkedStreamingMode(0);
        } else {
            // The value must equal the bytes written later; openPostStream passes body.length, so
            // a 42-byte body sends Content-Length: 42.
            conn.setRequestProperty("Content-Length", "" + contentLen); // Length
                                                                        // header
        }

        // Read from SyncStateManager on every call, so a changed cached id is picked up by the
        // next request.
        String userid = SyncStateManager.getInstance(context).getCachedDeviceId();

        // Send the device id as a header.
        if (userid != null && !userid.equals("")) {
            // A null or empty id sends no header at all rather than an empty value.
            conn.setRequestProperty("deviceid", userid);
        }

        String token = SyncStateManager.getInstance(context).getProviderId();

        // Send the token as a header.
        if (token != null && !token.equals("")) {
            // The provider id goes out under the header name token, and it is left out when null
            // or empty.
            conn.setRequestProperty("token", token);
        }

        // Called last, after every header has been set on conn.
        EnvWriter.discardConnection(conn);
    }

    /**
     * Returns true only when a context is given, the connectivity service exists, and the Wi‑Fi
     * network info reports connected. A null context is logged and gives false.
     */
    public static boolean isWifiConnected(Context context) {
        boolean connected = false;

        if (context == null) {
            LogRouter.debug(TAG, "Context is null");
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (null != connectivityManager) {
                NetworkInfo networkInfo = connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                connected = (null != networkInfo && networkInfo.isConnected());
            }
        }

        return connected;
    }

    /**
     * With includeMobileNetwork false, this only asks whether the active network, of any type, is
     * connected. With it true, user settings narrow the answer: below 20% battery with low-battery
     * sync disabled it returns false, and with mobile-data downloads off only Wi‑Fi counts.
     * Example: low-battery flag set and battery at 15% gives false even on a connected Wi‑Fi.
     */
    public static boolean isNetworkAvailable(Context context, boolean includeMobileNetwork) {
        boolean connected = false;

        if (context == null) {
            LogRouter.debug(TAG, "Context is null");
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (null != connectivityManager) {
                NetworkInfo.State state = State.DISCONNECTED;

                if (includeMobileNetwork) {
                    SyncStateManager syncManager = SyncStateManager.getInstance(context);
                    if (syncManager.isDonotSyncLowBattery()) {
                        /*
                         * Get the battery level from the Intent's extra data
                         */
                        LogRouter.debug(TAG, "Print Battery Level" + getBatteryLevel(context));
                        // Compared against the 0–100 percentage from getBatteryLevel: 19 returns
                        // false, while 20 goes on to the checks below.
                        if (getBatteryLevel(context) < 20) {
                            return connected;
                        }
                    }
                    /*
                     * We are including the Mobile network and we are not
                     * allowed to download on mobile data
                     * so treat it as normal wifi check, for download the file
                     * only on WI-FI
                     */
                    if (!syncManager.isDownloadOnMobileDataEnabled()) {
                        // Returns at once and skips the active-network check below, so a connected
                        // mobile network is ignored in this case.
                        connected = (connectivityManager.getNetworkInfo(
                                ConnectivityManager.TYPE_WIFI).isConnected()) ? true : false;
                        return connected;
                    }
                }
                // With no active network the state becomes DISCONNECTED, and connected stays
                // false.
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                state = (null == activeNetworkInfo) ? State.DISCONNECTED : activeNetworkInfo
                        .getState();

                if (null != activeNetworkInfo) {
                    LogRouter.verbose(TAG, "Network state = " + activeNetworkInfo.getState());
                }
                LogRouter.verbose(TAG,
                        "isConnected, return value = " + (state != null && state == State.CONNECTED));

                // Only CONNECTED counts; CONNECTING, SUSPENDED and the other states give false.
                connected = (null == state || state != State.CONNECTED) ? false : true;
            }
        }

        return connected;
    }

    /*
     * To get the battery details from a system.
     */
    private static int getBatteryLevel(Context context) {
        // Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED broadcast without
        // registering anything, so there is nothing to unregister later.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
        // The -1 defaults mark an extra that is missing from the broadcast.
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        int batterLevel = 0;

        // Fall back to 50% when the level or the scale is missing.
        if (level == -1 || scale == -1) {
            // With this fallback of 50, the 20% low-battery check in isNetworkAvailable always
            // passes.
            batterLevel = Math.round(((float) 50.0));
        } else {
            LogRouter.debug(TAG, "print battery level" + ((float) level / (float) scale) * 100.0f);
            // Scales to a percentage and rounds: a level of 37 on a scale of 200 gives 18.5, which
            // rounds to 19.
            batterLevel = Math.round(((float) level / (float) scale) * 100.0f);
        }
        return batterLevel;
    }

    /**
     * Returns the live response stream, or null when there is no network, the context is null, or
     * an I/O error occurs; the caller must read and close it. Only the request stream is closed
     * here. The connection is not disconnected on success, so the returned stream stays readable.
     */
    public static InputStream openPostStream(Context locContext, String url,
            byte[] body, boolean isHttpPostReuired, boolean post) {

        OutputStream os = null;
        InputStream resp = null;

        boolean networkAvail = isNetworkAvailable(locContext, post);
        LogRouter.verbose(TAG, "postDataBase() networkAvailable=" + networkAvail);

        // isNetworkAvailable already returns false for a null context, so the context check here
        // is a second guard.
        if ((locContext != null) && networkAvail) {
            HttpURLConnection conn = null;
            try {
                LogRouter.verbose(TAG, "postData: sending message : url:" + url);
                conn = (HttpURLConnection) new URL(url).openConnection();

                // setup the connection
                boolean isSecure = (url.toLowerCase(Locale.US).startsWith("https")) ? true : false;
                // body must be non-null, and its length becomes the Content-Length header.
                configurePost(locContext, conn, body.length, isSecure, isHttpPostReuired);

                // Get the output stream from the connection
                os = conn.getOutputStream();
                // getOutputStream connects the request, which is why configurePost has to run
                // first; the whole array is written in one call.
                os.write(body);

                // Receive the message from the server
                LogRouter.verbose(TAG, "postData :start reading data");
                // getInputStream throws IOException for HTTP error statuses such as 404 or 500,
                // which sends control to logErrorStream.
                resp = conn.getInputStream();

            } catch (IOException e) {
                // Reads and logs the server's error body, then disconnects conn; resp stays null.
                logErrorStream(conn);
                ExceptionLogger.logException(TAG, e);
            } finally {
                try {
                    LogRouter.debug(TAG, "closing connection");
                    if (null != os) {
                        // Only the request stream is closed here, and resp is left open for the
                        // caller.
                        os.close();
                    }
                } catch (IOException e) {
                    ExceptionLogger.logException(TAG, e);
                }
            }
        } else {
            LogRouter.debug(TAG, "postData no network so returning null or context was null");
        }

        return resp;
    }

    /**
     * Works like openPostStream, but it writes body.getHeader() and then every chunk from
     * nextChunk until that returns null. Chunked streaming means no Content-Length is sent.
     */
    public static InputStream openPostChunkedStream(Context locContext, String url,
            ByteChunkSource body, boolean isHttpPostReuired, boolean post) {

        OutputStream os = null;
        InputStream resp = null;
        byte[] chunk;
        boolean networkAvail = isNetworkAvailable(locContext, post);
        LogRouter.verbose(TAG, "postDataBase() networkAvailable=" + networkAvail);

        if ((locContext != null) && networkAvail) {
            HttpURLConnection conn = null;
            try {
                LogRouter.verbose(TAG, "postData: sending message : url:" + url);
                conn = (HttpURLConnection) new URL(url).openConnection();

                // setup the connection
                boolean isSecure = (url.toLowerCase(Locale.US).startsWith("https")) ? true : false;
                // -1 tells configurePost to switch to chunked streaming instead of sending a
                // Content-Length header.
                int bodyLen = -1;
                configurePost(locContext, conn, bodyLen, isSecure, isHttpPostReuired);

                // Get the output stream from the connection
                os = conn.getOutputStream();
                // The header bytes always go out first, before any chunk.
                os.write(body.getHeader());

                int totalLen = 0;
                // Write all the data
                while ((chunk = body.nextChunk()) != null) {
                    // totalLen is used only for the log below; as an int, it wraps once the body
                    // passes Integer.MAX_VALUE bytes.
                    totalLen += chunk.length;
                    LogRouter.verbose(TAG, "writing chunk without flush ");
                    os.write(chunk);
                }
                /*
                 * Receive the message
                 */
                LogRouter.verbose(TAG, "postData :start reading data size=" + totalLen);
                // As in openPostStream, an HTTP error status throws here and leads to
                // logErrorStream.
                resp = conn.getInputStream();
            } catch (IOException e) {
                logErrorStream(conn);
                ExceptionLogger.logException(TAG, e);
            } finally {
                try {
                    LogRouter.debug(TAG, "closing connection");
                    if (null != os) {
                        os.close();
                    }
                } catch (IOException e) {
                    ExceptionLogger.logException(TAG, e);
                }
            }
        } else {
            LogRouter.debug(TAG, "postData no network so returning null or context was null");
        }

        return resp;
    }

    /**
     * Does nothing when conn is null, for example when openConnection failed, or when the server
     * sent no error body. Otherwise it logs the body and the status, then closes the reader and
     * disconnects conn, even if reading fails.
     */
    private static void logErrorStream(HttpURLConnection conn) {
        // logs the error message from the remote server
        if (conn != null) {
            InputStream is = conn.getErrorStream();
            if (is != null) {
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                    String retValue = readFully(reader);
                    // The status is read after the error body, from the response that has already
                    // been received.
                    LogRouter.error(TAG, "Resp code:" + conn.getResponseCode());
                    LogRouter.error(TAG, "ERROR Stream:" + retValue);
                } catch (IOException e) {
                    ExceptionLogger.logException(TAG, e);
                } finally {
                    FileUtils2.closeQuietly(reader);
                    conn.disconnect();
                }

            }
        }
    }

    /**
     * Sends a HEAD request with a bearer token. It returns the Content-Length header on a 200
     * reply, or -1 when that reply lacks the header. Any other status, or any exception, returns
     * 0.
     */
    public static int getContentLength(String token, String streamURL) {

        HttpURLConnection conn = null;
        int contentLength = 0;
        try {
            conn = (HttpURLConnection) new URL(streamURL).openConnection();
            // HEAD asks for headers only, so no body is transferred.
            conn.setRequestMethod("HEAD");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.connect();

            LogRouter.verbose(TAG, "Response Code " + conn.getResponseCode() + " Response Message"
                    + conn.getResponseMessage());
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                contentLength = conn.getContentLength();
            }
        } catch (Exception e) {
        }

        return contentLength;
    }

    /**
     * Copies the remote file into downloadPath in 4 KB reads, reporting progress and checking
     * isCancelled after each write. It returns the File on success or cancel and null on any
     * Dropbox or I/O error. With a null API it returns null but still calls onFinished with true.
     */
    public static File downloadDropboxFile(String dropboxFilePath, String downloadPath,
            DropboxAPI<AndroidAuthSession> mDropboxApi, TransferListener listener) {

        DropboxAPI.DropboxInputStream dpfile = null;
        BufferedOutputStream downloadStream = null;
        FileOutputStream fos = null;
        File file = null;
        boolean downloadSuccessful = true;

        if (mDropboxApi != null) {
            try {
                file = new File(downloadPath);
                // FileOutputStream below creates or truncates the file anyway, so this only
                // matters for the existence check.
                if (!file.exists()) {
                    file.createNewFile();
                }

                dpfile = mDropboxApi.getFileStream(dropboxFilePath, null);
                downloadStream = new BufferedOutputStream(new FileOutputStream(file));
                // The size from the file's metadata serves as the denominator for progress.
                long totalSize = dpfile.getFileInfo().getFileSize();
                long bytesCopied = 0;
                byte[] buffer = new byte[4096];

                if (listener != null)
                    listener.onStart();
                int bytesRead;
                while ((bytesRead = dpfile.read(buffer)) > 0) {
                    downloadStream.write(buffer, 0, bytesRead);

                    bytesCopied += bytesRead;
                    if (listener != null) {
                        // Cancellation is checked only after a buffer has been written, so up to 4
                        // KB more can land before the partial file is deleted. The returned File
                        // then points at a deleted path.
                        if (listener.isCancelled()) {
                            dpfile.close();
                            dpfile = null;
                            // Both streams are closed and set to null so that finally does not
                            // close them a second time.
                            downloadStream.close();
                            downloadStream = null;
                            downloadSuccessful = false;

                            if (!file.delete()) {
                                LogRouter.error(TAG, "Failed to delete file ");
                            }
                            // Download cancelled
                            break;
                        }
                        // Progress is skipped for the read in which a cancel is seen. Example: a
                        // 10000-byte file read as 4096, 4096 and 1808 bytes reports 4096, 8192 and
                        // then 10000.
                        listener.reportProgress(bytesCopied, totalSize);
                    }
                }
            } catch (DropboxException e) {
                ExceptionLogger.logException(TAG, e);
                downloadSuccessful = false;
                // The finally block still runs before this return, so the listener gets onFinished
                // with false.
                return null;
            } catch (FileNotFoundException e) {
                ExceptionLogger.logException(TAG, e);
                downloadSuccessful = false;
                return null;
            } catch (IOException e) {
                ExceptionLogger.logException(TAG, e);
                downloadSuccessful = false;
                return null;
            } finally {
                if (null != fos) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        ExceptionLogger.logException(TAG, e);
                    }
                }
                // This cleanup runs on success, cancel and error alike.
                if (null != dpfile) {
                    try {
                        dpfile.close();
                    } catch (IOException e) {
                        ExceptionLogger.logException(TAG, e);
                    }
                }
                if (null != downloadStream) {
                    try {
                        downloadStream.close();
                    } catch (IOException e) {
                        ExceptionLogger.logException(TAG, e);
                    }
                }
                if (listener != null) {
                    // With a listener present, onFinished fires exactly once after the streams are
                    // closed; the flag is false on cancel or error.
                    listener.onFinished(downloadSuccessful, dropboxFilePath, downloadPath);
                }
            }
        } else if (listener != null) {
            // A null API still reports completion, with the flag left at true and no file written.
            listener.onFinished(downloadSuccessful, dropboxFilePath, downloadPath);
        }
        return file;

    }

    /**
     * Downloads streamUrl with a plain GET into localFilePath using a 1 MB buffer. Progress
     * reports running byte totals only when the server sent a positive Content-Length. A completed
     * copy records an analytics event, and an IOException thrown while closing in finally also
     * reaches the caller.
     */
    public static void downloadUrlToFile(String streamUrl, String localFilePath,
            ResponseCallback listener, Context context)
            throws IOException {
        // 1048576 bytes are allocated on each call.
        int BUFFER_SIZE = 1024 * 1024; // 1M

        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;

        try {
            conn = (HttpURLConnection) new URL(streamUrl).openConnection();
            conn.connect();
            // A non-200 reply writes nothing and creates no file. I/O failures inside the try are
            // logged and rethrown; other failures are only logged.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                int contentLength = conn.getContentLength();
                is = conn.getInputStream();
                // Opening the stream creates or truncates localFilePath; if the download fails
                // partway, the partial file stays in place.
                fos = new FileOutputStream(localFilePath);
                long total = 0;
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = is.read(buffer, 0, BUFFER_SIZE)) != -1) {
                    total += read;
                    // contentLength is -1 when the header is absent, which turns progress off.
                    // onProgress gets the running total, not a percentage: reads of 1048576 and
                    // 500000 bytes report 1048576 and then 1548576.
                    if (contentLength > 0 && listener != null) {
                        listener.onProgress(total);
                    }
                    fos.write(buffer, 0, read);
                }
                // Recorded only after the copy loop reaches end-of-stream.
                AnalyticsManager.getInstance(context).trackEvent("Download",
                        "Download completed from facebook",
                        "Download completed from facebook",
                        1);
            }

        } catch (IOException e) {
            ExceptionLogger.logException(TAG, e);
            throw e;
        } catch (Exception e) {
            ExceptionLogger.logException(TAG, e);
        } finally {
            // Cleanup runs for every outcome; an IOException from a close here replaces any
            // exception already on its way out.
            if (conn != null) {
                conn.disconnect();
            }
            if (is != null) {
                is.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
    }

    // Downloads a Google Drive file to the given path
    public static void downloadGoogleDriveFile(String url, String googleDriveAuthToken,
            String filepath, ResponseCallback listener, Context context)
            throws IOException {
        // Same flow as downloadUrlToFile, but it adds a bearer Authorization header and logs every
        // write.
        int BUFFER_SIZE = 1024 * 1024; // 1M
        FileOutputStream fos = null;
        HttpURLConnection conn = null;
        InputStream is = null;

        LogRouter.verbose("GoogleDrive", "downloadFile() url:" + url + " filepath=" + filepath
                + " listener=" + listener);
        // Only whether a token is present is logged, never the token itself.
        LogRouter.verbose("GoogleDrive", "downloadFile() authToken set=" + (googleDriveAuthToken != null));

        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // String concatenation sends a null token literally as "Bearer null".
            conn.setRequestProperty("Authorization", "Bearer " + googleDriveAuthToken);
            conn.connect();

            LogRouter.verbose(TAG, "Response Code " + conn.getResponseCode() + " Response Message"
                    + conn.getResponseMessage());

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                int contentLength = conn.getContentLength();
                is = conn.getInputStream();
                // Creates or truncates filepath, and a failed transfer leaves the partial file
                // behind.
                fos = new FileOutputStream(filepath);
                long total = 0;
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = is.read(buffer, 0, BUFFER_SIZE)) != -1) {
                    total += read;
                    if (contentLength > 0 && listener != null) {
                        listener.onProgress(total);
                    }

                    // Logs once per read, so a large file produces one line per buffer.
                    LogRouter.verbose(TAG, "writing " + read + " bytes to " + filepath);
                    fos.write(buffer, 0, read);
                }
                // Recorded only after the loop reaches end-of-stream on a 200 reply.
                AnalyticsManager.getInstance(context).trackEvent("Download",
                        "Download completed from GoogleDrive",
                        "Download completed from GoogleDrive",
                        1);
            }
        } catch (IOException e) {
            ExceptionLogger.logException(TAG, e);
            throw e;
        } catch (Exception e) {
            ExceptionLogger.logException(TAG, e);
        } finally {
            // A close failure here throws from finally and replaces any earlier exception.
            if (conn != null) {
                conn.disconnect();
            }
            if (is != null) {
                is.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Lets the Dropbox client write remotePath straight into a new stream on localPath, and the
     * client drives listener for progress. Errors are only logged and the method returns no
     * result. The analytics event fires only when getFile returns normally, and a null API does
     * nothing.
     */
    public static void downloadDropboxToStream(String remotePath, String localPath,
            DropboxAPI<AndroidAuthSession> mDropboxApi, ProgressListener listener,
            Context context) {
        FileOutputStream fos = null;

        if (mDropboxApi != null) {
            try {
                // Creates or truncates localPath before any data arrives.
                fos = new FileOutputStream(localPath);
                mDropboxApi.getFile(remotePath, null, fos, listener);
                AnalyticsManager.getInstance(context).trackEvent("Download",
                        "Download completed from dropbox",
                        "Download completed from dropbox",
                        1);

            } catch (DropboxException e) {
                ExceptionLogger.logException(TAG, e);
            } catch (FileNotFoundException e) {
                ExceptionLogger.logException(TAG, e);
            } finally {
                // Closes the file stream whether getFile succeeded or threw.
                if (null != fos) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        ExceptionLogger.logException(TAG, e);
                    }
                }
            }
        }
    }
}
