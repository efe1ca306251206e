package com.zenrivio.core.services.sync;

import android.content.Context;

import com.zenrivio.concurrent.ThreadPools;
import com.zenrivio.core.CoreConfig;
import com.zenrivio.core.FileRecord;
import com.zenrivio.core.MediaMetadataStream;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.utils.NetworkUrlMgr;

import java.util.List;

/*
 * This class is to initiate sending of delayed info to the server
 */
public class DelayedInfoTask extends SyncTask {

    private static final String logTag = DelayedInfoTask.class.getSimpleName();

    private Context context;
    private List<FileRecord> fileInfos;

    /**
     * Constructor
     * @param context
     * @param fileInfos
     * @param listener
     * @param operationType
     */
    public DelayedInfoTask(Context context, List<FileRecord> fileInfos,
                           SyncCallback listener, int operationType) {
        super(listener, operationType);
        this.context = context;
        this.fileInfos = fileInfos;
    }


    /**
     * This function calls MetaDataStream implementation to send Thumbnail data
     * and register for completion listeners
     */
    private void sendDelayedInfo() {
        MediaMetadataStream streamObj = new MediaMetadataStream(fileInfos, context);
        // The stream object itself, not a byte array, is passed as the request body below.
        streamObj.collectThumbnailsAsync();
        LogRouter.debug(logTag,  "Sending Delay Info =[" + " delayed Byte Info" + "]");
        boolean lastUpload = false;
        // Fewer records than the configured batch size mark the last upload. For example, with a
        // batch size of 50, 49 records are last and 50 are not.
        if (fileInfos.size() < CoreConfig.getInitializedInstance(context).getBatchSize()) {
            lastUpload = true;
        }
        // This task's listener is passed on to the response task, so the caller is notified after
        // that response is handled; run() here never notifies.
        ThreadPools.execute(new ServiceRequest(context,
                NetworkUrlMgr.THUMBNAIL_BYTES_POST_URL.getUrl(), streamObj, true,
                new DelayedInfoResponseTask(context, streamObj, listener, 0), 0,
                true, lastUpload));
    }

    /**
     * Runnable main method, sends delayed info (thumbnail) to server
     */
    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        sendDelayedInfo();
    }
}
