package com.zenrivio.core.services.sync;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.auth.TokenRefresher;
import com.zenrivio.core.ByteChunkSource;
import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.FileCountNotifier;
import com.zenrivio.utils.NetworkUrlMgr;

import org.json.JSONObject;

/**
 * Sends one request to the sync server, reads the numeric "Code" from the JSON reply, resends when
 * the failure can be recovered, and finally stores a result and calls SyncTask.run(). Only one
 * body is sent: the chunked request if it is set, otherwise the byte array.
 */
public class ServiceRequest extends SyncTask {

    private Context context2;
    private String url;
    private byte[] payload;
    private ByteChunkSource request;
    private boolean sendWholeResponse;
    private boolean updateSyncStatus;
    private boolean useSsl;
    private SyncCallback listener2;
    private boolean syncStatusAfterSend;
    private int loopCount;
    private int cloudType;

    private static final String TAG14 = ServiceRequest.class
            .getSimpleName();

    private final int maxRetries = 2;

    /**
     * Chunked-body form. payload stays null, sendWholeResponse is false and cloudType is 0.
     */
    public ServiceRequest(final Context mContext, final String url,
            final ByteChunkSource request, final boolean useSsl,
            final SyncCallback listener, final Object responseObj,
            final boolean syncSatus, boolean updateSyncStatus) {
        super(listener, responseObj);
        this.updateSyncStatus = updateSyncStatus;
        this.context2 = mContext;
        this.url = url;
        this.request = request;
        this.useSsl = useSsl;
        loopCount = 0;
        this.listener2 = listener;
        syncStatusAfterSend = syncSatus;
    }

    /**
     * This constructor is for use when posting an already formed
     * message into the server. The message serves as the content of
     * the post.
     * @param message The message to post to the server.
     * @param useSSL true if an ssl connection is to be used.
     * @param listener callback when message has been posted.
     * @param responseObj the response from the server to be pass back
     * via the callback.
     * @param syncSatus the sync status.
     */
    public ServiceRequest(final Context context, final String url,
            final byte[] message, final boolean useSSL,
            final SyncCallback listener, final Object responseObj,
            final boolean syncSatus, boolean updateSyncStatus) {
        super(listener, responseObj);
        this.updateSyncStatus = updateSyncStatus;
        this.context2 = context;
        this.url = url;
        this.payload = message;
        this.useSsl = useSSL;
        loopCount = 0;
        this.listener2 = listener;
        syncStatusAfterSend = syncSatus;
    }

    /**
     * Only this form sets sendWholeResponse and cloudType. cloudType is passed on in the success
     * broadcast.
     */
    public ServiceRequest(final Context mContext, final String url,
            final byte[] payload, final boolean useSsl,
            final SyncCallback listener, final Object responseObj,
            final boolean wholeResponse, final int cloudType,
            final boolean syncSatus, boolean updateSyncStatus) {
        super(listener, responseObj);
        this.updateSyncStatus = updateSyncStatus;
        this.context2 = mContext;
        this.url = url;
        this.payload = payload;
        this.useSsl = useSsl;
        sendWholeResponse = wholeResponse;
        loopCount = 0;
        this.cloudType = cloudType;
        this.listener2 = listener;
        syncStatusAfterSend = syncSatus;
    }

    /**
     * Retry rule: processed is false only when a 1031 token refresh fails or is not tried because
     * the resend limit is reached, or when parsing fails
     * before code 0 is seen. Then up to maxRetries (2) resends happen, so there are at most three
     * sends. Any other non-zero code counts as processed and finishes with result false.
     */
    private void handleResponse(String responseStr) {
        boolean success = false;
        boolean processed = true;
        JSONObject json = null;
        try {

            LogRouter.debug(TAG14,
                    "inside send info to server Response is=" + responseStr);

            json = new JSONObject(responseStr);

            // A reply that is not JSON, has no "Code", or has a non-numeric one throws here and is
            // handled in the catch.
            String code = json.getString("Code");
            int codeInt = Integer.parseInt(code);

            switch (codeInt) {

                case 1034:
                    Intent aliasExsist = new Intent("cloudaccountstatus");
                    aliasExsist.putExtra("code", "Exists");
                    LocalBroadcastManager
                            .getInstance(context2)
                            .sendBroadcast(aliasExsist);
                    break;

                case 0:
                    success = true;
                    // Code 0 without DeviceId still counts as success, but it sends no broadcast.
                    if (json.has("DeviceId")) {
                        Intent successIntent = new Intent("cloudaccountstatus");
                        successIntent.putExtra("code", "Success");
                        successIntent.putExtra("cloudType", cloudType);
                        LocalBroadcastManager.getInstance(context2)
                                .sendBroadcast(successIntent);
                    }
                    break;

                case 1031:
                    LogRouter.info(TAG14, "Auth token is invalid refresh it");
                    // After a successful refresh the request is sent again at once. That send's
                    // own handleResponse finishes the task, so this call returns without setting
                    // result. This path also raises loopCount and stops once maxRetries is reached.
                    if (loopCount < maxRetries
                            && TokenRefresher.getInstance().refreshToken(context2)) {
                        loopCount++;
                        resetDownloadProgress();
                        return;
                    }
                    processed = false;
                    break;

                default:
                    LogRouter.debug(TAG14, "error response code received ="
                            + codeInt);
                    break;

            }// end switch
        } catch (Exception e) {
            // a failure after a success code still counts as processed
            processed = success;
            LogRouter.error("LocalFileSync",
                    "Exception in Sending Info To Server:"
                            + e.getMessage());
        }

        if (!processed && loopCount < maxRetries) {
            LogRouter.debug("LocalFileSync",
                    "SendInfoToServerRunnable retrying...mLoopBack="
                            + loopCount);
            // loopCount counts resends, so the limit holds across the nested handleResponse calls.
            loopCount++;
            resetDownloadProgress();
        } else {

            LogRouter.debug("LocalFileSync",
                    "SendInfoToServerRunnable processed=" + processed
                            + " mLoopBack=" + loopCount + " mSendWholeObjInResp="
                            + sendWholeResponse);
            if (sendWholeResponse) {
                // json is null when the reply failed to parse.
                result = json;
            } else {
                result = success;
            }
            // Reached once per task, by the innermost handleResponse call. Outer calls return
            // without reaching it.
            super.run();
        }

    }

    /**
     * Always posts the status request built with false. When updateSyncStatus is set, it posts a
     * second one built with true and refreshes the file count notification. Only the last reply is
     * logged, and both posts go without SSL.
     */
    private void updateProgress() {
        String requestString = RequestJsonBuilder.buildSyncTypeRequest(context2,
                false);

        String url = NetworkUrlMgr.UPDATE_SYNC_STATUS.getUrl();
        String updateResponse = NetworkHelper.postBytes(context2, url,
                requestString.getBytes(), false, false);
        if (updateSyncStatus == true) {
            requestString = RequestJsonBuilder.buildSyncTypeRequest(context2,
                    true);
            updateResponse = NetworkHelper.postBytes(context2, url,
                    requestString.getBytes(), false, false);
            FileCountNotifier.getInstance(context2).updateFileCountNotification();
        }
        try {
            // This local shadows the updateSyncStatus field inside the try.
            JSONObject updateSyncStatus = new JSONObject(updateResponse);
            String code = updateSyncStatus.getString("Code");
            LogRouter.info(TAG14,
                    "inside send info update synch status to server response code ="
                            + code);
        } catch (Exception e) {
            ExceptionLogger.logException(TAG14, e);
        }
    }

  /**
   * Despite the name, this performs the send and hands the reply to handleResponse. It is also the
   * resend path.
   */
  private void resetDownloadProgress() {
        String responseStr = null;
        if (request != null) {
            responseStr = NetworkHelper.postChunked(context2, url, request,
                    useSsl, false);
        } else {
            responseStr = NetworkHelper.postBytes(context2, url, payload, useSsl,
                    false);
        }

        LogRouter.debug("LocalFileSync",
                "inside send info to server runnable url =" + url);

        LogRouter.debug("LocalFileSync",
                "inside send info to server runnable response =" + responseStr);

        handleResponse(responseStr);
    }

    @Override
    public void run() {
        // Lowers the priority of the calling thread, so the send and every resend run at
        // background priority.
        android.os.Process
        .setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        resetDownloadProgress();
        // Runs after the send and all its resends, whatever their outcome.
        if (syncStatusAfterSend == true) {
            updateProgress();
        }
    }

}
