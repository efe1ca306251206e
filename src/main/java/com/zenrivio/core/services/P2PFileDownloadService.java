/*
 * Downloads a pull-task file straight from a peer device through native UDT calls, and falls back
 * to FileStreamingService when the peer path fails. Each intent stores its task id, device id and
 * video flag in fields that the helper methods read. Without an active folder task for the device,
 * it creates a UDT endpoint, records it as pending and posts its port details to the connect-peer
 * URL. A status of 0 ends in streaming, and any other status stores the peer's details and
 * connects to it. A file-move request to the P2P pull URL then decides between downloadFromPeer,
 * streaming, or nothing for Code 1031.
 */
package com.zenrivio.core.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.crypto.AutoKeyCrypto;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.resources.jni.UDTJNI;
import com.zenrivio.resources.jni.data.UDTTransferInfo;
import com.zenrivio.storage.CacheManager;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.AesFileCrypto;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.NetworkUrlMgr;

import java.io.File;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service to perform device sync activities like :- 1. do peer to peer file
 * download
 */
public class P2PFileDownloadService extends IntentService {

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService handles intents one at a time on a single worker thread, so these fields
        // hold the current intent's values while the helpers run.
        taskId = intent.getStringExtra("tid");
        deviceId = intent.getStringExtra("deviceId");
        isVideo = intent.getBooleanExtra("isvideo", false);

        LogRouter.debug(TAG, "inside p2pfiledownload onhandleintent tid =" + taskId + ":devid=" + deviceId
                + ":isvideo=" + isVideo);

        SyncStateManager syncStateManager = SyncStateManager.getInstance(getApplicationContext());

        udtJni = syncStateManager.getNativeUdt();

        LogRouter.debug(TAG, "inside p2pfiledownload onhandleintent isVideo = " + isVideo);

        // When the device already has an active folder task, the handshake is skipped and the pull
        // request is sent directly.
        if (null == syncStateManager.getActiveFolderTask(deviceId)) {

            // JNICreateUDT
            UDTTransferInfo udtTransferInfo = udtJni.jniCreateUDT(deviceId, 1111);

            // The pending task is recorded so that startFileStreaming can remove it if this path
            // fails.
            syncStateManager.putPendingFileTask(deviceId, udtTransferInfo);

            String jpubdetailsstr = RequestJsonBuilder.buildPortDetailsRequest(getApplicationContext(),
                    udtTransferInfo, deviceId);
            LogRouter.debug(TAG, "inside p2pfiledownload Connecttopeer=" + jpubdetailsstr);
            String result = NetworkHelper.postBytes(getApplicationContext(), NetworkUrlMgr.CONNECT_PEER_URL.getUrl(),
                    EncodingUtils.getBytes(jpubdetailsstr, CHAR_UTF8), false, true);
            int status;

            // call streaming

            if (null == result) {
                startFileStreaming();
                return;
            }

            try {
                JSONObject jResult = new JSONObject(result);
                String strstatus = jResult.getString("Code");
                LogRouter.debug(TAG, "inside p2pfiledownload jResult strstatus=" + strstatus);

                // Code 1038 is treated as status 0. Any other Code makes the reply's "status"
                // field decide. For example, {"Code":"1038"} and {"Code":"7","status":"0"} both
                // lead to streaming, while a status of "1" reads the peer details.
                status = Integer.parseInt(strstatus);
                if (status == 1038) {
                    status = 0;
                } else {
                    status = Integer.parseInt(jResult.getString("status"));
                }

                switch (status) {
                    case 0:
                        // call file streaming
                        startFileStreaming();
                        return;
                    default:
                        // Each peer field is copied into a UDTTransferInfo setter as shown. The
                        // public IP and port go into the fileName and fileSize slots, and the
                        // gateway and subnet go into transferKey and userId.
                        JSONObject peerDetails = jResult.getJSONObject(PEER_DETAILS);
                        UDTTransferInfo peerInfo = new UDTTransferInfo();
                        peerInfo.setLabel(peerDetails.getString(PROFILE_ID));
                        peerInfo.setNote(peerDetails.getString(DEVICE_ID));
                        peerInfo.setHost(peerDetails.getString(LOCAL_IP));
                        peerInfo.setPort(Integer.parseInt(peerDetails.getString(LOCAL_PORT)));
                        peerInfo.setFileName(peerDetails.getString(PUBLIC_IP));
                        peerInfo.setFileSize(Integer.parseInt(peerDetails.getString(PUBLIC_PORT)));
                        peerInfo.setTransferKey(peerDetails.getString(GATEWAY_IP));
                        peerInfo.setUserId(peerDetails.getString(SUBNET_MASK));

                        // Stored as the active folder task so downloadFromPeer and later intents
                        // for this device reuse this host and port.
                        SyncStateManager.getInstance(getApplicationContext()).putActiveFolderTask(deviceId, peerInfo);

                        // jniconnectudt

                        int retValue_Connect = udtJni.jniConnectUDT(peerInfo.getHost(), peerInfo.getPort(), deviceId,
                                1111);
                        // The connect result is only logged. The flow continues to the pull
                        // request whatever it returns.
                        LogRouter.debug(TAG, "inside p2pfile JNI connect, result =" + retValue_Connect);
                }
            } catch (JSONException e) {
                // PLEASE PERFORM STREAMING
                startFileStreaming();
                ExceptionLogger.logException(TAG, e);
                return;
            } catch (NumberFormatException e) {
                // PLEASE PERFORM STREAMING
                startFileStreaming();
                ExceptionLogger.logException(TAG, e);
                return;
            }

        }

        // Reached after a successful handshake or when an active task already existed.
        String requeststr = RequestJsonBuilder.buildFileMoveRequest(getApplicationContext(), deviceId, taskId);

        String result = NetworkHelper.postBytes(getApplicationContext(), NetworkUrlMgr.P2P_PULL_FILE_URL.getUrl(),
                EncodingUtils.getBytes(requeststr, CHAR_UTF8), false, true);

        if (null == result) {
            startFileStreaming();
        } else {

            try {

                JSONObject jResult = new JSONObject(result);
                String strstatus = jResult.getString("Code");
                int status = Integer.parseInt(strstatus);

                // Only Code 0 attempts the peer download. Code 1031 returns without a broadcast or
                // a fallback, and every other code streams.
                switch (status) {

                    case 0:
                        downloadFromPeer();
                        break;
                    case 1002:
                    case 1037:
                        startFileStreaming();
                        break;
                    case 1031:
                        // invalid auth token: nothing is done here

                        break;
                    default:
                        startFileStreaming();
                        break;
                }

            } catch (Exception e) {
                // Exceptions from the pull response fall back to streaming.
                startFileStreaming();
                ExceptionLogger.logException(TAG, e);
            }
        }

    }

    /**
     * The sleep blocks the worker thread, so queued intents wait too. Clearing both tasks makes
     * the next request for this device repeat the handshake. FileStreamingService receives the
     * same tid, device id and video flag.
     */
    private void startFileStreaming() {

        // wait before falling back to streaming

        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        SyncStateManager.getInstance(getApplicationContext()).removePendingFileTask(deviceId);
        SyncStateManager.getInstance(getApplicationContext()).removeActiveFolderTask(deviceId);

        Intent fileStreamingIntent = new Intent(this, FileStreamingService.class);
        fileStreamingIntent.putExtra("tid", taskId);
        fileStreamingIntent.putExtra("deviceId", deviceId);
        fileStreamingIntent.putExtra("isvideo", isVideo);
        startService(fileStreamingIntent);
    }

    private void downloadFromPeer() {

        // The cache file is keyed by device and task, so deviceId "abc" and taskId "42" give the
        // name "abc_42".
        String localPath = CacheManager.getInstance(getApplicationContext()).getCachePath(deviceId + "_" + taskId);

        UDTTransferInfo udtTransferInfo = SyncStateManager.getInstance(getApplicationContext()).getActiveFolderTask(
                deviceId);

        int retValue = -1;

        // Without a stored peer, a fresh endpoint is created and connected. If creation returns
        // null, retValue stays -1 and the download falls back to streaming.
        if (null == udtTransferInfo) {
            udtTransferInfo = udtJni.jniCreateUDT(deviceId, 1111);
            if (null != udtTransferInfo) {
                retValue = udtJni.jniConnectUDT(udtTransferInfo.getHost(), udtTransferInfo.getPort(), deviceId,
                        1111);
            }
        }

        if (null != udtTransferInfo) {
            // The receive result replaces any connect result, so only the receive decides success.
            retValue = udtJni.jniReceiveUDT(udtTransferInfo.getHost(), udtTransferInfo.getPort(), localPath, deviceId);

            LogRouter.debug(TAG, " inside p2pfiledownload JNI receive, result =" + retValue);

        }

        // 0 = received, 5002 = file already present
        if ( retValue == 0 || retValue == 5002) {
            Intent transferIntent = new Intent("peer_download_done");
            transferIntent.putExtra("filePath", localPath);
            transferIntent.putExtra("srcdeviceid", deviceId);
            try {
                int tid = Integer.parseInt(taskId);
                transferIntent.putExtra("tid", tid);
            } catch (NumberFormatException e) {
                ExceptionLogger.logException(TAG, e);
                transferIntent.putExtra("tid", taskId);
            }

            // For non-video files, decryptFile is given the ".dec" sibling, the auto key and the
            // cache path, and the ".dec" file is then renamed onto the cache path. Videos are
            // broadcast exactly as received.
            if (!isVideo) {
                File path = new File(localPath);
                File encPath = new File(localPath + ".dec");

                AesFileCrypto.decryptFile(encPath, AutoKeyCrypto.getAutoKey(getApplicationContext()), localPath);
                encPath.renameTo(path);
            }

            // The broadcast is sent after decryption, so listeners see the final file at
            // "filePath".
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(transferIntent);

        } else {
            startFileStreaming();
        }
    }

    private static final String TAG = P2PFileDownloadService.class.getSimpleName();

    private static final String CHAR_UTF8 = "UTF-8";
    /**
     * JSON keys read from the "peerdetails" object of the connect-peer reply.
     */
    private final String PEER_DETAILS = "peerdetails";
    private final String PROFILE_ID = "profileid";
    private final String DEVICE_ID = "deviceid";
    private final String LOCAL_IP = "localip";
    private final String LOCAL_PORT = "localport";
    private final String PUBLIC_IP = "publicip";
    private final String PUBLIC_PORT = "publicport";
    private final String GATEWAY_IP = "gatewayip";
    private final String SUBNET_MASK = "subnetmask";
    /**
     * Per-intent state that onHandleIntent sets and the helper methods read. udtJni comes from
     * SyncStateManager.getNativeUdt.
     */
    private UDTJNI udtJni = null;
    private String taskId = null;
    private String deviceId = null;
    private boolean isVideo = false;

    public P2PFileDownloadService() {
        super("P2PFileDownloadService");

    }

}
