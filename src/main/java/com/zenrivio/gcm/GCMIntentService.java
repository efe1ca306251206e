/*
 * Turns server task lists into local actions on this device. fetchTasks posts this device's
 * profile request, parseTasks turns the JSON reply into PushTask records, and processTasks
 * dispatches each record by its task name. Task kinds cover source link and unlink notices,
 * peer-to-peer requests, finished server downloads, relogin and pull requests. Pull tasks are
 * collected during dispatch and afterwards sent as one batch by uploadFiles, which packs the
 * requested local files into a single length-prefixed binary body. An expired-token reply triggers
 * a token refresh and a nested fetch limited by refetchDepth, and a static map of access tokens by
 * user id, shared by every instance in the process, drops repeated source notices; onHandleIntent
 * does nothing here and subclasses decide when to fetch.
 */
package com.zenrivio.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.auth.TokenRefresher;
import com.zenrivio.concurrent.MainThreadPoster;
import com.zenrivio.concurrent.ThreadPools;
import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.core.services.DeviceSyncService;
import com.zenrivio.core.services.FoldersMonitorService;
import com.zenrivio.core.services.ServiceMgr;
import com.zenrivio.core.services.p2p.P2PConnection;
import com.zenrivio.core.services.p2p.PeerRequestProcessor;
import com.zenrivio.core.services.p2p.PeerFileSender;
import com.zenrivio.crypto.AutoKeyCrypto;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.resources.Resources2;
import com.zenrivio.resources.jni.data.UDTTransferInfo;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.storage.StorageKey;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.AesFileCrypto;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.MimeTypes;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.utils.P2PStreamError;
import com.zenrivio.utils.SizeUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends IntentService {

    /**
     * One server task. srcDeviceId, taskName, fullFilePath, fileUrl and taskId are filled for
     * every task; P2PRequest tasks also get deviceId and peerInfo, and SourceAdded and
     * SourceUpdated tasks get deviceId, deviceType, deviceName and accessKeys.
     */
    static class PushTask {
        UDTTransferInfo peerInfo;
        String srcDeviceId;
        String taskName;
        String fullFilePath;
        String fileUrl;
        String deviceId;
        String deviceType;
        String deviceName;
        List<StorageKey> accessKeys;
        int taskId;
    }

    /**
     * Last access token seen for each service user id. It is static, so it outlives single service
     * instances for the life of the process. A SourceAdded or SourceUpdated task whose user id
     * already maps to the same token, compared ignoring case, is dropped during parsing.
     */
    private static HashMap<String, String> tokenByUserId = new LinkedHashMap<String, String>();
    /**
     * Fetches nested after a token refresh, so a server that keeps sending 1031 stops after two.
     */
    private int refetchDepth = 0;

    public GCMIntentService() {
        super("GcmIntentService");
    }

    /**
     * Lets subclasses give their worker thread its own name.
     */
    public GCMIntentService(String name) {
        super(name);
    }

    /**
     * Left empty; the subclasses in this package override it and call fetchTasks.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    }

    /**
     * Goes through LocalBroadcastManager, so only receivers registered inside this process for the
     * UI action get it.
     */
    private void sendReLoginBroadcast() {
        Intent intent = new Intent("com.zenrivio.xd1ui.receiver");
        intent.putExtra("broadCastType", "ReLogin");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * isP2P is fixed to false here. The task id travels as a string and the reason as the numeric
     * error id.
     */
    private void sendStreamCompleteBroadcast(String deviceId, String taskId, boolean isSuccess, int reason) {
        Intent intent = new Intent("com.zenrivio.xd1ui.receiver");
        intent.putExtra("broadCastType", "task.p2p.stream.complete");
        intent.putExtra("deviceID", deviceId);
        intent.putExtra("tid", taskId);
        intent.putExtra("isP2P", false);
        intent.putExtra("isSuccess", isSuccess);
        intent.putExtra("failureReason", reason);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Closes the native UDT links to the given device with two separate calls and clears that
     * device's active folder task and pending file task in SyncStateManager.
     */
    private void closeUdtConnections(String deviceId) {
        SyncStateManager syncStateManager = SyncStateManager.getInstance(getApplicationContext());

        LogRouter.error("GCMIntentService", "CloseUDT from  gcmintentservice");
        syncStateManager.getNativeUdt().jniCloseUDT(deviceId, 2222);
        syncStateManager.getNativeUdt().jniCloseUDT(deviceId, 1111);
        syncStateManager.removeActiveFolderTask(deviceId);
        syncStateManager.removePendingFileTask(deviceId);
    }

    /**
     * Returns the parsed tasks. It returns an empty list when the reply is not JSON, lacks Code or
     * taskdetails, or Code is not a number. It returns null after an expired-token reply (code
     * 1031).
     */
    protected List<PushTask> parseTasks(String response) {
        LogRouter.debug("GCMIntentService", "parseTaskResponse::response length = " + response.length());
        List<PushTask> newTasks = new ArrayList<PushTask>();
        try {
            JSONObject object = new JSONObject(response);
            // Code arrives as a string: "1031" parses to 1031 and takes the refresh path, while a
            // non-numeric value throws NumberFormatException, which is caught below and yields an
            // empty list.
            if (Integer.parseInt(object.getString("Code")) == 1031) {
                LogRouter.info("GCMIntentService", "Auth token is invalid refresh it");
                // On a successful refresh the tasks are fetched and processed again inside this
                // call. Returning null keeps the caller's processTasks from running a second time.
                // At most two such nested fetches run.
                if (refetchDepth < 2 && TokenRefresher.getInstance().refreshToken(getApplicationContext())) {
                    // Go forward and call recursively
                    refetchDepth++;
                    try {
                        fetchTasks(true);
                    } finally {
                        refetchDepth--;
                    }
                }

                return null;
            }

            JSONArray array = object.getJSONArray("taskdetails");
            if (null != array) {
                for (int x = 0; x < array.length(); ++x) {
                    // Each entry has its own try, so one malformed task is logged and skipped
                    // while the rest still parse.
                    try {
                        JSONObject d = array.getJSONObject(x);
                        PushTask task = new PushTask();
                        task.srcDeviceId = d.getString("srcdeviceid");
                        task.taskName = d.getString("taskname");
                        task.fullFilePath = d.getString("fullfilepath");
                        task.fileUrl = d.getString("fileurl");
                        task.taskId = Integer.parseInt(d.getString("tid"));
                        if (task.taskName.equalsIgnoreCase("P2PRequest")) {
                            String peerDetails = d.getString("peerdetails");
                            // peerdetails is a JSON object encoded as a string inside the entry,
                            // so it is parsed a second time.
                            JSONObject peerDetialsObject = new JSONObject(peerDetails);
                            task.deviceId = peerDetialsObject.getString("deviceid");
                            task.peerInfo = new UDTTransferInfo();
                            task.peerInfo.setHost(peerDetialsObject.getString("localip"));
                            task.peerInfo.setPort(Integer.parseInt(peerDetialsObject.getString("localport")));
                            // The public address, public port, subnet mask and gateway go into the
                            // fileName, fileSize, userId and transferKey fields in that order. Any
                            // code that reads peerInfo has to use the same mapping.
                            task.peerInfo.setFileName(peerDetialsObject.getString("publicip"));
                            task.peerInfo.setFileSize(Integer.parseInt(peerDetialsObject.getString("publicport")));
                            task.peerInfo.setUserId(peerDetialsObject.getString("subnetmask"));
                            task.peerInfo.setTransferKey(peerDetialsObject.getString("gatewayip"));
                        } else if (task.taskName.equalsIgnoreCase("SourceUpdated")
                                || task.taskName.equalsIgnoreCase("SourceAdded")) {
                            String sourceDetails = d.getString("sourcedetails");
                            // Created before any skip below, so every SourceAdded or SourceUpdated
                            // task that reaches the list has a non-null key list.
                            task.accessKeys = new ArrayList<StorageKey>();
                            JSONObject sourcedetialsObject = new JSONObject(sourceDetails);
                            LogRouter.debug("GCMIntentService", "inside gcm source* json keys=" + sourcedetialsObject.names());
                            LogRouter.debug("GCMIntentService", "inside gcm intent json keys=" + sourcedetialsObject.names());
                            // An empty sourcedetails object drops the whole task, because continue
                            // also skips newTasks.add at the end of the loop body.
                            if (sourcedetialsObject.length() == 0) {
                                continue; // Continue, do not terminate parsing.
                            }

                            // The token is optional and defaults to "". A user id sent without a
                            // token is therefore remembered under "", and a second such notice is
                            // skipped as a duplicate.
                            String acesssToken = sourcedetialsObject.has("ServiceAccessToken") ? sourcedetialsObject
                                    .getString("ServiceAccessToken") : "";
                            // ServiceUserId, DeviceId, DeviceType and DeviceName are required. If
                            // any is missing, a JSONException goes to the per-task catch and the
                            // task is dropped.
                            String userId = sourcedetialsObject.getString("ServiceUserId");
                            task.deviceId = sourcedetialsObject.getString("DeviceId");
                            task.deviceType = sourcedetialsObject.getString("DeviceType");
                            task.deviceName = sourcedetialsObject.getString("DeviceName");
                            // The CSP id is saved for the device even when the task is later
                            // skipped as a duplicate.
                            if (sourcedetialsObject.has("CSPClientId")) {
                                String cspId = sourcedetialsObject.getString("CSPClientId");
                                LogRouter.debug("GCMIntentService", "inside gcm intent csp client id=" + cspId + ":device id=" + task.deviceId);
                                SyncStateManager.getInstance(getApplicationContext()).setCspId(task.deviceId, cspId);
                            } else {
                                LogRouter.debug("GCMIntentService", "inside gcm intetn csp client id not there");
                            }

                            // Keep track of those users and check if this is
                            // something new.
                            boolean isNew = true;
                            // Example: the first notice for user "u1" with token "T" is new. A
                            // second one with "t" matches ignoring case and is skipped. A third
                            // one with "T2" is new and replaces the stored token.
                            if (tokenByUserId.containsKey(userId)) {
                                if (tokenByUserId.get(userId).equalsIgnoreCase(acesssToken)) {
                                    isNew = false;
                                }
                            }

                            if (!isNew) {
                                continue;
                            }

                            // The token is stored as the first part and the user id as the second,
                            // matching getFirst and getSecond in processTasks.
                            StorageKey key = new StorageKey(acesssToken, userId);
                            task.accessKeys.add(key);
                            tokenByUserId.put(userId, acesssToken);

                            // The linked-device flag and the getLinkedDeviceInfo broadcast happen
                            // here during parsing, before processTasks runs.
                            SyncStateManager.getInstance(getApplicationContext()).setLinkedDeviceInfo(true);
                            Intent linkDeviceIntent = new Intent("getLinkedDeviceInfo");
                            LocalBroadcastManager.getInstance(this).sendBroadcast(linkDeviceIntent);
                        }
                        // Tasks with any other name reach the list with only the common fields
                        // set.
                        newTasks.add(task);
                    } catch (Exception e) {
                        LogRouter.error("GCMIntentService", "Error in parsing task: " + e.getMessage());
                    }
                }
            }
        } catch (JSONException e) {
            ExceptionLogger.logException("GCMIntentService", e);
        } catch (NumberFormatException e) {
            ExceptionLogger.logException("GCMIntentService", e);
        }

        return newTasks;
    }

    /**
     * A null list, which the expired-token path returns, is a no-op. Tasks are handled in list
     * order, except pull tasks: these are held back and uploaded together after all other tasks
     * are done.
     */
    protected void processTasks(List<PushTask> tasks) {
        if (null == tasks) {
            return;
        }
        List<PushTask> pullTasks = new ArrayList<PushTask>();
        SyncStateManager syncStateManager = SyncStateManager.getInstance(getApplicationContext());
        for (PushTask t : tasks) {
            LogRouter.debug("GCMIntentService", "on receive of gcmintent task name = " + t.taskName);
            if (t.taskName.equalsIgnoreCase("SourceAdded")) {
                if (!t.accessKeys.isEmpty()) {
                    for (StorageKey key : t.accessKeys) {
                        String acesssToken = key.getFirst();
                        String userId = key.getSecond();
                        Intent intent = new Intent("com.zenrivio.cloud");
                        // The stored token is AES-decrypted with the app's auto key. If decryption
                        // throws, the stored value is kept and broadcast as is.
                        byte[] b = AutoKeyCrypto.getAutoKey(getApplicationContext());
                        try {
                            acesssToken = AutoKeyCrypto.decryptAes(acesssToken, b);
                        } catch (Exception ex) {
                            ExceptionLogger.logException("GCMIntentService", ex);
                        }
                        intent.putExtra("serviceaccesstoken", acesssToken);
                        intent.putExtra("ServiceUserId", userId);
                        intent.putExtra("TaskName", "SourceAdded");
                        intent.setPackage(getPackageName());
                        intent.putExtra("DeviceId", t.deviceId);
                        intent.putExtra("DeviceName", t.deviceName);
                        intent.putExtra("DeviceType", t.deviceType);
                        // Source added, remove it from the unlinked list
                        Set<String> deviceIds = SyncStateManager.getInstance(getApplicationContext()).getUnlinkDeviceIds();
                        if (deviceIds.contains(t.deviceId)) {
                            deviceIds.remove(t.deviceId);// remove it from list
                        }
                        SyncStateManager.getInstance(getApplicationContext()).setUnlinkDeviceIds(deviceIds);
                        // This is a global broadcast, not a local one, but setPackage above limits
                        // it to this app's package.
                        sendBroadcast(intent);
                    }
                }
            } else if (t.taskName.equalsIgnoreCase("SourceUpdated")) {
                if (!t.accessKeys.isEmpty()) {
                    for (StorageKey key : t.accessKeys) {
                        String acesssToken = key.getFirst();
                        String userId = key.getSecond();
                        Intent intent = new Intent("com.zenrivio.cloud");
                        byte[] b = AutoKeyCrypto.getAutoKey(getApplicationContext());
                        try {
                            acesssToken = AutoKeyCrypto.decryptAes(acesssToken, b);
                        } catch (Exception ex) {
                            ExceptionLogger.logException("GCMIntentService", ex);
                        }
                        intent.putExtra("serviceaccesstoken", acesssToken);
                        intent.putExtra("ServiceUserId", userId);
                        intent.putExtra("TaskName", "SourceUpdated");
                        intent.setPackage(getPackageName());
                        intent.putExtra("DeviceId", t.deviceId);
                        intent.putExtra("DeviceName", t.deviceName);
                        intent.putExtra("DeviceType", t.deviceType);
                        Set<String> deviceIds = SyncStateManager.getInstance(getApplicationContext()).getUnlinkDeviceIds();
                        if (deviceIds.contains(t.deviceId)) {
                            deviceIds.remove(t.deviceId);// remove it from list
                        }
                        SyncStateManager.getInstance(getApplicationContext()).setUnlinkDeviceIds(deviceIds);
                        sendBroadcast(intent);
                    }
                }
            } else if (t.taskName.equalsIgnoreCase("P2PPushFile")) {
                // The file send runs on the shared thread pool; this service does not wait for it.
                ThreadPools.execute(new PeerFileSender(getApplicationContext(), t.srcDeviceId, t.taskId, null, 0, false));
            } else if (t.taskName.equalsIgnoreCase("P2PRequest")) {
                // The peer details are stored as pending under the source device id first, then a
                // processor for that same id is queued.
                SyncStateManager.getInstance(getApplicationContext()).putPendingFolderTask(t.srcDeviceId, t.peerInfo);
                ThreadPools.execute(new PeerRequestProcessor(getApplicationContext(), t.srcDeviceId, null, 0, null, false));
            } else if (t.taskName.equalsIgnoreCase("Refresh") || t.taskName.equalsIgnoreCase("SourceRemoved")) {
                String deviceId = t.srcDeviceId;
                LogRouter.debug("GCMIntentService", "inside gcm refresh | source removed deviceid = " + deviceId + ":my device=" + syncStateManager.getCachedDeviceId());
                // Skip a removal of this device itself and empty device ids
                if ((t.taskName.equalsIgnoreCase("SourceRemoved") && deviceId.equals(syncStateManager.getCachedDeviceId())) || deviceId.equals("")) {
                    continue;
                }
                LogRouter.debug("GCMIntentService", "deviceId:" + deviceId + "  TaskName:" + t.taskName);
                Intent intent = new Intent("com.zenrivio.unlinkcloud");
                // Restricts the broadcast to this app's own package, so its manifest receiver gets it.
                intent.setPackage(getPackageName());
                intent.putExtra("DeviceType", syncStateManager.lookupDeviceName(deviceId));
                intent.putExtra("dserviceid", deviceId);

                // Case-insensitive compare, as in the branch test. SourceRemoved goes down the
                // removeDevice path, a cloud source's after it is unregistered and logged out (its
                // row gone, the source would be dropped unremoved before the receiver finds it).
                if (t.taskName.equalsIgnoreCase("Refresh")) {
                    SyncStateManager.getInstance(getApplicationContext()).updateStatusCount(deviceId, 2);
                } else if (!SourceFactory.getFactory(getApplicationContext()).unRegisterSource(deviceId)) {
                    SyncStateManager.getInstance(getApplicationContext()).removeDevice(deviceId);
                }

                // Add this device to the unlinked list
                Set<String> deviceIds = SyncStateManager.getInstance(getApplicationContext()).getUnlinkDeviceIds();
                // Refresh and SourceRemoved both mark the device unlinked. Because this is a Set,
                // repeat notices add nothing.
                deviceIds.add(deviceId);
                SyncStateManager.getInstance(getApplicationContext()).setUnlinkDeviceIds(deviceIds);

                // Only a Refresh can reach this check with this device's own id, because a
                // SourceRemoved for it was skipped above. In that case the three sync services are
                // stopped before the unlink broadcast.
                if (deviceId.equals(SyncStateManager.getInstance(getApplicationContext()).getCachedDeviceId())) {
                    // Stop the sync services of this device
                    Intent stopDeviceSyncIntent = new Intent(this, DeviceSyncService.class);
                    stopService(stopDeviceSyncIntent);
                    Intent stopFolderSyncIntent = new Intent(this, FoldersMonitorService.class);
                    stopService(stopFolderSyncIntent);
                    Intent stopServiceMgr = new Intent(this, ServiceMgr.class);
                    stopService(stopServiceMgr);
                }
                // Sent last, after the status, registry and unlinked-set updates.
                getApplicationContext().sendBroadcast(intent);
            } else if (t.taskName.equals("pull")) {
                LogRouter.debug("GCMIntentService", "inside gcmintent service pull task=" + t);
                pullTasks.add(t);
            } else if (t.taskName.equalsIgnoreCase("ReLogin")) {
                sendReLoginBroadcast();
            } else {
                // Any name not matched above is treated as a download that the server finished for
                // another device.
                LogRouter.debug("GCMIntentService", "inside gcmintent service pull task done");
                LogRouter.debug("GCMIntentService", "Received Push Task");

                try {
                    // Elapsed milliseconds since the stored start time for this source device. For
                    // example, a start at 10,000 and a current time of 25,000 give 15,000 for
                    // getTimeBucket. Errors in this analytics block are caught, so the completion
                    // steps below still run.
                    long transferTimeTaken = System.currentTimeMillis()
                            - SyncStateManager.getInstance(getApplicationContext()).getServerFileTransferTime(t.srcDeviceId);
                    String timeBucket = SyncStateManager.getInstance(getApplicationContext()).getTimeBucket(transferTimeTaken);

                    long fileSize = SyncStateManager.getInstance(getApplicationContext()).getFileSize(t.srcDeviceId, t.taskId);
                    // The size is converted to megabytes before it is bucketed.
                    long sizeInMBs = SizeUtils.bytesToMegabytes(fileSize);
                    String sizeBucket = SyncStateManager.getInstance(getApplicationContext()).getSizeBucket(sizeInMBs);

                    AnalyticsManager
                            .getInstance(getApplicationContext())
                            .trackEvent("Download", "Download completed remote device", "Download completed remote device", 1L);
                    AnalyticsManager.getInstance(getApplicationContext()).trackEvent("Download", "Download completed via Server",
                            "Download completed via Server" + timeBucket + sizeBucket, 1L);
                    // clear cache in SyncStateManager
                    SyncStateManager.getInstance(getApplicationContext()).removeServerFileTransferTime(t.srcDeviceId);
                } catch (Exception ex) {
                    LogRouter.error("GCMIntentService", "Server Stream failed " + ex);
                }

                String deviceId = t.srcDeviceId;
                String taskId = "" + t.taskId;
                // The three conditions are checked in order and only the first match sends
                // broadcasts. If none matches, nothing is broadcast, but the file URL is still
                // cached below.
                if (SyncStateManager.getInstance(getApplicationContext()).isSyncRunning()) {
                    Intent intent = new Intent("com.zenrivio.xd1ui.receiver");
                    intent.putExtra("broadCastType", "Pull_Done_Multiple_Download");
                    intent.putExtra("fileurl", t.fileUrl);
                    intent.putExtra("srcdeviceid", t.srcDeviceId);
                    intent.putExtra("fullfilepath", t.fullFilePath);
                    intent.putExtra("tid", t.taskId);
                    intent.putExtra("deviceId", t.deviceId);
                    // Report the stream as complete
                    sendStreamCompleteBroadcast(t.srcDeviceId, t.taskId + "", true, P2PStreamError.SUCCESS.getId());

                    // The stream-complete notice goes out just before this pull-done broadcast.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                } else if (SyncStateManager.getInstance(getApplicationContext()).isCloudEnabled()
                        || SyncStateManager.getInstance(getApplicationContext()).isDocumentsReady()) {
                    Intent intent = new Intent("com.zenrivio.xd1ui.receiver");
                    intent.putExtra("broadCastType", "Pull_Done_Multiple_Download");
                    intent.putExtra("fileurl", t.fileUrl);
                    intent.putExtra("srcdeviceid", t.srcDeviceId);
                    intent.putExtra("fullfilepath", t.fullFilePath);
                    intent.putExtra("tid", t.taskId);
                    intent.putExtra("deviceId", t.deviceId);

                    // Report the stream as complete
                    sendStreamCompleteBroadcast(t.srcDeviceId, t.taskId + "", true, P2PStreamError.SUCCESS.getId());

                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                } else if (P2PConnection.isStreamTimedOut(deviceId, taskId)) {
                    P2PConnection.setStreamTimedOut(deviceId, taskId, false);
                    syncStateManager.setFeatureFlag(t.srcDeviceId, "" + t.taskId, true);
                    Intent intent = new Intent("pull_task_done");
                    intent.putExtra("fileurl", t.fileUrl);
                    intent.putExtra("srcdeviceid", t.srcDeviceId);
                    intent.putExtra("fullfilepath", t.fullFilePath);
                    intent.putExtra("tid", t.taskId);
                    intent.putExtra("deviceId", t.deviceId);
                    // Report the stream as complete
                    sendStreamCompleteBroadcast(t.srcDeviceId, t.taskId + "", true, P2PStreamError.SUCCESS.getId());
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }

                // Cache the file URL keyed by task id and source device id
                String key = t.taskId + "$" + t.srcDeviceId;
                // The key joins the task id and the source device id with "$". For example, task
                // 42 from device "devA" gives "42$devA". This runs for every task in this branch,
                // whichever condition above matched.
                SyncStateManager.getInstance(getApplicationContext()).cacheToken(t.fileUrl, key);
            }
        }

        // Process the pull tasks next
        if (pullTasks.size() > 0) {
            // Pull tasks are uploaded only after every other task in the list has been handled.
            uploadFiles(pullTasks);
        }
    }

    /**
     * Posts this device's profile request as UTF-8 to the task-data URL. When processCompleteTask
     * is true and a reply came back, the reply is parsed and dispatched; with false the request is
     * still sent and the reply discarded. parseTasks can call back into this method after a token
     * refresh.
     */
    protected void fetchTasks(boolean processCompleteTask) {
        String serviceUrl = NetworkUrlMgr.GET_TASK_DATA_URL.getUrl();
        String body = RequestJsonBuilder.buildProfileDeviceRequest(this);
        String data = NetworkHelper.postBytes(getApplicationContext(), serviceUrl, EncodingUtils.getBytes(body, "UTF-8"), false, false);
        if (processCompleteTask && null != data) {
            List<PushTask> tasks = parseTasks(data);
            processTasks(tasks);
        }
    }

    /**
     * Requires a non-null list, an available network and a source status other than 2 for this
     * device; otherwise it returns without posting. All tasks go out in one request.
     */
    protected void uploadFiles(List<PushTask> tasks) {
        if (null == tasks) {
            return;
        }

        if (!NetworkHelper.isNetworkAvailable(getApplicationContext(), false)) {
            LogRouter.info("GCMIntentService", "ignore file upload, device is not connected to network.");
            return;
        }
        SyncStateManager syncStateManager = SyncStateManager.getInstance(getApplicationContext());
        String profileID = syncStateManager.getCachedProfileId();
        String deviceId = syncStateManager.getCachedDeviceId();

        LogRouter.debug("GCMIntentService", "profileID:" + profileID + " :deviceId:" + deviceId);

        // invalid status for source, can not upload to server
        if (syncStateManager.getSourceStatus(deviceId) == 2) {
            LogRouter.warn("GCMIntentService", "this is unlinked device can't upload anything to server..");
            return;
        }

        try {
            // The whole request body, including every file, is built in memory. The buffer starts
            // at 1 MiB and grows as needed.
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream(1024 * 1024);

            // Each length or count is a 4-byte big-endian int, the default ByteBuffer order. For
            // example, a profile id "p7" is written as 00 00 00 02 followed by its two bytes.
            byteBuffer.write(ByteBuffer.allocate(4).putInt(profileID.length()).array());
            byteBuffer.write(profileID.getBytes());
            byteBuffer.write(ByteBuffer.allocate(4).putInt(deviceId.length()).array());
            byteBuffer.write(deviceId.getBytes());
            // The task count is written before the records, so the body holds one record for each
            // task listed.
            byteBuffer.write(ByteBuffer.allocate(4).putInt(tasks.size()).array());

            for (PushTask t : tasks) {
                // Close any open UDT connections for this srcdeviceid
                closeUdtConnections(t.srcDeviceId);

                byte[] sd = t.srcDeviceId.getBytes();
                byte slen[] = ByteBuffer.allocate(4).putInt(t.srcDeviceId.length()).array();
                LogRouter.debug("GCMIntentService", "Writing srcIdCount:" + t.srcDeviceId.length());
                byteBuffer.write(slen);
                byteBuffer.write(sd);
                LogRouter.debug("GCMIntentService", "Writing tid:" + t.taskId);
                byteBuffer.write(ByteBuffer.allocate(4).putInt(t.taskId).array());
                LogRouter.info("GCMIntentService", "Server sent path=" + t.fullFilePath);
                // The local file is found by looking up the task id with getDeviceNameByTime.
                String localPath = syncStateManager.getDeviceNameByTime((long) t.taskId);
                LogRouter.info("GCMIntentService", "On device path=" + localPath);
                // A missing path returns from the whole method, so nothing is posted, not even the
                // tasks already written.
                if (localPath == null) {
                    LogRouter.info("GCMIntentService", "File not found");
                    return;
                }

                // Read the contents of the file
                File inputFile = new File(localPath);
                byte[] fileBytes = null;
                FileInputStream fileInputStream = null;
                // The array is sized to the whole file length, cast to int. If opening or reading
                // fails, the error is logged and this array, still the file's length, is written
                // anyway.
                fileBytes = new byte[(int) inputFile.length()];
                try {
                    fileInputStream = new FileInputStream(inputFile);
                    fileInputStream.read(fileBytes);
                } catch (FileNotFoundException e) {
                    ExceptionLogger.logException("GCMIntentService", e);

                } catch (IOException ex) {
                    ExceptionLogger.logException("GCMIntentService", ex);

                } finally {
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                }
                LogRouter.debug("GCMIntentService", "Writing fileSize and filebytes:" + fileBytes.length);
                byte[] fileSize = ByteBuffer.allocate(4).putInt(fileBytes.length).array();
                new MimeTypes();
                // Video files are written as a size prefix followed by the raw bytes. All other
                // files are encrypted with the auto key by AesFileCrypto.encrypt, which writes
                // straight into the same buffer without the size prefix written here.
                if (MimeTypes.isVideoMime(MimeTypes.getMimeType(inputFile.getAbsolutePath()))) {
                    // Proceed with legacy.
                    byteBuffer.write(fileSize);
                    byteBuffer.write(fileBytes);
                } else {
                    // Encrypt the file bytes into the stream.
                    byte[] key = AutoKeyCrypto.getAutoKey(getApplicationContext());
                    AesFileCrypto.encrypt(getApplicationContext(), key, fileBytes, byteBuffer, true, false);
                }
            }

            byte[] postdata = byteBuffer.toByteArray();
            byteBuffer.close();
            // Posted first to TASKSTREAMINGPUSH_URL. If the reply is null or its Code is 404, the
            // same body is posted again to TASKSTREAMING_PUSH_URL with the last flag set to false,
            // and that second result is only logged.
            String result = NetworkHelper.postBytes(getApplicationContext(), NetworkUrlMgr.TASKSTREAMINGPUSH_URL.getUrl(), postdata, true, true);
            LogRouter.verbose("GCMIntentService", "Result for DoTaskStreaming/push for streaming.example : " + result);
            if (result != null) {
                try {
                    JSONObject object = new JSONObject(result);
                    if (Integer.parseInt(object.getString("Code")) == 404) {
                        LogRouter.verbose("GCMIntentService", "Error code was 404 so falling back to :" + NetworkUrlMgr.TASKSTREAMING_PUSH_URL.getUrl());
                        result = NetworkHelper.postBytes(getApplicationContext(), NetworkUrlMgr.TASKSTREAMING_PUSH_URL.getUrl(), postdata, true, false);
                        LogRouter.verbose("GCMIntentService", "Result for DoTaskStreaming/push : " + result);
                    }
                } catch (Exception e) {
                    ExceptionLogger.logException("GCMIntentService", e);
                }
            } else {
                LogRouter.verbose("GCMIntentService", "Falling back to :" + NetworkUrlMgr.TASKSTREAMING_PUSH_URL.getUrl());
                result = NetworkHelper.postBytes(getApplicationContext(), NetworkUrlMgr.TASKSTREAMING_PUSH_URL.getUrl(), postdata, true, false);
                LogRouter.verbose("GCMIntentService", "Result for DoTaskStreaming/push : " + result);
            }
        } catch (OutOfMemoryError ex) {
            // Buffering large files can run out of memory. onHandleIntent runs on a worker thread,
            // so the Toast is posted to the main thread.
            ExceptionLogger.logException("GCMIntentService", ex);
            LogRouter.info("GCMIntentService", "out of Memory error.. ignore this file upload");
            // Send signal to UI thread to show the Toast
            MainThreadPoster.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), Resources2.Strings.file_crossed_device_space, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (IOException ex) {
            // An IOException while writing or closing the buffer is logged and nothing is posted.
            ExceptionLogger.logException("GCMIntentService", ex);
        }
    }
}
