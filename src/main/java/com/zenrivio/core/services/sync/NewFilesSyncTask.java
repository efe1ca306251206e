package com.zenrivio.core.services.sync;

import android.content.Context;

import com.zenrivio.concurrent.ThreadPools;
import com.zenrivio.core.CoreConfig;
import com.zenrivio.core.FileReportBuilder;
import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.NetworkUrlMgr;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;

/*
 * Sync  the just added files to the server
 */
public class NewFilesSyncTask extends SyncTask implements SyncCallback {
    private static final String logTag = NewFilesSyncTask.class.getSimpleName();

    /**
     * Cursor into the new-files list; -1 means every file has been collected.
     */
    private int nextFileId = 0;
    /**
     * Basic-info requests sent but not yet answered. Guarded by this.
     */
    private int basicInfoRequestCount = 0;
    /**
     * True once run has finished sending batches. Guarded by this.
     */
    private boolean sendLoopFinished = false;

    private Context context;

    private SyncStateManager storage;

    /**
     * Constructor
     *
     * @param context
     * @param listener
     * @param operationType
     */
    public NewFilesSyncTask(Context context, SyncCallback listener, int operationType) {
        super(listener, operationType);
        this.context = context;
        storage = SyncStateManager.getInstance(this.context);
    }

    /**
     * Collects the new files information and sends it to the server
     * @return the file ID which already been sent to the server, return -1 if all files have been sent
     */
    private int sendNewFilesBasicInfo() {
        LogRouter.debug(logTag, "collectNewFilesBasicInfoAndSendAsync()");
        FileReportBuilder collector = new FileReportBuilder(context, nextFileId);
        JSONArray filesInfoJson = collector.buildOperationJson("new");
        String jsonRequest = RequestJsonBuilder.buildBasicInfoSyncRequest(context, filesInfoJson);
        LogRouter.debug(logTag, "Sending BasicInfo =[" + jsonRequest + "]");
        // The cursor moves on before the network check below.
        nextFileId = collector.getLastId();
        if (nextFileId != -1) {
            LogRouter.debug(logTag, "Start basic info upload thread. mBasicInfoRequestCount= "
                    + basicInfoRequestCount);
            //If Network is available make the call
            if (NetworkHelper.isNetworkAvailable(context, false)) {
                synchronized (this) {
                    // Incremented before the request is queued so a fast response cannot take the
                    // count to zero early.
                    basicInfoRequestCount++;
                }
                boolean lastUpload = false;
                // Fewer entries than the configured batch size mark the last upload. For example,
                // with a batch size of 50, 49 entries are last and 50 are not.
                if (filesInfoJson == null || filesInfoJson.length() < CoreConfig.getInitializedInstance(context)
                        .getBatchSize()) {
                    lastUpload = true;
                }
                ThreadPools.execute(new ServiceRequest(context,
                        NetworkUrlMgr.BASIC_INFO_POST_URL.getUrl(), EncodingUtils.getBytes(jsonRequest, "UTF-8"), false,
                        new BasicInfoResponseTask(context, collector, this, 0), 0,
                        false, lastUpload));
            }
        }
        return nextFileId;
    }

    /**
     * called when a server response is received
     * @param o
     */
    @Override
    public synchronized void onThreadComplete(Object o) {
        basicInfoRequestCount--;
        LogRouter.debug(logTag, "onThreadComplete:" + o + " mBasicInfoRequestCount=" + basicInfoRequestCount);
        // Reports only when every response is in and run has finished sending batches.
        if (basicInfoRequestCount <= 0 && sendLoopFinished) {
            SyncStateManager.getInstance(context).setLocalFileInfoStored(true);
            super.run();
        }
    }

    /**
     * Runnable main method,Sends new files info to server in batch
     */
    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        System.out.println("Network connected:" +  NetworkHelper.isNetworkAvailable(context, false));
        // Stops early when the network becomes unavailable, leaving nextFileId at its last value.
        while (nextFileId != -1 && NetworkHelper.isNetworkAvailable(context, false)) {
            try {
                sendNewFilesBasicInfo();
            }
            catch(Exception e) {
                // Any exception ends the remaining batches and reports completion at once, even
                // with requests still outstanding.
                e.printStackTrace();
                super.run();
                return;
            }
        }
        // With no outstanding requests, for example nothing sent or offline, local file info is
        // marked stored and completion is reported here.
        synchronized (this) {
            sendLoopFinished = true;
            if (basicInfoRequestCount <= 0) {
                storage.setLocalFileInfoStored(true);
                super.run();
            }
        }
    }
}
