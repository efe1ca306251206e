/*
 * Pulls this device's changed-file list from the server in pages of 50 through ThumbnailSyncer,
 * using the cached profile and device ids, and can refresh the file count notification afterwards.
 * The loop keeps requesting while a page comes back full, so a page of fewer than 50 files,
 * including 0, ends it.
 */
package com.zenrivio.xd1.ui.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.FileCountNotifier;
import com.zenrivio.utils.NetworkUrlMgr;

public class ServerFileSyncService extends IntentService {

    private static final String TAG = "ServerFileSyncService";

    public ServerFileSyncService() {
        super("ServerFileSyncService");
    }

    private void completeSync() {
        FileCountNotifier.getInstance(getApplicationContext()).updateFileCountNotification();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {

            String url = NetworkUrlMgr.DEVICE_BYTES_SYNC_URL.getUrl();
            SyncStateManager localStorage = SyncStateManager.getInstance(getApplicationContext());
            String profileId = localStorage.getCachedProfileId();
            String deviceId = localStorage.getCachedDeviceId();
            LogRouter.debug(TAG, "requestSyncData:profileId:" + profileId
                    + " deviceId:" + deviceId);
            int count = 50;
            int offset = 0;
            int totalFilesReceived;
            // repeat while the server returns full pages
            do {
                String requestData = RequestJsonBuilder.buildDeviceModifiedDateRequest(this, profileId, deviceId,
                        offset, count);
                totalFilesReceived = new ThumbnailSyncer(getApplicationContext()).syncFiles(url, requestData);
                offset += count;
            } while (totalFilesReceived >= count);

            // The notification update runs only when the caller set "is_sync_complete" and every
            // page was fetched without an exception; any exception is logged and skips it.
            if (intent.getBooleanExtra("is_sync_complete", false)) {
                completeSync();
            }
        } catch (Exception e) {
            LogRouter.error(TAG, "Exception in onHandle() " + e.getMessage());
        }
    }

}
