/*
 * Uploads the cloud file records returned by SyncStateManager, grouped by key, in batches of at
 * most 100 through DuplicateSyncManager. When every key has been processed, it reports its
 * operation type to the listener; ServiceMgr uses the value 5 to clear its cloud flag.
 */
package com.zenrivio.core.services.sync;

import android.content.Context;

import com.zenrivio.network.DuplicateSyncManager;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CloudUploadTask implements Runnable {

    SyncStateManager storage;
    Context context;
    SyncCallback listener;
    Integer operationType;

    public CloudUploadTask(Context context, SyncCallback listener, int operationType) {
        storage = SyncStateManager.getInstance(context);
        this.context = context;
        this.listener = listener;
        this.operationType = operationType;
    }

    @Override
    public void run() {
        Map<String, ArrayList<ThumbnailList>> cloudFiles = storage.getCloudFilesForSync();
        String cachedProfileId = storage.getCachedProfileId();
        for (Map.Entry<String, ArrayList<ThumbnailList>> entry : cloudFiles.entrySet())  {
            List<ThumbnailList> fileRecordList = entry.getValue();
            int i = 0;
            // upload in batches of at most 100 records
            while(i < fileRecordList.size()) {
                List<ThumbnailList> batch;
                // Example: with 250 records the batches are 0 to 100, 100 to 200 and, once 200
                // plus 100 reaches 250, the tail from 200 to 250. With exactly 100 records, the
                // first check already takes the whole list.
                if (i + 100 >= fileRecordList.size()) {
                    batch = fileRecordList.subList(i, fileRecordList.size());
                } else {
                    batch = fileRecordList.subList(i, i + 100);
                }
                i = i + batch.size();
                DuplicateSyncManager synManager = new DuplicateSyncManager(storage, context);
                // A failed batch skips the remaining batches for this key only; the next key is
                // still uploaded.
                if (!synManager.uploadDeviceData(entry.getKey(), cachedProfileId, batch)) {
                    break;
                }
            }

        }
        // The listener is notified even after failed batches, so ServiceMgr always clears its
        // cloud flag.
        if (listener != null) {
            listener.onThreadComplete(operationType);
        }
    }
}
