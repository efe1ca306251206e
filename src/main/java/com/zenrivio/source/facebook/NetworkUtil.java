/*
 * Static HTTP helpers for the Facebook source: quietly closing streams, reading remote sizes with
 * HEAD requests, running GET requests that return the body as text, and opening a raw input
 * stream. Most failures are logged through ExceptionLogger and turned into a null or -1 result
 * rather than thrown, so callers must check the return value. httpExec also reports start and
 * completion to an optional SyncLogger around its request. On an error response carrying one of
 * four listed subcodes, it adds the user id to the shared static set password_changed_userList.
 */
package com.zenrivio.source.facebook;

import android.content.Context;

import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.source.FileEntity;
import com.zenrivio.source.SyncException;
import com.zenrivio.source.SyncStatus;
import com.zenrivio.source.debug.SyncLogger;
import com.zenrivio.utils.ExceptionLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class NetworkUtil {
    /**
     * Used only by openInputStream, as its connect timeout; the HEAD and GET requests in this
     * class set no timeout of their own.
     */
    private static final int CONNECTION_TIMEOUT_MILLIS = 3000;
    private static final String TAG = NetworkUtil.class.getSimpleName();
    /**
     * Public static HashSet filled by httpExec and readable by any caller; adding the same user id
     * twice leaves a single entry.
     */
    public static Set<String> password_changed_userList = new HashSet<String>();

    /**
     * Orders entities by download link. A null entity or null link sorts before any non-null link,
     * and such entries compare equal among themselves.
     */
    private static Comparator<FileEntity> linkComparator = new Comparator<FileEntity>() {
        @Override
        public int compare(FileEntity entity1, FileEntity entity2) {
            String link1 = entity1 == null ? null : entity1.getDownloadLink();
            String link2 = entity2 == null ? null : entity2.getDownloadLink();
            if (link1 != null && link2 != null) {
                return link1.compareTo(link2);
            }
            return link1 == null ? (link2 == null ? 0 : -1) : 1;
        }
    };

    /**
     * A null stream is ignored, and an IOException from close is logged instead of thrown.
     */
    public static void closeInputStream(InputStream inStream) {
        if (inStream != null) {
            try {
                inStream.close();
            } catch (IOException e) {
                ExceptionLogger.logException(TAG, e);
            }
        }
    }

    /**
     * A null array or null elements are skipped, and a failure on one stream is logged without
     * stopping the close of the remaining streams.
     */
    public static void closeInputStream(InputStream... inStreams) {
        if (inStreams != null) {
            for (InputStream inStream : inStreams) {
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                        ExceptionLogger.logException(TAG, e);
                    }
                }
            }
        }
    }

    public static void closeOutputStream(OutputStream outStream) {
        if (outStream != null) {
            try {
                outStream.close();
            } catch (IOException e) {
                ExceptionLogger.logException(TAG, e);
            }
        }
    }

    /**
     * Closes each non-null stream in turn, logging rather than throwing, so every stream after a
     * failing one still gets closed.
     */
    public static void closeOutputStream(OutputStream... outStreams) {
        if (outStreams != null) {
            for (OutputStream outStream : outStreams) {
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        ExceptionLogger.logException(TAG, e);
                    }
                }
            }
        }
    }

    /**
     * Does nothing when NetworkHelper reports no network. Otherwise it sends one HEAD request per
     * entity and stores the reported length with setSizeInBytes. An entity whose request throws
     * keeps its previous size, and the loop moves on to the next entity.
     */
    public static void fetchContentLength(Context context, List<FileEntity> fileEntityList) {
        HttpURLConnection connection = null;
        if (NetworkHelper.isNetworkAvailable(context, false)) {
            // Sorting reorders the caller's list in place, using linkComparator, so null links
            // come first.
            Collections.sort(fileEntityList, linkComparator);
            for (FileEntity fileEntity : fileEntityList) {
                LogRouter.verbose(TAG, "getContentLength downloadURL=" + fileEntity.getDownloadLink());
                long startTime = System.currentTimeMillis();
                try {
                    connection = (HttpURLConnection) new URL(fileEntity.getDownloadLink()).openConnection();
                    connection.setRequestMethod("HEAD");
                    // HttpURLConnection reports -1 when the response has no Content-Length, and
                    // that -1 is stored as the entity's size.
                    long fileSize = connection.getContentLength();
                    long timetaken = System.currentTimeMillis() - startTime;
                    LogRouter.verbose(TAG, "fileSize=" + fileSize + " time taken = " + timetaken + " ms");
                    fileEntity.setSizeInBytes(fileSize);
                } catch (Exception e) {
                    ExceptionLogger.logException(TAG, e);
                } finally {
                    if (connection != null) {
                        // The connection is disconnected after each entity, whether the request
                        // succeeded or failed.
                        connection.disconnect();
                    }
                }
            } //end for
        }
    }

    /**
     * Returns -1 when the URL is malformed or the HEAD request fails; otherwise it returns the
     * reported Content-Length, which is itself -1 when the header is absent.
     */
    public static long getContentLength(Context context, final String downloadURL) {
        long fileSize = -1;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(downloadURL);
            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("HEAD");
                fileSize = connection.getContentLength();
            } catch (IOException e) {
                ExceptionLogger.logException(TAG, e);
            }
        } catch (MalformedURLException e) {
            ExceptionLogger.logException(TAG, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return fileSize;
    }

    /**
     * Performs a GET and returns the body only on HTTP 200; any other outcome returns null.
     * signal=true brackets the request with the album-fetch events, false with the album-photos
     * events. For a non-200 response, the body is parsed as a JSON object holding
     * error.error_subcode. A missing key or non-JSON body throws JSONException, which is only
     * logged.
     */
    public static String httpExec(final String url, SyncLogger sander, boolean signal, String userId, Context context) {
        String httpOutput = null;
        if (sander != null) {
            if (signal == true) {
                sander.albumFetchStarted();
            } else {
                sander.albumPhotosFetchStarted();
            }
        }
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(url);
        try {
            HttpResponse response = httpclient.execute(httpget);
            if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                httpOutput = EntityUtils.toString(response.getEntity());
            } else {
                String ErrorText = EntityUtils.toString(response.getEntity());
                JSONObject errorobj = new JSONObject(ErrorText);
                JSONObject error = errorobj.getJSONObject("error");
                String subCode = error.getString("error_subcode");
                // Only these four subcode values mark the user; the comparison is on the text,
                // ignoring case.
                if (subCode.equalsIgnoreCase("460") || subCode.equalsIgnoreCase("463") || subCode.equalsIgnoreCase("458")
                        || subCode.equalsIgnoreCase("467")) {
                    password_changed_userList.add(userId);
                    // This SyncException is caught by the catch (Exception) below and only logged,
                    // so the caller still receives null; the recorded user id is the lasting
                    // effect.
                    throw new SyncException("Network connection issue or received wrong msg", SyncStatus.SYNC_STATE_NETWORK_ERROR);
                }
            }
        } catch (ClientProtocolException e) {
            ExceptionLogger.logException(TAG, e);
        } catch (IOException e) {
            ExceptionLogger.logException(TAG, e);
        } catch (Exception e) {
            ExceptionLogger.logException(TAG, e);
        } finally {
            if (sander != null) {
                if (signal == true) {
                    sander.albumFetchCompleted();
                } else {
                    sander.albumPhotosFetchCompleted();
                }
            }
            // Each call builds its own DefaultHttpClient, and shutting down its connection manager
            // here releases that client's connections.
            httpclient.getConnectionManager().shutdown();
        }
        return httpOutput;
    }

    /**
     * Returns the body text on HTTP 200 and logs it at info level. A non-200 status or any
     * exception is logged and yields null.
     */
    public static String httpExecUserID(final String url) {
        String httpOutput = null;

        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(url);
        try {
            HttpResponse response = httpclient.execute(httpget);
            if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                httpOutput = EntityUtils.toString(response.getEntity());
                LogRouter.info("tracer value", "" + httpOutput);
            } else {
                // Thrown only to reach the catch below, where it is logged; the caller sees null.
                throw new SyncException("Network connection issue or received wrong msg", SyncStatus.SYNC_STATE_NETWORK_ERROR);
            }
        } catch (ClientProtocolException e) {
            ExceptionLogger.logException(TAG, e);
        } catch (IOException e) {
            ExceptionLogger.logException(TAG, e);
        } catch (Exception e) {
            ExceptionLogger.logException(TAG, e);
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return httpOutput;
    }

    /**
     * Behaves like httpExecUserID: the body on HTTP 200, null otherwise, with the body also logged
     * at info level.
     */
    public static String httpExecVideos(final String url, SyncLogger mSander) {
        String httpOutput = null;
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(url);
        try {
            HttpResponse response = httpclient.execute(httpget);
            if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                httpOutput = EntityUtils.toString(response.getEntity());
                LogRouter.info("tracer value", "" + httpOutput);

            } else {
                throw new SyncException("Network connection issue or received wrong msg", SyncStatus.SYNC_STATE_NETWORK_ERROR);
            }
        } catch (ClientProtocolException e) {
            ExceptionLogger.logException(TAG, e);
        } catch (IOException e) {
            ExceptionLogger.logException(TAG, e);
        } catch (Exception e) {
            ExceptionLogger.logException(TAG, e);
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return httpOutput;
    }


    /**
     * Returns the response stream of a GET-style connection, or null for a null URL or a failed
     * connect. The caller owns the returned stream and must close it, for example with
     * closeInputStream. The connection itself is not disconnected here.
     */
    public static InputStream openInputStream(String url) {

        InputStream inStream = null;

        if (url == null)
            return null;

        try {
            HttpURLConnection huc = (HttpURLConnection) new URL(url)
                    .openConnection();
            huc.setDoInput(true);
            huc.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS);
            huc.connect();
            inStream = huc.getInputStream();
        } catch (MalformedURLException e) {
            ExceptionLogger.logException(TAG, e);
        } catch (IOException e) {
            ExceptionLogger.logException(TAG, e);
        } catch (IllegalAccessError e) {
            ExceptionLogger.logException(TAG, e);
        } catch (IllegalArgumentException e) {
            ExceptionLogger.logException(TAG, e);
        }

        return inStream;
    }
}
