/*
 * Handles one finished pull request carried by an intent. It reads the file URL, source device id
 * and tid, and downloads the file into the cache unless a non-empty cached copy already exists.
 * Progress bytes go to DownloadTask's shared counters through progressListener, and non-video
 * files are passed through AES decryption with the app's auto key. A successful download goes to
 * notifyDownloadDone, which copies it into storage on a pool thread and broadcasts the new counts;
 * an IOException triggers a failure broadcast instead.
 */
package com.zenrivio.xd1ui.download;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.concurrent.ThreadPools;
import com.zenrivio.core.FileCopier;
import com.zenrivio.core.services.p2p.DownloadTask;
import com.zenrivio.crypto.AutoKeyCrypto;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.network.NetworkResponse;
import com.zenrivio.network.ResponseCallback;
import com.zenrivio.storage.CacheManager;
import com.zenrivio.storage.CameraFolderPaths;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.AesFileCrypto;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.MimeTypes;

import java.io.File;
import java.io.IOException;

public class PullDownloadTask implements Runnable {
    private static final String TAG = PullDownloadTask.class.getSimpleName();

    private Context context;

    private Intent intent;

    /**
     * Shared by all instances, so run calls of every PullDownloadTask execute one at a time.
     */
    private static Object lock = new Object();

    /**
     * Adds each progress value to DownloadTask's downloaded size and notifies its receiver; the
     * final response itself is ignored.
     */
    private ResponseCallback progressListener = new ResponseCallback() {

        @Override
        public void onResponse(NetworkResponse response) {
        }

        @Override
        public void onProgress(long value) {
            DownloadTask.addDownloadedSize(value);
            DownloadTask.notifyDownloadReceiver(context);
        }
    };

    public PullDownloadTask(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    /**
     * Reports a failed download. The action is "progress_status" while a sync is running and
     * "doc_progress_status" otherwise. The broadcast stays inside the app through
     * LocalBroadcastManager.
     */
    private void sendProgressBroadcast() {
        SyncStateManager manager = SyncStateManager.getInstance(context);
        Intent bintent;

        if (manager.isSyncRunning()) {
            bintent = new Intent("progress_status");
        } else {
            bintent = new Intent("doc_progress_status");
        }

        bintent.putExtra("progress", DownloadTask.downloadCount);
        // Incremented before it is put, so the broadcast carries the count including this failure.
        DownloadTask.failedCount++;
        bintent.putExtra("failed_count", DownloadTask.failedCount);
        LocalBroadcastManager.getInstance(context).sendBroadcast(bintent);
    }


    /**
     * Copies the downloaded file into shared storage on a pool thread, records its expected final
     * path in DownloadTask.downloadedPaths, and broadcasts the updated success count together with
     * the tid, source device id and that path. Documents go under the document path and everything
     * else under the gallery path.
     */
    public void notifyDownloadDone(final String filePath, final boolean isDocument, final String fileName,
                                   final String tid, final String dserviceid) {
        ThreadPools.execute(new Runnable() {

            @Override
            public void run() {
                FileCopier copier = new FileCopier();
                copier.copyToStorage(filePath, isDocument, fileName);

                //craft the path where the file should reside after this copyToStorage() call
                String downlodedFile = "";
                if (isDocument) {
                    CameraFolderPaths cameraFolderPaths = new CameraFolderPaths();
                    downlodedFile = cameraFolderPaths.getDocumentPath() + File.separator + fileName;
                } else {
                    CameraFolderPaths cameraFolderPaths = new CameraFolderPaths();
                    downlodedFile = cameraFolderPaths.getGalleryPath() + File.separator + fileName;
                }

                synchronized (DownloadTask.class) {
                    DownloadTask.downloadedPaths.add(downlodedFile);
                }
                Intent bintent;
                SyncStateManager manager = SyncStateManager.getInstance(context);
                if (manager.isSyncRunning()) {
                    bintent = new Intent("progress_status");
                } else {
                    bintent = new Intent("doc_progress_status");
                }
                // Counted after the copy, so the broadcast includes this file.
                DownloadTask.downloadCount++;
                bintent.putExtra("progress", DownloadTask.downloadCount);
                bintent.putExtra("failed_count", DownloadTask.failedCount);
                bintent.putExtra("tid", tid);
                bintent.putExtra("dserviceid", dserviceid);
                bintent.putExtra("filePath", downlodedFile);
                LocalBroadcastManager.getInstance(context).sendBroadcast(bintent);
            }
        });
    }

    @Override
    public void run() {
        synchronized (lock) {

            Bundle info = intent.getExtras();
            LogRouter.debug(TAG, "inside onReceive of mPullDoneReceiver Receiver:" + info);

            if (info != null) {
                String fileUrl = intent.getStringExtra("fileurl");
                // The file name is the last segment of the URL; for .../a/b/photo.jpg it is
                // photo.jpg.
                String[] strings = fileUrl.split("/");
                String fileName = strings[strings.length - 1];
                String srcDeviceId = intent.getStringExtra("srcdeviceid");
                // tid defaults to 0 when the extra is missing.
                int tid = intent.getIntExtra("tid", 0);

                // cache entries are keyed by source device id and tid
                String cacheFileName = srcDeviceId + "_" + tid;
                File tempFile = CacheManager.getInstance(context).getFile(cacheFileName);

                MimeTypes mimeTypes = new MimeTypes();
                String mime = mimeTypes.getMimeType(fileUrl);
                // Videos are saved as downloaded; all other files go through decryption below.
                boolean isVideo = mimeTypes.isVideoMime(mime);

                // Skips the whole download when a cached file of that name already has content, so
                // no completion broadcast is sent in that case.
                if (!tempFile.exists() || tempFile.length() <= 0) {
                    String downLoadedfile = CacheManager.getInstance(context).getCachePath(cacheFileName);
                    try {
                        if (!isVideo) {
                            File decypted = new File(downLoadedfile);
                            File destFile = new File(downLoadedfile + ".enc");

                            LogRouter.debug(TAG, "inside imagedownload before download file stored in =" + destFile.getAbsolutePath());
                            NetworkHelper.downloadUrlToFile(fileUrl, downLoadedfile, progressListener, context);
                            LogRouter.debug(TAG, "inside imagedownload after download complete");
                            AesFileCrypto.decryptFile(destFile, AutoKeyCrypto.getAutoKey(context), downLoadedfile);
                            LogRouter.debug(TAG, "inside imagedownload after decrypt complete");
                            decypted.delete();
                            destFile.renameTo(decypted);
                        } else {
                            NetworkHelper.downloadUrlToFile(fileUrl, downLoadedfile, progressListener, context);
                        }
                        MimeTypes mime1 = new MimeTypes();
                        // A document type code above zero sends the copy to the document folder;
                        // tid is passed on as text.
                        notifyDownloadDone(downLoadedfile, (mime1.getDocumentTypeCode(fileUrl) > 0), fileName, tid + "", srcDeviceId);
                    } catch (IOException e) {
                        ExceptionLogger.logException(TAG, e);
                        sendProgressBroadcast();
                    }
                }
            }
        }
    }
}
