package com.zenrivio.core.services.sync;

import android.content.Context;

import com.zenrivio.concurrent.ThreadPools;
import com.zenrivio.core.CoreConfig;
import com.zenrivio.core.FileRecord;
import com.zenrivio.core.MediaMetadataStream;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.utils.NetworkUrlMgr;

import java.util.List;

/**
 * Initiate sending of pending delayed information for files(thumbnail) to the server
 */
public class PendingDelayedInfoTask implements Runnable {

    private Context context;
    private List<FileRecord> fileInfos;

    public PendingDelayedInfoTask(Context context, List<FileRecord> fileInfos) {
        this.context = context;
        this.fileInfos = fileInfos;
    }


    /**
     * This function calls MetaDataStream implementation to send Thumbnail data
     * and register for completion listeners
     */
    private void sendPendingDelayedInfo() {
        // Like DelayedInfoTask, but with no listener. Nobody is notified when the upload or its
        // persistence finishes.
        MediaMetadataStream streamObj = new MediaMetadataStream(fileInfos, context);
        streamObj.collectThumbnailsAsync();
        LogRouter.debug("PendingDelayedInfoRunnable",  "Sending Pending Delay Info =[" + " delayed Byte Info" + "]");
        boolean lastUpload = false;
        // Fewer records than the configured batch size mark the last upload.
        if (fileInfos.size() < CoreConfig.getInitializedInstance(context).getBatchSize()) {
            lastUpload = true;
        }
        // The null listener means DelayedInfoResponseTask notifies nobody.
        ThreadPools.execute(new ServiceRequest(context,
                NetworkUrlMgr.THUMBNAIL_BYTES_POST_URL.getUrl(), streamObj, true,
                new DelayedInfoResponseTask(context, streamObj, null, 0), 0,
                true, lastUpload));
    }

    /**
     * Runnable main method, sends delayed info (thumbnail) to server
     */
    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        sendPendingDelayedInfo();

    }
}
