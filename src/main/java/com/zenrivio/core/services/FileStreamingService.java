/*
 * Resolves a pull task for a task id and source device. If the sync state holds a cached URL for
 * the pair, the URL goes back through a local "pull_task_done" broadcast. Otherwise a
 * file-transfer request is posted to the streaming pull endpoint, and the reply's Code can lead to
 * one repost. An analytics event is tracked for every handled intent. Replies from the posts are
 * only logged.
 */
package com.zenrivio.core.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.auth.TokenRefresher;
import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.NetworkUrlMgr;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

/**
 * Service to perform streaming activities like :- Pull files from streaming
 * server
 */
public class FileStreamingService extends IntentService {

    public FileStreamingService() {
        super("FileStreamingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String taskId = intent.getStringExtra("tid");
        String deviceId = intent.getStringExtra("deviceId");

        // The cache key joins the two extras with "$": taskId "42" and deviceId "abc" give
        // "42$abc". A missing extra is concatenated as the text "null".
        String tokenKey = taskId + "$" + deviceId;
        SyncStateManager syncStateManager = SyncStateManager.getInstance(getApplicationContext());

        String fileUrl = syncStateManager.getCachedToken(tokenKey);

        // Track File Streaming Download
        AnalyticsManager.getInstance(getApplicationContext()).
                trackEvent("Unified Gallery - All","Download via Server","Download via Server",(long) 1);

        // A cached URL answers the request locally, and no network call is made.
        if (fileUrl != null) {
            // complete the request using a service local broadcast
            Intent transferIntent = new Intent("pull_task_done");

            transferIntent.putExtra("fileurl", fileUrl);
            transferIntent.putExtra("srcdeviceid", deviceId);

            // Receivers get "tid" as an int when it parses, so "42" is sent as 42. Otherwise the
            // raw string is sent, so a listener must accept either type.
            try {
                int tid = Integer.parseInt(taskId);
                transferIntent.putExtra("tid", tid);
            } catch (NumberFormatException e) {
                ExceptionLogger.logException(TAG, e);
                transferIntent.putExtra("tid", taskId);
            }

            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(transferIntent);
        } else {
            // The request body is built once and reused as UTF-8 bytes for the first post and for
            // any repost below.
            String requeststr = RequestJsonBuilder.buildFileTransferRequest(getApplicationContext(), taskId, deviceId);
            String result = NetworkHelper.postBytes(getApplicationContext(),
                    NetworkUrlMgr.TASKSTREAMINGPULL_URL.getUrl(), EncodingUtils.getBytes(requeststr, CHAR_UTF8), false,
                    true);
            LogRouter.verbose(TAG, "Result for DoTaskStreaming/pull for " + "streaming.example : " + result);

            // A null reply skips JSON handling and goes to the else branch, which reposts to
            // TASKSTREAMING_PULL_URL.
            if (result != null) {
                // A reply without "Code", or with a non-numeric Code, throws here, and the
                // exception is only logged.
                try {
                    JSONObject jResult = new JSONObject(result);
                    String strstatus = jResult.getString("Code");
                    int status = Integer.parseInt(strstatus);
                    // For Code 1031 the request is reposted only when TokenRefresher reports a
                    // successful refresh.
                    if (status == 1031) {
                        LogRouter.info(TAG, "Auth token is invalid refresh it");
                        if (TokenRefresher.getInstance().refreshToken(getApplicationContext())) {
                            result = NetworkHelper.postBytes(getApplicationContext(),
                                    NetworkUrlMgr.TASKSTREAMING_PULL_URL.getUrl(),
                                    EncodingUtils.getBytes(requeststr, CHAR_UTF8), false, true);
                        }
                    } else if (status == 404) {
                        LogRouter.verbose(TAG, "Error code was 404 so falling back to :"
                                + NetworkUrlMgr.TASKSTREAMING_PULL_URL.getUrl());
                        result = NetworkHelper.postBytes(getApplicationContext(),
                                NetworkUrlMgr.TASKSTREAMING_PULL_URL.getUrl(),
                                EncodingUtils.getBytes(requeststr, CHAR_UTF8), false, true);
                        LogRouter.verbose(TAG, "Result for DoTaskStreaming/pull : " + result);
                    }
                } catch (Exception e) {
                    ExceptionLogger.logException(TAG, e);
                }
            } else {
                LogRouter
                        .verbose(TAG, "Falling back to :" + NetworkUrlMgr.TASKSTREAMING_PULL_URL.getUrl());
                result = NetworkHelper.postBytes(getApplicationContext(),
                        NetworkUrlMgr.TASKSTREAMING_PULL_URL.getUrl(),
                        EncodingUtils.getBytes(requeststr, CHAR_UTF8), false, true);
                LogRouter.verbose(TAG, "Result for DoTaskStreaming/pull : " + result);
            }
        }

    }

    private static final String TAG = "FileStreamingService";
    private static final String CHAR_UTF8 = "UTF-8";

}
