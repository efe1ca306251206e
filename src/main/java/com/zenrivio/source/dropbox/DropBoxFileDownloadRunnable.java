/*
 * Downloads a single entry through a Dropbox API built from the stored token of that entry's
 * device, then copies the result to storage. It increments the static DownloadTask.downloadCount
 * once per run. The completion broadcast is built on the worker thread but sent on the main
 * thread. A null entry makes run do nothing.
 */
package com.zenrivio.source.dropbox;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.concurrent.MainThreadPoster;
import com.zenrivio.core.FileCopier;
import com.zenrivio.core.services.p2p.DownloadTask;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.storage.CacheManager;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.utils.DropboxSessions;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.SourceToken;

/**
 * Downloads one file into the cache and copies it to storage. It then broadcasts progress 1 from
 * the main thread.
 */
public class DropBoxFileDownloadRunnable implements Runnable {

    /**
     * Uses the DropboxSyncSource class name, so logged exceptions show under that tag.
     */
    private static final String TAG = DropboxSyncSource.class.getSimpleName();

    private Context mContext;
    private ThumbnailList mFileToDownload;
    /**
     * A field, so the posted Runnable can read the intent that run built.
     */
    private Intent intent = null;

    public DropBoxFileDownloadRunnable(Context context, ThumbnailList fileToDownload) {
        mContext = context;
        mFileToDownload = fileToDownload;

    }

    @Override
    public void run() {

        if (mFileToDownload != null) {
            // The cache key is the device id and the tid joined by an underscore, for example "d1"
            // and "7" give "d1_7".
            String cachePath = CacheManager.getInstance(mContext).getCachePath(mFileToDownload.deviceid + "_" + mFileToDownload.tid);
            SourceToken token = DropboxSessions.loadToken(mFileToDownload.deviceid, mContext);
            NetworkHelper.downloadDropboxToStream(mFileToDownload.filePath, cachePath, DropboxSessions.createDropboxApi(token), null, mContext);
            intent = new Intent("doc_progress_status");
            intent.putExtra("filePath", mFileToDownload.filePath);
            intent.putExtra("srcdeviceid", mFileToDownload.deviceid);
            intent.putExtra("progress", 1);
            // A numeric tid goes into the extra as an int, for example "42" becomes 42. Any other
            // tid is logged and put in as the original String, so receivers may get either type.
            try {
                int tid = Integer.parseInt(mFileToDownload.tid);
                intent.putExtra("tid", tid);
            } catch (NumberFormatException nfe) {
                ExceptionLogger.logException(TAG, nfe);
                intent.putExtra("tid", mFileToDownload.tid);
            }
            DownloadTask.downloadCount++;
            new FileCopier().copyToStorage(cachePath, mFileToDownload.isDoc, mFileToDownload.fileName);

            // Posted only after the copy returns, so the broadcast goes out once the file is
            // already in storage.
            MainThreadPoster.post(new Runnable() {

                @Override
                public void run() {
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                }
            });
        }
    }
}
