/*
 * Downloads a list of media entries one at a time. Each entry comes either from a cloud source
 * (Dropbox, Google Drive, or a plain URL fetch for the other cloud entries) or directly from
 * another device over a native UDT peer link, and a streaming service is the fallback when no peer
 * link can be made. run walks the entries, copies each entry's values into instance fields that
 * the helper methods read, and picks a path for each one. Byte progress for all tasks lives in
 * static fields guarded by downloadedSizeLock, while static counters, the list of saved paths and
 * the last error entry are shared with readers of the local broadcasts. The P2P path sends a
 * request through P2PCspMedium and waits on the returned session object until a reply or a
 * main-thread timeout wakes it. It then connects, receives, decrypts and copies the file into
 * storage.
 */
package com.zenrivio.core.services.p2p;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.concurrent.ThreadPools;
import com.zenrivio.core.FileCopier;
import com.zenrivio.core.csp.CspSessionState;
import com.zenrivio.core.services.FileStreamingService;
import com.zenrivio.crypto.AutoKeyCrypto;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.network.NetworkResponse;
import com.zenrivio.network.ResponseCallback;
import com.zenrivio.resources.jni.UDTJNI;
import com.zenrivio.resources.jni.data.UDTP2PResult;
import com.zenrivio.resources.jni.data.UDTTransferInfo;
import com.zenrivio.storage.CameraFolderPaths;
import com.zenrivio.storage.CacheManager;
import com.zenrivio.storage.CloudFileInfo;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.utils.AesFileCrypto;
import com.zenrivio.utils.DropboxSessions;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.P2PStreamError;
import com.zenrivio.utils.SizeUtils;
import com.zenrivio.utils.SourceConstants;
import com.zenrivio.utils.SourceToken;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Task to perform multiple file download over P2P or from
 * google drive/dropbox or facebook
 */
public class DownloadTask implements Runnable {

    protected static final String TAG = DownloadTask.class.getSimpleName();

    /**
     * Milliseconds before the delayed main-thread message in waitForConnection marks a pending P2P
     * request as failed.
     */
    private static final int TIMEOUT = 25000;

    public static ArrayList<CloudFileInfo> downloadEntries;
    /**
     * Local paths of saved files, shared by all tasks and appended from pool threads under the
     * DownloadTask class lock; it must be assigned before any download finishes.
     */
    public static ArrayList<String> downloadedPaths;
    /**
     * Counters shared across all instances: they are raised after each completed cloud or P2P
     * download and by each recordError, and both travel in every progress broadcast.
     */
    public static int downloadCount = 0;
    public static int failedCount = 0;

    private List<ThumbnailList> thumbnails;
    private DropboxAPI<AndroidAuthSession> dropboxApi;

    /**
     * Zeroed by resetDownloadProgress; in this class it is otherwise only read, in log lines.
     */
    public static long totalSize = 0;
    /**
     * Running byte count last added for the file in progress, so the next running-total report can
     * replace it rather than be added on top.
     */
    private static Long lastIncrement = 0l;
    /**
     * Set true around the native receive in executeP2PDownload and false once that call returns.
     */
    private static Boolean downloading = false;

    /**
     * Native UDT handle taken from SyncStateManager in startP2PDownload; notifyListener and
     * updateProgress check it for null because it stays unset until a P2P entry is reached.
     */
    private UDTJNI udtJni = null;
    /**
     * Per-entry values copied in by run; recordError, closeUDT, the push requests and the pending
     * and active task maps read these fields rather than method parameters.
     */
    private String tid = null;
    private String deviceId = null;
    private boolean isVideo = false;
    private boolean isDocument = false;
    private String fileName = null;
    private UDTTransferInfo udtConnection = null;
    /**
     * Handshake flags between waitForConnection and progressHandler: the timeout message flips
     * them to failed only while a response is still awaited.
     */
    private boolean waitingForResponse = true;
    private boolean connectFailed = false;
    /**
     * Set once in run when the first entry's token names Dropbox; every cloud entry of the list
     * then goes to Dropbox.
     */
    private boolean usingDropbox = false;
    private Context context;
    /**
     * Size of the current entry in bytes, used for the 20 MB streaming limit, the final progress
     * amount, the analytics size bucket and the error entry title.
     */
    private long fileSize;
    private File localFile;
    /**
     * Bytes counted so far across downloads; in this class only the size methods below change it,
     * each under downloadedSizeLock.
     */
    public static Long downloadedSize = 0l;
    private static final Object downloadedSizeLock = new Object();
    /**
     * Set when a P2P attempt begins and put back to 0 on each failure exit; executeP2PDownload
     * subtracts it from the stop time for the analytics time bucket.
     */
    private long startTime;

    private String downloadPath;

    /**
     * Holds only the most recent failure; each recordError replaces it.
     */
    public static CloudFileInfo lastErrorEntry;

    /**
     * Keeps the entries to download; the Dropbox client stays null until run finds a Dropbox
     * token.
     */
    public DownloadTask(Context context,
            List<ThumbnailList> thumbnailLists) {
        this.thumbnails = thumbnailLists;
        this.context = context;
        dropboxApi = null;
    }

    /**
     * Treats progressIncrement as the running total for the current file, not a delta: the
     * previous report is subtracted and the new one added. Example: with downloadedSize 1000 and
     * lastIncrement 0, a report of 300 gives 1300, then a report of 700 gives 1300 - 300 + 700 =
     * 1700.
     */
    public static void addDownloadedSize(long progressIncrement) {
        synchronized (downloadedSizeLock) {
            LogRouter
            .debug(TAG,
                    "inside multiple addDownloadedSize progressIncrement="
                            + progressIncrement + " :DownloadedSize="
                            + downloadedSize + " :TotalSize=" + totalSize);
            downloadedSize = downloadedSize - lastIncrement
                    + progressIncrement;
            LogRouter
            .debug(TAG,
                    "inside multiple addDownloadedSize after calculation downloadedSize="
                            + downloadedSize);
            // Remembered so the next report for this file replaces this one instead of adding to
            // it.
            lastIncrement = progressIncrement;
        }
    }

    /**
     * Closes out a file by replacing its last partial report with the full size, then zeroes
     * lastIncrement so the next file's first report is not reduced. Example: downloadedSize 1700
     * with lastIncrement 700 and a 900-byte file ends at 1900.
     */
    private static void addDownloadedSizeFinal(long progressIncrement,
            boolean addTotalSize) {
        synchronized (downloadedSizeLock) {
            LogRouter
            .debug(TAG,
                    "inside multiple addDownloadedSize end progressIncrement="
                            + progressIncrement + " :DownloadedSize="
                            + downloadedSize + " :TotalSize=" + totalSize);
            downloadedSize = downloadedSize - lastIncrement
                    + progressIncrement;
            lastIncrement = 0l;
        }
    }

    /**
     * Progress sink for the Drive and URL downloads; each report updates the shared total and then
     * tells the progress receiver to refresh.
     */
    private ResponseCallback progressListener = new ResponseCallback() {

        @Override
        public void onResponse(final NetworkResponse response) {
        }

        @Override
        public void onProgress(final long progressIncrement) {
            addDownloadedSize(progressIncrement);
            notifyDownloadReceiver(context);
        }
    };

    /**
     * The broadcast carries no extras, so the figures themselves stay in the static fields such as
     * the one getDownloadedSize returns.
     */
    public static void notifyDownloadReceiver(Context context) {
        Intent intent = new Intent(
                "com.xd1.progress.multiple.download.receiver");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Runs on the main looper and fires TIMEOUT ms after waitForConnection posts the session
     * object; if no answer has been seen by then, it marks the attempt failed and wakes the
     * waiting thread.
     */
    private Handler progressHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            final Object bytesRead = msg.obj;
            if (waitingForResponse) {
                // ... notify the object ...
                synchronized (bytesRead) {
                    // The flags are set while holding the session object's monitor, which the
                    // waiting thread reacquires on waking, so its checks afterwards see them.
                    connectFailed = true;
                    waitingForResponse = false;
                    bytesRead.notify();
                }
            }
        }
    };

    /**
     * The action depends on the sync state at send time; filePath is null for failures and P2P
     * successes and set for cloud downloads.
     */
    private void sendProgressBroadcast(String thumbNailId, String deviceId,
            String filePath) {
        Intent progressStatus;
        if (SyncStateManager.getInstance(context).isSyncRunning()) {
            progressStatus = new Intent("progress_status");
        } else {
            progressStatus = new Intent("doc_progress_status");
        }
        progressStatus.putExtra("progress", downloadCount);
        progressStatus.putExtra("failed_count", failedCount);
        progressStatus.putExtra("tid", thumbNailId);
        progressStatus.putExtra("dserviceid", deviceId);
        progressStatus.putExtra("filePath", filePath);

        LocalBroadcastManager.getInstance(context).sendBroadcast(
                progressStatus);
    }

    /**
     * Records one failed entry. The shared error entry is rebuilt with the file path as local
     * path, the device id as remote id, the error id as status, the size text as title and the
     * thumbnail id as checksum. failedCount then rises and a broadcast goes out, and push state is
     * cleared for the deviceId field, not the parameter.
     */
    private void recordError(String thumbnail, String thumbNailId,
            String deviceId, P2PStreamError errorCode) {
        lastErrorEntry = new CloudFileInfo();
        lastErrorEntry.setUploaded(true);
        lastErrorEntry.setLocalPath(thumbnail);
        lastErrorEntry.setRemoteId(deviceId);
        lastErrorEntry.setStatus(errorCode.getId());
        // Size as decimal text, e.g. a 2048-byte file gives "2048".
        lastErrorEntry.setTitle("" + fileSize);
        lastErrorEntry.setChecksum(thumbNailId);

        failedCount++;
        P2PConnection.setPushState(this.deviceId, false);
        sendProgressBroadcast(thumbNailId, deviceId, null);

    }

    /**
     * On IOException the file is recorded as failed with SERVER_NETWORK_ERROR.
     */
    private void downloadDriveFile(String downloadURL,
            String cloudAccessToken, String fileName, String thumbnailPath,
            String tid, String deviceId, String filePath, boolean isDocument) {
        try {
            // Starts the new file's running progress from zero so its first report is not reduced
            // by the previous file's last one.
            lastIncrement = 0l;
            // The file is counted only after this call returns without an IOException; progress
            // flows through progressListener meanwhile.
            NetworkHelper.downloadGoogleDriveFile(downloadURL,
                    cloudAccessToken, thumbnailPath, progressListener,
                    context);
            // Prefixing "/" gives downloadFileAsync a path whose last segment is the entry's own
            // file name, so the saved copy keeps that name.
            downloadFileAsync("/" + fileName, thumbnailPath, isDocument);
            // Counted once the file is in the cache, before the asynchronous copy into storage
            // finishes.
            downloadCount++;
            SyncStateManager.getInstance(context).incrementFilesDownloaded(1);
            LogRouter.info(TAG, "inside download count downloadDriveFile file "
                    + downloadCount);
            sendProgressBroadcast(tid, deviceId, filePath);

        } catch (IOException e) {
            ExceptionLogger.logException(TAG, e);
            recordError(fileName, tid, deviceId,
                    P2PStreamError.SERVER_NETWORK_ERROR);
        }

    }

    /**
     * Used for cloud entries whose source is neither Dropbox nor Google Drive, including when no
     * token was found; the saved name comes from the last segment of the download URL.
     */
    private void downloadFacebookFile(String mThumbnailDownloadUrl,
            String thumbnailPath, String tid, String deviceId, String filePath,
            boolean isDocument) {

        AnalyticsManager.getInstance(context).trackEvent(
                "Unified Gallery - All",
                "Download from Facebook",
                "Download from Facebook", 1L);
        try {
            lastIncrement = 0l;
            NetworkHelper.downloadUrlToFile(mThumbnailDownloadUrl,
                    thumbnailPath, progressListener, context);
            downloadFileAsync(mThumbnailDownloadUrl, thumbnailPath, isDocument);
            downloadCount++;
            SyncStateManager.getInstance(context).incrementFilesDownloaded(1);
            LogRouter.info(TAG,
                    "inside download count downloadsource file " + downloadCount);
            sendProgressBroadcast(tid, deviceId, filePath);

        } catch (IOException e) {
            ExceptionLogger.logException(TAG, e);
            recordError(fileName, tid, deviceId,
                    P2PStreamError.SERVER_NETWORK_ERROR);
        }

    }

    /**
     * Fallback when a direct P2P transfer cannot go ahead: the peer link for this device is torn
     * down and, unless the gallery is marked ready, the file is failed for no network or size, or
     * handed to FileStreamingService. Streaming counts toward files downloaded in SyncStateManager
     * but does not raise downloadCount.
     */
    private void startStreaming(final String filePath,
            final String thumbNailId, final String deviceId,
            final boolean isVideoFile, final boolean isDocumentFile,
            final long fileSize) {
        closeUDT();
        lastIncrement = 0l;
        P2PConnection.setPushState(deviceId, false);

        if (!SyncStateManager.getInstance(context).isGalleryReady()) {
            if (!NetworkHelper.isNetworkAvailable(context, false)) {
                recordError(filePath, thumbNailId, deviceId,
                        P2PStreamError.NO_NETWORK);
            } else if (SizeUtils.bytesToMegabytes(fileSize) > 20) {
                // Checks the value returned by bytesToMegabytes: exactly 20 still streams,
                // anything above fails with FILE_SIZE_BIG.
                LogRouter
                .error(TAG,
                        "inside multiple StartStreaming returning file size greater than 20 mb ");
                recordError(filePath, thumbNailId, deviceId,
                        P2PStreamError.FILE_SIZE_BIG);
            } else {
                LogRouter.debug(TAG,
                        "inside multiple file download start stream");
                SyncStateManager.getInstance(context).incrementFilesDownloaded(
                        1);
                Intent intent = new Intent(context,
                        FileStreamingService.class);
                intent.putExtra("tid", thumbNailId);
                intent.putExtra("deviceId", deviceId);
                intent.putExtra("isvideo", isVideoFile);
                // The service gets only the thumbnail id, device id and video flag; the document
                // flag and size are not passed on.
                context.startService(intent);
            }
        }

    }

    /**
     * Works out the saved file name on a pool thread and then hands off to addDownloadedPath,
     * which copies on another pool thread; failures are only logged, so a URL that cannot be
     * parsed leaves the file counted but absent from downloadedPaths.
     */
    private void downloadFileAsync(String downloadUrl, String downloadPath,
            boolean isDocumentFile) {
        ThreadPools.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    String urlEncode = URLEncoder.encode(downloadUrl, "UTF-8");
                    URI uri = new URI(urlEncode);

                    String path = uri.getPath();

                    String[] split = path.split("/");
                    String fileName = split[split.length - 1];
                    // Drops a query string left on the last segment, e.g. "pic.jpg?x=1" becomes
                    // "pic.jpg".
                    if (fileName.contains("?")) {
                        fileName = fileName.substring(0,
                                fileName.indexOf("?"));
                    }

                    addDownloadedPath(downloadPath, isDocumentFile, fileName);

                } catch (Exception e) {
                    ExceptionLogger.logException(TAG, e);
                }
            }
        });

    }

    /**
     * Entry point for a P2P entry, called by run while holding the device's lock. With no active
     * connection for the device, it calls jniCreateUDT and negotiates through waitForConnection;
     * with one, it reuses the connection through retryP2PConnection.
     */
    private void startP2PDownload(final String thumbNailId,
            String deviceId,
            boolean isVideoFile, final boolean isDocumentFile,
            final String filePath) {
        // Once the gallery is marked ready the entry is dropped: it is neither counted as
        // downloaded nor failed.
        if (SyncStateManager.getInstance(context).isGalleryReady()) {
            return;
        }

        SyncStateManager mSyncStateManager = SyncStateManager
                .getInstance(context);

        udtJni = mSyncStateManager.getNativeUdt();
        UDTTransferInfo remoteAddress = mSyncStateManager
                .getActiveFolderTask(deviceId);

        // Start of the timing used for the analytics time bucket; the failure exits below put it
        // back to 0.
        startTime = System.currentTimeMillis();

        if (remoteAddress == null) {
            LogRouter
            .debug(TAG,
                    "inside multiple p2pfiledownload connection does not exist.");

            LogRouter
            .info(TAG,
                    ">> inside remote address in null calling create p2p connection ");

            udtConnection = udtJni.jniCreateUDT(deviceId, 2222);
            // A null handle means no endpoint was made, so the entry fails and nothing is
            // registered as pending.
            if (udtConnection == null) {
                LogRouter.error(TAG, "Creating UDT has failed ...");
                startTime = 0;
                recordError(filePath, thumbNailId, deviceId,
                        P2PStreamError.UNABLE_PROCESS_FILE);
            } else {
                // Registers the new endpoint as pending for this device so closeUDT can remove it
                // later.
                mSyncStateManager.putPendingFileTask(this.deviceId, udtConnection);
                // Java monitors are reentrant, so taking the device lock again here does not block
                // when run already holds it; the lock is held for the whole negotiation and
                // transfer.
                synchronized (P2PConnection.getLock(deviceId)) {
                    waitForConnection(thumbNailId, deviceId, isVideoFile,
                            isDocumentFile, filePath);
                }
            }
        } else {
            LogRouter
            .debug(TAG,
                    "inside multiple p2pfiledownload connection exists.");
            retryP2PConnection(thumbNailId, deviceId, isVideoFile,
                    isDocumentFile, filePath);
        }

    }

    /**
     * Reduces the name to a safe base name, then on a pool thread copies the downloaded file into
     * storage and records its final path, under the document or gallery folder per isDocument.
     * Example: fileName "dir/pic.jpg" is stored as "pic.jpg" and recorded as the folder path plus
     * separator plus "pic.jpg".
     */
    private void addDownloadedPath(final String downloadPath,
            final boolean isDocument, final String fileName) {
        // Only the last path element is kept, so a name like "../x.jpg" becomes "x.jpg".
        final String baseName = toBaseName(fileName);
        if (baseName == null) {
            LogRouter.error(TAG, "inside addDownloadedPath invalid file name");
            return;
        }
        ThreadPools.execute(new Runnable() {

            @Override
            public void run() {
                FileCopier fileCopier = new FileCopier();
                fileCopier.copyToStorage(downloadPath, isDocument, baseName);

                String localPath = isDocument ? new CameraFolderPaths()
                        .getDocumentPath() : new CameraFolderPaths()
                .getGalleryPath();
                // Several pool threads can append at once, so the shared list is changed under the
                // class lock.
                synchronized (DownloadTask.class) {
                    downloadedPaths.add(localPath + File.separator + baseName);
                }
            }
        });
    }

    /**
     * Returns the last element of name, or null for null input, an empty result, "." or "..".
     * Example: "a/b/photo.jpg" gives "photo.jpg", while "a/.." gives null.
     */
    private static String toBaseName(String name) {
        if (name == null) {
            return null;
        }
        String baseName = new File(name).getName();
        if (baseName.isEmpty() || baseName.equals(".")
                || baseName.equals("..")) {
            return null;
        }
        return baseName;
    }

    private static void setDownloading(boolean value) {
        synchronized (downloading) {
            downloading = value;
        }
    }

    /**
     * Downloads one Dropbox entry with the client built in run, reporting progress through
     * DropboxProgressListener; with no network it returns without counting the entry as downloaded
     * or failed.
     */
    private void downloadDropboxFile(String mThumbnailDownloadUrl,
            String thumbnailPath, String tid, String deviceId, String filePath,
            boolean isDocument) {
        lastIncrement = 0l;
        if (NetworkHelper.isNetworkAvailable(context, false)) {

            AnalyticsManager.getInstance(context).trackEvent(
                    "Unified Gallery - All",
                    "Download from Dropbox",
                    "Download from Dropbox", 1L);
            NetworkHelper.downloadDropboxToStream(mThumbnailDownloadUrl,
                    thumbnailPath, dropboxApi, new DropboxProgressListener(),
                    context);
            downloadFileAsync(mThumbnailDownloadUrl, thumbnailPath, isDocument);
            downloadCount++;
            SyncStateManager.getInstance(context).incrementFilesDownloaded(1);
            LogRouter.info(TAG,
                    "inside donwload count dropbox " + downloadCount);
            sendProgressBroadcast(tid, deviceId, filePath);

        }

    }

    /**
     * The bytes value is passed on as the file's running total and total is ignored.
     */
    private class DropboxProgressListener extends ProgressListener {

        @Override
        public void onProgress(final long bytes, final long total) {
            addDownloadedSize(bytes);
            notifyDownloadReceiver(context);
        }
    }

    /**
     * Negotiates a peer link through the CSP request and blocks on the returned session object.
     * After waking, an enabled session fails the entry as signed out, and a timeout fails it as
     * unreachable. An interrupt falls back to streaming. Otherwise the address in the session data
     * is connected with jniConnectUDT; success leads to executeP2PDownload, and a failed connect
     * falls back to startStreaming.
     */
    private void waitForConnection(final String thumbNailId,
            final String deviceId,
            final boolean isVideoFile, final boolean isDocumentFile,
            final String filePath) {

        P2PCspMedium cspUtil = P2PCspMedium.getInstance();
        // Both flags are reset before the request goes out so a result left from an earlier entry
        // cannot decide this one.
        waitingForResponse = true;
        connectFailed = false;
        // The request time is stored per device and removed on the failure exits below and at the
        // end of executeP2PDownload.
        SyncStateManager.getInstance(context).putCspResponseTime(deviceId,
                System.currentTimeMillis());
        CspSessionState cspSessionState = cspUtil.sendP2PRequest(context,
                udtConnection, deviceId);

        // A null session means no request is pending, so no timeout is scheduled and no wait
        // happens.
        if (cspSessionState == null) {
            LogRouter.info(TAG,
                    "inside start multiple stream while handler is null");
            recordError(filePath, thumbNailId, deviceId,
                    P2PStreamError.SERVER_NETWORK_ERROR);
            startTime = 0;
            SyncStateManager.getInstance(context).removeCspResponseTime(
                    deviceId);
        } else {
            // Marks the device as pushing, so any other task that checks isPushing for this device
            // finds it busy.
            P2PConnection.setPushState(deviceId, true);
            // The session object serves both as the message payload and as the monitor the handler
            // notifies, which is why removeCallbacksAndMessages can later cancel the timeout by
            // that object.
            final Message msg = new Message();
            msg.obj = cspSessionState;
            progressHandler.sendMessageDelayed(msg, TIMEOUT);
            try {
                LogRouter
                .debug(TAG,
                        "inside multiple download before object wait");
                synchronized (cspSessionState) {
                    // A reply or timeout that came before this point has already notified, so
                    // the wait is skipped.
                    if (cspSessionState.getData() == null && !cspSessionState.getEnabled() && waitingForResponse) {
                        // Waits with no time limit of its own; the delayed handler message is what
                        // bounds the wait to about TIMEOUT ms when no answer arrives.
                        cspSessionState.wait();
                    }
                    // Cancels the pending timeout so it cannot flag a later attempt that reuses
                    // these same fields.
                    progressHandler.removeCallbacksAndMessages(cspSessionState);
                    // An enabled session is taken as the remote device having signed out; the link
                    // is closed and the entry fails.
                    if (cspSessionState.getEnabled()) {
                        recordError(filePath, thumbNailId, deviceId,
                                P2PStreamError.REMOTE_DEVICE_SIGNED_OUT);
                        closeUDT();
                        startTime = 0;
                        SyncStateManager.getInstance(context)
                        .removeCspResponseTime(deviceId);
                        return;
                    }
                    LogRouter.debug(TAG,
                            "inside multiple download after object wait");
                }
            } catch (InterruptedException e) {
                // An interrupt is treated as a failed connection, but the file is still offered to
                // streaming rather than failed outright, using the fileSize field.
                LogRouter
                .debug(TAG,
                        "inside multiple download interrupted exception");
                waitingForResponse = false;
                connectFailed = true;
                ExceptionLogger.logException(TAG, e);
                startTime = 0;
                SyncStateManager.getInstance(context).removeCspResponseTime(
                        deviceId);
                startStreaming(filePath, thumbNailId, deviceId,
                        isVideoFile, isDocumentFile, fileSize);
                return;
            }

            // Within this class only the timeout message sets this flag before this point, so this
            // branch is the no-reply case.
            if (connectFailed) {
                LogRouter.info(TAG,
                        "inside download failed adding entry");
                recordError(filePath, thumbNailId, deviceId,
                        P2PStreamError.REMOTE_DEVICE_NOT_REACHABLE);
                startTime = 0;
                SyncStateManager.getInstance(context).removeCspResponseTime(
                        deviceId);
            } else {
                LogRouter.debug(TAG,
                        "inside multiple download isWaitingForResponse = "
                                + waitingForResponse);
                // Still true means the wait ended with an answer before the timeout fired.
                if (waitingForResponse) {

                    // The answer's address is stored as the device's active connection before
                    // connecting, so retryP2PConnection, executeP2PDownload, updateProgress and
                    // notifyListener can find it.
                    UDTTransferInfo remoteAddress = cspSessionState.getData();
                    SyncStateManager.getInstance(context)
                    .putActiveFolderTask(this.deviceId, remoteAddress);
                    int ret = udtJni.jniConnectUDT(remoteAddress.getHost(),
                            remoteAddress.getPort(), this.deviceId, 2222);
                    LogRouter.debug(TAG,
                            "inside multiple download connect udt ret = "
                                    + ret);
                    // A non-zero return means the connect failed; the entry then goes to streaming
                    // instead of failing.
                    if (ret != 0) {
                        startStreaming(filePath, thumbNailId, deviceId,
                                isVideoFile, isDocumentFile, fileSize);
                    } else {
                        // Asks the remote side, through the CSP medium, to push the file
                        // identified by the tid field.
                        cspUtil.sendPushRequest(context, tid, this.deviceId);

                        AnalyticsManager.getInstance(context).trackEvent(
                                "Unified Gallery - All",
                                "Download Via P2P",
                                "Download Via P2P", 1L);

                        executeP2PDownload(thumbNailId, deviceId,
                                isVideoFile, isDocumentFile, filePath);
                    }
                } else {
                    LogRouter
                    .info(TAG,
                            "inside else condition and clearing all the address ");
                    recordError(filePath, thumbNailId, deviceId,
                            P2PStreamError.SERVER_NETWORK_ERROR);
                    closeUDT();
                    startTime = 0;
                    SyncStateManager.getInstance(context)
                    .removeCspResponseTime(deviceId);
                }
            }
        }
    }

    /**
     * Zeroes all three shared progress values together under the lock, so no reader sees them half
     * reset.
     */
    public static void resetDownloadProgress() {
        synchronized (downloadedSizeLock) {
            LogRouter.debug(TAG,
                    "inside multiple file download reset download progress");
            downloadedSize = 0l;
            totalSize = 0l;
            lastIncrement = 0l;
        }
    }

    /**
     * Reuses an existing link. On a pool thread, under the device lock, it marks the device as
     * pushing, asks the remote side to push the tid field's file and runs executeP2PDownload.
     * Because run holds the same lock while calling this, the pool task waits until run's
     * synchronized block ends.
     */
    private void retryP2PConnection(final String thumbNailId,
            final String deviceId, final boolean isVideoFile,
            final boolean isDocumentFile, final String filePath) {

        if (!SyncStateManager.getInstance(context).isGalleryReady()) {
            if (!NetworkHelper.isNetworkAvailable(context, false)) {
                recordError(filePath, thumbNailId, deviceId,
                        P2PStreamError.NO_NETWORK);
            } else {
                ThreadPools.execute(new Runnable() {

                    @Override
                    public void run() {
                        synchronized (P2PConnection.getLock(deviceId)) {
                            P2PConnection.setPushState(DownloadTask.this.deviceId,
                                    true);
                            P2PCspMedium cspUtil = P2PCspMedium.getInstance();
                            cspUtil.sendPushRequest(context,
                                    tid, DownloadTask.this.deviceId);
                            executeP2PDownload(thumbNailId, deviceId,
                                    isVideoFile, isDocumentFile,
                                    filePath);
                        }

                    }
                });

            }
        }

    }

    /**
     * Read under the lock so the value is never taken in the middle of an update by the size
     * methods.
     */
    public static long getDownloadedSize() {
        synchronized (downloadedSizeLock) {
            return downloadedSize;
        }
    }

    /**
     * Receives one file over the active link into the cache path for deviceId_thumbNailId, then
     * maps the native result code to success or a specific error. Success decrypts non-video files
     * in place, copies the file into storage and counts it. Without an active address, ret stays
     * -1 and goes through the same mapping.
     */
    private void executeP2PDownload(final String thumbNailId,
            final String deviceId,
            final boolean isVideoFile, final boolean isDocumentFile,
            final String filePath) {
        if (SyncStateManager.getInstance(context).isGalleryReady()) {
            startTime = 0;
            SyncStateManager.getInstance(context).removeCspResponseTime(
                    deviceId);
            return;
        }

        // Reset under the same lock the size methods use.
        synchronized (downloadedSizeLock) {
            lastIncrement = 0l;
        }

        LogRouter.error(TAG,
                "inside multiple executep2pfile download");

        setDownloading(true);

        CacheManager cacheManager = CacheManager.getInstance(context);
        // The cache name joins device id and thumbnail id, so the same thumbnail id from two
        // devices gets separate files; e.g. device "d1" and tid "42" give the key "d1_42".
        String thumbnailPath = cacheManager
                .getCachePath(deviceId + "_" + thumbNailId);
        int ret = -1;
        SyncStateManager mSyncStateManager = SyncStateManager
                .getInstance(context);
        UDTTransferInfo remoteAddress = mSyncStateManager
                .getActiveFolderTask(this.deviceId);

        if (remoteAddress != null) {
            ret = udtJni.jniReceiveUDT(remoteAddress.getHost(),
                    remoteAddress.getPort(), thumbnailPath, deviceId);
            setDownloading(false);
            // Only a return of 0 counts the file and replaces its partial progress with the full
            // size; jniResetDownloadProgress below runs for every result.
            if (ret == 0) {
                mSyncStateManager.incrementFilesDownloaded(1);

                addDownloadedSizeFinal(fileSize, true);
            }
            udtJni.jniResetDownloadProgress(remoteAddress.getHost(),
                    remoteAddress.getPort(), this.deviceId);
        }
        // Push state is cleared before the result is examined, so the device counts as free even
        // when the entry then fails.
        P2PConnection.setPushState(this.deviceId, false);

        UDTP2PResult result = UDTP2PResult.fromCode(ret);

        LogRouter.debug(TAG, "inside multiple exec receive udt result ="
                + ret + " enum = " + result);

        if (result == UDTP2PResult.SUCCESS) {

            // Video files are kept as received. Other files are decrypted with the key from
            // AutoKeyCrypto into a ".dec" sibling that then replaces the cached file; e.g.
            // "/cache/d1_42" is decrypted to "/cache/d1_42.dec", which is renamed to
            // "/cache/d1_42".
            if (!isVideoFile) {

                localFile = new File(thumbnailPath);
                File decryptedFile = new File(thumbnailPath + ".dec");
                AesFileCrypto
                .decryptFile(decryptedFile,
                        AutoKeyCrypto.getAutoKey(context),
                        thumbnailPath);

                decryptedFile.renameTo(localFile);

            }
            // filePath here is the entry's file name passed from run; addDownloadedPath keeps only
            // its last element as the stored name.
            addDownloadedPath(thumbnailPath, isDocumentFile, filePath);

            long stopTime = System.currentTimeMillis();
            // Measured from the startTime set in startP2PDownload, so it covers negotiation as
            // well as transfer; the two bucket strings are appended to the analytics label.
            long totalTime = stopTime - startTime;

            String timeBucket = SyncStateManager.getInstance(context)
                    .getTimeBucket(totalTime);
            String sizeBucket = SyncStateManager.getInstance(context)
                    .getSizeBucket(SizeUtils.bytesToMegabytes(fileSize));

            AnalyticsManager.getInstance(context).trackEvent(
                    "Download",
                    "Download completed remote device",
                    "Download completed remote device", 1L);

            AnalyticsManager.getInstance(context).trackEvent(
                    "Download",
                    "Download completed via P2P",
                    "Download completed via P2P" + timeBucket
                    + sizeBucket, 1L);

            // downloadCount rises here, while incrementFilesDownloaded already ran above when ret
            // was 0.
            downloadCount++;
            LogRouter.info(TAG, "inside download count " + downloadCount);
            sendProgressBroadcast(thumbNailId, deviceId, null);

        } else if (result == UDTP2PResult.FILE_NOT_FOUND) {
            recordError(filePath, thumbNailId, deviceId,
                    P2PStreamError.FILE_NOT_FOUND);

        } else if (result == UDTP2PResult.FILE_ABORT) {
            recordError(filePath, thumbNailId, deviceId,
                    P2PStreamError.UNABLE_PROCESS_FILE);

        } else if (result == UDTP2PResult.DENIED_REQUEST) {
            // Denied, undefined and timed-out results tear the link down, so the next entry for
            // this device negotiates afresh; not-found, aborted and busy results leave the link
            // registered for reuse.
            closeUDT();
            recordError(filePath, thumbNailId, deviceId,
                    P2PStreamError.REMOTE_DEVICE_SIGNED_OUT);

        } else if (result == UDTP2PResult.CHANNEL_BUSY) {

            recordError(filePath, thumbNailId, deviceId,
                    P2PStreamError.CHANNEL_BUSY);

        } else if (result == UDTP2PResult.UNDEFINED) {
            closeUDT();
            recordError(filePath, thumbNailId, deviceId,
                    P2PStreamError.UNABLE_PROCESS_FILE);

        } else if (result == UDTP2PResult.TIME_OUT) {
            closeUDT();
            recordError(filePath, thumbNailId, deviceId,
                    P2PStreamError.CONNECTION_TIMED_OUT);

        } else {

            // For codes not matched above, values over 8000 fail as unprocessable and keep the
            // link, while all others are handled as a timeout and close the link.
            if (ret > 8000) {
                recordError(filePath, thumbNailId, deviceId,
                        P2PStreamError.UNABLE_PROCESS_FILE);
            } else {
                LogRouter.error("P2PFileDownloadRunnable",
                        "result == Timed out");
                closeUDT();
                recordError(filePath, thumbNailId, deviceId,
                        P2PStreamError.CONNECTION_TIMED_OUT);
            }

        }
        // Reached on every result after the gallery check, so the timing and the stored request
        // time are cleared for the next entry.
        startTime = 0;
        SyncStateManager.getInstance(context).removeCspResponseTime(
                deviceId);
    }

    /**
     * Closes both native endpoints for the deviceId field and drops its pending and active
     * entries, so the next P2P entry for the device finds no active address and starts a new
     * negotiation.
     */
    private void closeUDT() {
        LogRouter.error("P2PFileDownloadRunnable", "CloseUDT");
        SyncStateManager mSyncStateManager = SyncStateManager
                .getInstance(context);
        udtJni.jniCloseUDT(deviceId, 2222);
        udtJni.jniCloseUDT(deviceId, 1111);
        mSyncStateManager.removePendingFileTask(deviceId);
        mSyncStateManager.removeActiveFolderTask(deviceId);
        P2PConnection.setPushState(deviceId, false);

    }

    /**
     * Asks the native layer to abort the transfer on the device's active link; does nothing when
     * there is no active address or no native handle yet.
     */
    public void notifyListener() {
        UDTTransferInfo remoteAddress = SyncStateManager.getInstance(context)
                .getActiveFolderTask(deviceId);
        if (remoteAddress != null && udtJni != null) {
            udtJni.jniAbortOpertaion(remoteAddress.getHost(),
                    remoteAddress.getPort(), deviceId);
        }
    }

    /**
     * Polls the native layer for the bytes written so far on the active link and feeds that as the
     * file's running total; the float is truncated toward zero, e.g. 1024.9 becomes 1024.
     */
    public void updateProgress() {

        UDTTransferInfo remoteAddress = SyncStateManager.getInstance(context)
                .getActiveFolderTask(deviceId);
        LogRouter.debug(TAG, "inside multiple get progress download");
        if (remoteAddress != null && udtJni != null) {
            float bytesWritten = udtJni.jniGetDownloadProgress(
                    remoteAddress.getHost(), remoteAddress.getPort(), deviceId);
            LogRouter.debug(TAG,
                    "inside multiple get progress value =" + bytesWritten);
            DownloadTask.addDownloadedSize((long) bytesWritten);
        }
    }

    /**
     * Processes the entries in order on the calling thread and stops early once the gallery is
     * marked ready. The cloud source is chosen once from the first entry's device token and
     * applies to every cloud entry. Entries with a download path and isCloudFile 1 go to the
     * cloud, and all others go over P2P.
     */
    @Override
    public void run() {
        if (thumbnails != null) {
            SourceToken token = null;
            if (thumbnails.size() > 0) {
                // A null token leaves usingDropbox false and fails the Drive check, so cloud
                // entries then take the URL download path.
                token = DropboxSessions.loadToken(thumbnails.get(0)
                        .getDeviceid(), context);
                if (token != null && "Dropbox".equals(token.getSourceName())) {
                    usingDropbox = true;
                    dropboxApi = DropboxSessions.createDropboxApi(token);
                }
            }
            for (int t = 0; t < thumbnails.size(); t++) {
                LogRouter.info(TAG, "inside download count for loop" + downloadCount);
                if (SyncStateManager.getInstance(context).isGalleryReady()) {
                    return;
                }
                // Copied into fields because recordError, closeUDT and the push requests read
                // these rather than parameters.
                tid = thumbnails.get(t).tid;// thumbNailId
                deviceId = thumbnails.get(t).getDeviceid();
                downloadPath = thumbnails.get(t).mDownloadPath;
                isVideo = thumbnails.get(t).isvideo;
                isDocument = thumbnails.get(t).isDoc();
                fileName = thumbnails.get(t).fileName;
                fileSize = thumbnails.get(t).size;
                // Both conditions are needed; an entry with a download path but another
                // isCloudFile value still goes over P2P.
                if (downloadPath != null
                        && thumbnails.get(t).isCloudFile == 1) {
                    CacheManager cacheManager = CacheManager
                            .getInstance(context);
                    String thumbnailPath = cacheManager
                            .getCachePath(deviceId + "_" + tid);
                    ThumbnailList list = thumbnails.get(t);
                    if (usingDropbox) {
                        downloadDropboxFile(list.mDownloadPath,
                                thumbnailPath, tid, deviceId,
                                list.filePath, list.isDoc);
                    } else if (token != null
                            && SourceConstants.googleDriveLabel.equals(
                                    token.getSourceName())) {
                        downloadDriveFile(list.mDownloadPath,
                                list.cloudToken, list.fileName,
                                thumbnailPath, tid, deviceId,
                                list.filePath, list.isDoc);
                    } else {
                        downloadFacebookFile(list.mDownloadPath,
                                thumbnailPath, tid, deviceId,
                                list.filePath, list.isDoc);
                    }
                } else {
                    Object p2pLockObj = P2PConnection.getLock(deviceId);
                    // A device already pushing fails this entry with CHANNEL_BUSY at once instead
                    // of waiting for the lock, and the loop moves on.
                    if (P2PConnection.isPushing(deviceId)) {
                        recordError(fileName, tid, deviceId,
                                P2PStreamError.CHANNEL_BUSY);
                        continue;
                    } else {
                        // Holding the device lock serialises this transfer with retry tasks and
                        // any other code using the same device lock; startP2PDownload takes it
                        // again, which Java's reentrant monitors allow.
                        synchronized (p2pLockObj) {
                            startP2PDownload(tid, deviceId, isVideo,
                                    isDocument, fileName);
                        }
                    }
                }

            }
        }
    }
}
