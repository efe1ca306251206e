package com.zenrivio.core.services.sync;

import android.content.Context;

import com.zenrivio.concurrent.ThreadPools;
import com.zenrivio.core.RenameSyncQueue;
import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.utils.NetworkUrlMgr;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;

/**
 * Sends the renamed files information to the server in batches
 */
public class RenameSyncTask extends SyncTask implements SyncCallback {
    private final static String logTag = RenameSyncTask.class.getSimpleName();

    private Context context;

    /**
     * Cursor into the rename queue; -1 means there is nothing left to collect.
     */
    private int nextFileId = 0;
    /**
     * Rename requests sent but not yet answered. Guarded by this.
     */
    private int renameRequestCount = 0;
    /**
     * Set once run() has sent every batch. Guarded by this.
     */
    private boolean allBatchesSent = false;

    /**
     * Constructor
     *
     * @param context
     * @param listener
     * @param operationType
     */
    public RenameSyncTask(Context context, SyncCallback listener, int operationType) {
        super(listener, operationType);
        this.context = context;
    }

    /**
     * Collects the file information which has been renamed and sends it to the server
     * @return the files IDs which already been sent to the server, return -1 when all information is collected
     */
    private int sendRenameInfo() {
        RenameSyncQueue collector = new RenameSyncQueue(context, nextFileId);
        JSONArray filesInfoJson = collector.toRenameJson();
        String jsonRequest = RequestJsonBuilder.buildBasicInfoSyncRequest(context, filesInfoJson);
        LogRouter.debug(logTag, "Sending rename Info =[" + jsonRequest + "]");
        // The last rename id of this batch becomes the start of the next one; -1 ends the loop in
        // run().
        nextFileId = collector.getLastRenameId();
        if (nextFileId != -1) {
            synchronized (this) {
                // Incremented before the request is queued so a fast response cannot take the
                // count to zero early.
                renameRequestCount++;
            }
            boolean lastUpload = false;
            // 25 or fewer entries mark the last upload; e.g. 25 is last and 26 is not. A null
            // array counts as last.
            if (filesInfoJson == null || filesInfoJson.length() <= 25) {
                lastUpload = true;
            }
            ThreadPools.execute(new ServiceRequest(context,
                    NetworkUrlMgr.BASIC_INFO_POST_URL.getUrl(),
                    EncodingUtils.getBytes(jsonRequest, "UTF-8"), false,
                    new RenameResponseTask(context, collector, this, 0),
                    0, true, lastUpload));
        }
        return nextFileId;
    }

    /**
     * Callback fired once the sync thread is complete
     * @param o
     */
    @Override
    public synchronized void onThreadComplete(Object o) {
            renameRequestCount--;
        // Reports once every batch is sent and no rename request is outstanding.
        if (renameRequestCount == 0 && allBatchesSent) {
            super.run();
        }
    }

    /**
     * Runnable main method
     */
    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        while (nextFileId != -1) {
            sendRenameInfo();
        }
        // When no response is still pending, no later onThreadComplete will report completion,
        // so completion is reported here.
        synchronized (this) {
            allBatchesSent = true;
            if (renameRequestCount <= 0 && nextFileId < 0) {
                super.run();
            }
        }
    }
}
