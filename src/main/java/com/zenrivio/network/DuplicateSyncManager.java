/*
 * Fetches duplicate-file information from the server and uploads device data, both through
 * NetworkRequest and both using state held by the SyncStateManager passed in. requestDuplicateInfo
 * sends the last stored server time, runs the request on a pool thread and hands the reply to
 * handleDuplicateResponse. That method turns each source file and its duplicates into database
 * rows, then records the new server time for the next request. uploadDeviceData posts
 * synchronously and reports success only when the server accepts and the storage layer marks at
 * least one item pending.
 */
package com.zenrivio.network;

import android.content.ContentValues;
import android.content.Context;

import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.NetworkUrlMgr;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Use this class to call server APIs.
 *
 */
public class  DuplicateSyncManager {
    private SyncStateManager settingsStore;
    private Context context;

    public DuplicateSyncManager(SyncStateManager settingsStore, Context context) {
        this.settingsStore=settingsStore;
        this.context=context;
    }

    /**
     * Builds one row linking a source file to a duplicate, with the percentage stored as distance;
     * every row starts as not deleted.
     */
    private ContentValues buildDuplicateValues(String srcId, String srcTid, String destId, String destTid, int percentage){
        ContentValues values = new ContentValues();
        values.put("srcDeviceId", srcId);
        values.put("srcTid", srcTid);
        values.put("duplicateDeviceId", destId);
        values.put("duplicateFileId", destTid);
        values.put("distance", percentage);
        values.put("is_deleted", 0);
        return values;
    }

    /**
     * Non-zero codes are ignored entirely, so neither the run time nor the server time moves when
     * the request fails.
     */
    private void handleDuplicateResponse(NetworkResponse response) {
        if (response.isSuccess()) {
            // Empty if parsing fails, so the stored server time is then set to an empty string.
            String earlyTime = "";
            String removeColumn;
            Set<ContentValues> contentValues = new HashSet<>();
            try {
                String responseBody = response.getBody();
                JSONObject jsonDupObject = new JSONObject(responseBody);
                JSONArray duplicateArray = jsonDupObject.getJSONObject("duplicatedata").getJSONArray("filedata");
                earlyTime = jsonDupObject.getString("earlytime");

                // When the server's earlytime matches the stored one, nothing has changed. The
                // early return still runs the finally block, which inserts nothing but updates the
                // run time and rewrites the same server time.
                String cachedEarlyTime = settingsStore.getDupInfoRequestServerTime();
                LogRouter.error("NetworkHelper","earlyTime = "+earlyTime+ " localStoredTime="+cachedEarlyTime);

                if(cachedEarlyTime.equalsIgnoreCase(earlyTime))
                {
                  return;
                }
                // IDs from linked devices are translated to local file IDs; a failed lookup keeps
                // the server's ID unchanged.
                Set<String> cachedDeviceIds = settingsStore.getLinkedDeviceIds();
                boolean needToCheckFileExists = settingsStore.getFullFetchState() == 3;

                for (int i1 = 0; i1 < duplicateArray.length(); ++i1) {
                    JSONObject jsonDuplicates = duplicateArray.getJSONObject(i1);
                    removeColumn = jsonDuplicates.getString("srcdeviceId");
                    final String srcId = removeColumn;
                    String srcTid = jsonDuplicates.getString("srctid");
                    if(cachedDeviceIds.contains(srcId)){
                        String translated = settingsStore.getFileIdByRemoteId(srcId, srcTid);
                        srcTid = (translated != null) ? translated : srcTid;
                    }

                    final String mSrcTid = srcTid;

                    JSONArray dupFiles = jsonDuplicates.getJSONArray("duplicate");
                    for (int i = 0; i < dupFiles.length(); ++i) {

                        JSONObject jsonObject = dupFiles.getJSONObject(i);
                        String dupDevId = jsonObject.getString("dstdeviceId");
                        final String dupId = dupDevId;
                        String dupTid = jsonObject.getString("dsttid");
                        if(cachedDeviceIds.contains(dupDevId)){
                            String translated = settingsStore.getFileIdByRemoteId(dupDevId, dupTid);
                            dupTid = (translated != null) ? translated : dupTid;
                        }
                        final String mDupTid = dupTid;
                        int dupPerc = jsonObject.getInt("percentage");
                        final int percentage = dupPerc;

                        boolean cond = true;
                        if(needToCheckFileExists){    // if database sync are not completed yet, dont check to db.
                            boolean fileExists = settingsStore.fileExists(srcId, mSrcTid);
                            cond = fileExists && settingsStore.fileExists(dupId, mDupTid);
                        }

                        if (cond) {
                            // Each match is stored in both directions, so a pair A, B with
                            // percentage 80 yields rows A to B and B to A, both with distance 80;
                            // the set drops rows that come out equal.
                            contentValues.add(buildDuplicateValues(srcId, mSrcTid, dupId, mDupTid, percentage));
                            contentValues.add(buildDuplicateValues(dupId, mDupTid, srcId, mSrcTid, percentage));
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including a missing JSON key, falls through to the finally block
                // with an empty server time. Rows collected before the failure are still inserted,
                // and the next request sends that empty time.
                e.printStackTrace();
                earlyTime = "";
            }finally{

                if (contentValues.size() > 0) {
                    settingsStore.insertDuplicateFilesInfo(new ArrayList<>(contentValues));
                }
                settingsStore.setLastDupInfoRunTime(System.currentTimeMillis());
                settingsStore.setDupInfoRequestServerTime(earlyTime);
            }
        }
    }

    /**
     * Returns at once; the reply is handled only on the pool thread through the callback, and
     * onProgress does nothing.
     */
    public void requestDuplicateInfo(int deviceOsType) {
        String earlyTime = settingsStore.getDupInfoRequestServerTime();
        String deviceId = settingsStore.getCachedProfileId();
        String userId = settingsStore.getCachedDeviceId();

        String requestBody = RequestJsonBuilder.buildEarlyTimeRequest(deviceId, userId, earlyTime, deviceOsType);


        String url = NetworkUrlMgr.GET_DUPLICATE_FILE_INFO.getUrl();
        NetworkRequest.NetworkRequestBuilder builder = new NetworkRequest.NetworkRequestBuilder(context, url);

        builder.setBody(requestBody.getBytes()).setCallback(new ResponseCallback() {
            @Override
            public void onResponse(NetworkResponse response) {
                handleDuplicateResponse(response);
            }

            @Override
            public void onProgress(long currentBytes) {

            }
        }).build().executeAsync();


    }

    public boolean uploadDeviceData(String deviceName, String ipAddress, List<ThumbnailList> infos) {
        String requestBody = RequestJsonBuilder.buildCloudBasicInfoSyncRequest(context, deviceName, ipAddress, infos);

        String url = NetworkUrlMgr.SET_CLOUD_DEVICE_DATA.getUrl();
        NetworkRequest.NetworkRequestBuilder builder = new NetworkRequest.NetworkRequestBuilder(context, url);

        NetworkResponse response = builder.setBody(requestBody.getBytes()).build().execute();

        // Blocks until the reply comes back. markSyncPending runs only when the server code is 0,
        // and a count of zero still yields false.
        return  response.isSuccess() && (settingsStore.markSyncPending(infos) > 0);
    }

}
