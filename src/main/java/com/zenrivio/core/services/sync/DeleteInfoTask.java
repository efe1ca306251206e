package com.zenrivio.core.services.sync;

import android.content.Context;

import com.zenrivio.concurrent.ThreadPools;
import com.zenrivio.core.DeleteSyncQueue;
import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.utils.NetworkUrlMgr;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;

/**
 * This runnable is called to send the deleted files information to server
 */
public class DeleteInfoTask extends SyncTask implements SyncCallback {
    /**
     * Cursor into the delete queue; -1 means there is nothing left to collect.
     */
    private int fileIdToSearchFrom = 0;
    /**
     * Delete requests sent but not yet answered. Guarded by this.
     */
    private int deleteInfoRequestCount = 0;
    /**
     * Set once run() has queued every batch. Guarded by this.
     */
    private boolean allBatchesQueued = false;

    private Context context;

    public DeleteInfoTask(Context context, SyncCallback listener, int operationType) {
        super(listener, operationType);
        this.context = context;
    }

    /**
     * Collects the deleted files information and sends to the server
     * @return the files IDs which already been sent to the server,
     *          return -1 when all deleted file item collected
     */
    private int sendDeleteInfoBatch() {
        DeleteSyncQueue collector = new DeleteSyncQueue(context, fileIdToSearchFrom);
        JSONArray filesInfoJson = collector.toDeleteJson();
        String jsonRequest = RequestJsonBuilder.buildBasicInfoSyncRequest(context, filesInfoJson);
        LogRouter.debug("LocalFileSync", "Sending DeleteInfo =[" + jsonRequest + "]");
        // The last id of this batch becomes the start of the next one; -1 ends the loop in run().
        fileIdToSearchFrom = collector.getLastId();
        LogRouter.debug("LocalFileSync",
                "collectDeletedFilesInfoAndSendAsync() mFileIDToSearchFrom=" + fileIdToSearchFrom);
        if (fileIdToSearchFrom != -1) {
            synchronized (this) {
                // Incremented before the request is queued so a fast response cannot take the
                // count to zero early.
                deleteInfoRequestCount++;
            }
            boolean lastUpload = false;
            // 100 or fewer entries mark the last upload; e.g. 100 is last and 101 is not. A null
            // array counts as last.
            if (filesInfoJson == null || filesInfoJson.length() <= 100) {
                lastUpload = true;
            }
            ThreadPools.execute(new ServiceRequest(context, NetworkUrlMgr
                    .BASIC_INFO_POST_URL
                    .getUrl(), EncodingUtils.getBytes(jsonRequest, "UTF-8"), false,
                    new DeleteResponseTask(context, collector, this, 0),
                    0, true, lastUpload));
        }
        return fileIdToSearchFrom;
    }

    /**
     * Is called when a response is received
     * @param o
     */
    @Override
    public synchronized void onThreadComplete(Object o) {
        deleteInfoRequestCount--;
        LogRouter.debug("LocalFileSync", "DeleteFileInfoRunnable::onThreadComplete " + "mFileIDToSearchFrom="
                + fileIdToSearchFrom + " mDeleteInfoRequestCount=" + deleteInfoRequestCount);
        // Completion is reported once every batch is queued and the count reaches zero or below.
        if (allBatchesQueued && deleteInfoRequestCount <= 0) {
            super.run();
        }
    }

    /**
     * Runnable main method, send delete info to server in batch
     */
    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        while(fileIdToSearchFrom != -1) {
            sendDeleteInfoBatch();
        }
        synchronized (this) {
            allBatchesQueued = true;
            LogRouter.debug("LocalFileSync",
                    "DeleteFileInfoRunnable run() mFileIDToSearchFrom=" + fileIdToSearchFrom + " mDeleteInfoRequestCount=" + deleteInfoRequestCount);
            // When no response is still pending, no later onThreadComplete will report completion,
            // so completion is reported here.
            if (deleteInfoRequestCount <= 0 && fileIdToSearchFrom < 0) {
                super.run();
            }
        }
    }
}
