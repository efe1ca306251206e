/*
 * Reconciles the local file records with the server for every linked device that is not a cloud
 * device. onHandleIntent runs the recon when the "is_refresh" extra forces it or when
 * shouldRunRecon finds a network and more than a day since the last run. It first pulls this
 * device's changes with requestSyncData, then for each device compares the ids from the store with
 * those from fetchServerFileIds. reconMissingFiles fetches details for ids found only on the
 * server, and reconDeletedFiles deletes records for ids found only in the store. Only a scheduled
 * run that was not forced also refreshes the CSP client and starts DeviceSyncService.
 */
package com.zenrivio.xd1.ui.services;

import android.app.IntentService;
import android.content.Intent;

import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.core.csp.CspManager;
import com.zenrivio.core.services.DeviceSyncService;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.source.mcafee.XD1SourceUtils;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.CommonUtils;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.xd1ui.ResourceIds;
import com.zenrivio.xd1ui.tasks.GetDevicesTask;
import com.zenrivio.xd1ui.tasks.UpdateDeviceInfoTask;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReconciliationService extends IntentService {

    private static final String TAG = "Reconciliation";

    public ReconciliationService() {
        super("ReconService");
    }

    /**
     * Collects every file id the server holds for a device, 1000 per request. Each request starts
     * from the largest numeric id seen so far, beginning at -1, and the loop ends on the first
     * page with no ids. Returns null if the server answers with a non-zero Code or any step
     * throws, so the caller can tell a failed fetch from an empty set.
     */
    private Set<String> fetchServerFileIds(String deviceId) {
        Set<String> fileIds = new HashSet<String>();
        int totalRecvd;
        long startFileId = -1;
        try {
            do {
                totalRecvd = 0;
                String data = RequestJsonBuilder.buildStartFileIdRequest(getApplicationContext(), startFileId, 1000, deviceId);
                String url = NetworkUrlMgr.GET_FILE_ID_FOR_DEVICE.getUrl();
                String response = NetworkHelper.postBytes(getApplicationContext(), url, EncodingUtils.getBytes(data, "UTF-8"), false, false);
                JSONObject resObj = new JSONObject(response);
                int errorCode = Integer.parseInt(resObj.getString("Code"));
                if (errorCode == 0) {
                    JSONArray fileIdArray = resObj.getJSONArray("FileIdList");
                    for (int i = 0; i < fileIdArray.length(); i++) {
                        Object obj = fileIdArray.get(i);
                        // Ids are later compared as strings against the store's set, so they are
                        // kept in string form; the set drops duplicates repeated across pages.
                        String fileId = String.valueOf(obj);
                        fileIds.add(fileId);
                        totalRecvd++;
                        try {
                            long fId = Long.parseLong(fileId);
                            if (fId > startFileId) {
                                startFileId = fId;
                            }
                        } catch (Exception e) {
                            // non-numeric id: keep the current start id
                        }
                    }
                } else {
                    //error code !=0
                    LogRouter.verbose(TAG, "Error in server response.");
                    return null;
                }
            } while (totalRecvd > 0);
        } catch (Exception e) {
            e.printStackTrace();
            fileIds = null;
        }
        return fileIds;
    }

    private void requestSyncData() {
        String url = NetworkUrlMgr.DEVICE_BYTES_SYNC_URL.getUrl();
        SyncStateManager localStorage = SyncStateManager.getInstance(getApplicationContext());
        String profileId = localStorage.getCachedProfileId();
        String deviceId = localStorage.getCachedDeviceId();
        LogRouter.debug(TAG, "requestSyncData:profileId:" + profileId + " deviceId:" + deviceId);
        // Pages of 50 from offset 0; e.g. pages returning 50, 50 and 12 files make three requests
        // at offsets 0, 50 and 100, and the short page ends the loop.
        int count = 50;
        int offset = 0;
        int totalFilesReceived;

        // repeat while the server returns full pages
        do {
            String requestData = RequestJsonBuilder.buildDeviceModifiedDateRequest(this, profileId, deviceId, offset, count);
            totalFilesReceived = new ThumbnailSyncer(getApplicationContext()).syncFiles(url, requestData);
            offset += count;
        } while (totalFilesReceived >= count);
    }

    private void fetchFileDetails(Set<String> fileIds, String deviceId) {
        LogRouter.verbose(TAG, "fetchFileDetailsFromServer()");
        String url = NetworkUrlMgr.GET_FILE_DATA.getUrl();
        String requestData = RequestJsonBuilder.buildFileTidListRequest(
                getApplicationContext(), deviceId, fileIds);
        new ThumbnailSyncer(getApplicationContext()).syncFiles(url, requestData);
    }

    private void reconDeletedFiles(Set<String> fileIdsFromLocalDb, Set<String> fileIdsFromServer, String deviceId) {
        LogRouter.verbose(TAG, "reconForDeletedFile()  deviceId = " + deviceId);
        // Works on a copy because the same local set is also passed to reconMissingFiles; removing
        // from the original would change what the other method sees.
        Set<String> fileIdsFromLocalDbCopy = new HashSet<String>(fileIdsFromLocalDb);
        LogRouter.verbose(TAG, "reconForMissingFiles()  fileIdsFromLocalDbClone size " + fileIdsFromLocalDbCopy.size());
        // Ids in the store but not on the server are the ones removed here; e.g. local {1, 2, 3}
        // and server {2, 3, 4} leave {1} to delete, while reconMissingFiles fetches {4}.
        fileIdsFromLocalDbCopy.removeAll(fileIdsFromServer);
        LogRouter.verbose(TAG, "reconForMissingFiles()  fileIdsFromLocalDbClone after Minus size " + fileIdsFromLocalDbCopy.size());
        SyncStateManager localStorage = SyncStateManager.getInstance(getApplicationContext());
        for (String fileId : fileIdsFromLocalDbCopy) {
            LogRouter.verbose(TAG, "Deleting " + fileId);
            localStorage.deleteFileDetails(fileId, deviceId, localStorage.getCachedProfileId());
        }
    }

    private void syncCspClient() {
        // Refreshes the device list before the CSP check; any exception from the CSP steps is
        // logged and swallowed, so it does not undo the recon already done.
        GetDevicesTask getDevicesTask = new GetDevicesTask(getApplicationContext());
        getDevicesTask.fetchDevices();
        try {
            SyncStateManager localStorage = SyncStateManager.getInstance(getApplicationContext());
            String oldCspClientId = localStorage.getCspDeviceId();
            boolean success = CspManager.getInstance(getApplicationContext()).fetchAppInfo(true);
            if (success) {
                CspManager.getInstance(getApplicationContext()).registerEventTypes();
                localStorage = SyncStateManager.getInstance(getApplicationContext());
                String newCspClientId = localStorage.getCspDeviceId();
                LogRouter.debug(TAG, "Init csp from gallery view old csp client id = " + oldCspClientId + ": New csp client id =" + newCspClientId);
                // When fetchAppInfo leaves a different CSP client id than before, the device
                // details are sent again through UpdateDeviceInfoTask; an unchanged id sends
                // nothing.
                if (!oldCspClientId.equals(newCspClientId)) {
                    String data = RequestJsonBuilder.buildDeviceDetailsRequest(getApplicationContext(), "",
                            getResources().getBoolean(ResourceIds.BoolRes.isTablet));
                    new UpdateDeviceInfoTask(getApplicationContext(), data).execute();
                }
            }
        } catch (Exception e) {
            LogRouter.error(TAG, "Error in recon: csp id sync " + e.getMessage());
        }
    }

    private void reconMissingFiles(Set<String> fileIdsFromLocalDb, Set<String> fileIdsFromServer, String deviceId) {
        LogRouter.verbose(TAG, "reconForMissingFiles()  deviceId = " + deviceId);
        // Copied for the same reason as in reconDeletedFiles, since both methods receive the
        // original sets.
        Set<String> fileIdsFromServerClone = new HashSet<String>(fileIdsFromServer);
        LogRouter.verbose(TAG, "reconForMissingFiles()  fileIdsFromServerClone size " + fileIdsFromServerClone.size());
        fileIdsFromServerClone.removeAll(fileIdsFromLocalDb);
        LogRouter.verbose(TAG, "reconForMissingFiles()  fileIdsFromServerClone after MINUS Size= " + fileIdsFromServerClone.size());
        int recordChunkSize = 50;
        //get file details of missing files in chunks
        if (fileIdsFromServerClone.size() > 0) {
            // One fetchFileDetails request is sent per set returned by CommonUtils.partition with
            // a chunk size of 50.
            List<Set<String>> fileIdsList = CommonUtils.partition(fileIdsFromServerClone, recordChunkSize);
            for (Set<String> fileIds : fileIdsList) {
                fetchFileDetails(fileIds, deviceId);
            }
        }
    }

    private boolean shouldRunRecon() {
        boolean networkConnection = NetworkHelper.isNetworkAvailable(getApplicationContext(), false);
        LogRouter.verbose(TAG, "shouldRunRecon() networkConnection=" + networkConnection);
        boolean shouldRunRecon = false;
        if (networkConnection) {
            SyncStateManager localStore = SyncStateManager.getInstance(getApplicationContext());
            long lastRunTime = localStore.getLastReconRunTime();
            LogRouter.verbose(TAG, "shouldRunRecon() lastRunTime=" + lastRunTime);
            long currTime = System.currentTimeMillis();
            LogRouter.verbose(TAG, "shouldRunRecon() timeperiod=" + (currTime - lastRunTime));
            // run at most once a day
            shouldRunRecon = (currTime - lastRunTime) > 86400000L;
        }
        LogRouter.verbose(TAG, "shouldRunRecon() " + shouldRunRecon);
        return shouldRunRecon;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean shouldRunRecon = shouldRunRecon();
        // A true "is_refresh" forces the recon even inside the one-day window, but such a forced
        // run skips the CSP sync below.
        boolean reconStarted = intent.getBooleanExtra("is_refresh", false);
        if (reconStarted || shouldRunRecon) {
            try {
                SyncStateManager localStore = SyncStateManager.getInstance(getApplicationContext());
                requestSyncData();
                Set<String> deviceIds = localStore.getLinkedDeviceIdSet();
                LogRouter.verbose(TAG, "onHandleIntent() deviceIds=" + deviceIds);
                for (String deviceId : deviceIds) {
                    if (XD1SourceUtils.isCloudDeviceId(deviceId, getApplicationContext())) {
                        //skip cloud devices
                        LogRouter.verbose(TAG, "cloud");
                    } else {
                        Set<String> fileIdsFromLocalDb = localStore.getFileIdsForDevice(deviceId);
                        LogRouter.verbose(TAG, "onHandleIntent() fileIdsFromLocalDb size=" + fileIdsFromLocalDb.size());
                        Set<String> fileIdsFromServer = fetchServerFileIds(deviceId);
                        // A null server set means the fetch failed; skipping the device then
                        // avoids treating every local record as deleted on the server.
                        if (null != fileIdsFromServer) {
                            reconMissingFiles(fileIdsFromLocalDb, fileIdsFromServer, deviceId);
                            reconDeletedFiles(fileIdsFromLocalDb, fileIdsFromServer, deviceId);
                        }
                    }
                }
                // Stamped only after the whole loop finishes without an exception, so a failed run
                // stays eligible on the next intent instead of waiting a day.
                localStore.setLastReconRunTime(System.currentTimeMillis());
            } catch (Exception e) {
                LogRouter.error(TAG, "Error in running recon module " + e.getMessage());
            }
        }
        // Uses values computed before the recon, so an exception inside the try above does not
        // stop the CSP sync or the DeviceSyncService start.
        if (shouldRunRecon && !reconStarted) {
            syncCspClient();
            Intent commInitIntent = new Intent(this, DeviceSyncService.class);
            commInitIntent.putExtra("action", 3);
            startService(commInitIntent);
        }
    }
}
