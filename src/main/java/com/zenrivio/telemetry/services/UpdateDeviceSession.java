/*
 * Reports device session start and end events to the server from a background IntentService.
 * requestSessionUpdate maps the event name to 1 or 2 and starts the service with that number in
 * the "sessiontype" extra. onHandleIntent reads the number on the service's worker thread and
 * passes it to sendSessionInfo, which builds the JSON request, posts it as UTF-8 bytes and hands
 * the reply to handleSessionResponse. That handler may refresh the token and call sendSessionInfo
 * one more time, and the isResending flag limits this to a single retry.
 */
package com.zenrivio.telemetry.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.zenrivio.auth.TokenRefresher;
import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.NetworkUrlMgr;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Update Device session info
 * Sends the session info of the device to the server
 */
public class UpdateDeviceSession extends IntentService {

    private static final String TAG = UpdateDeviceSession.class.getSimpleName();

    /**
     * This is true only while the nested resend runs. The finally block clears it even if the
     * resend throws, so a later intent can again refresh and retry.
     */
    private boolean isResending = false;

    public UpdateDeviceSession() {
        super("UpdateDeviceSession");
    }

    private void sendSessionInfo(int sessionType) {

        String sessionInfo = RequestJsonBuilder.buildSessionInfoRequest(getApplicationContext(), sessionType);
        // If the builder returns null, nothing is posted and no response is handled.
        if (null != sessionInfo) {
            LogRouter.info(TAG, "sending session Info =" + sessionType);
            String result = NetworkHelper.postBytes(getApplicationContext(), NetworkUrlMgr.UPDATE_DEVICE_SESSION.getUrl(), EncodingUtils.getBytes(sessionInfo, "UTF-8"), false, false);
            handleSessionResponse(result, sessionType);
            LogRouter.info(TAG, result);
        }
    }

    /**
     * Starts the service with the session type
     * @param sessionType name of the session event
     */
    public static void requestSessionUpdate(Context context, String sessionType) {

        if (null != sessionType) {

            // -1 marks an unknown name. For example, "sessionEnds" becomes 2, while
            // "sessionPaused" stays -1 and starts nothing.
            int sessionTypeValue = -1;
            if (sessionType.equals("sessionStarts"))
                sessionTypeValue = 1;
            else if (sessionType.equals("sessionEnds"))
                sessionTypeValue = 2;

            if (-1 == sessionTypeValue) {
                return;
            }

            Intent intent = new Intent(context, UpdateDeviceSession.class);
            intent.putExtra("sessiontype", sessionTypeValue);
            context.startService(intent);
        }
    }

    private void handleSessionResponse(String result, int sessionType) {
        try {
            if (null != result) {
                JSONObject object = new JSONObject(result);
                // A reply without a Code field throws JSONException, which is logged. A
                // non-numeric Code makes parseInt throw NumberFormatException, which the catch
                // below does not cover.
                String code = object.getString("Code");
                int responseCode = Integer.parseInt(code);
                // Code 1031 triggers a token refresh and then a resend. The resend comes back
                // through this method, but a 1031 answer to the resend is not refreshed and resent
                // again.
                if (responseCode == 1031 && !isResending) {
                    if (TokenRefresher.getInstance().refreshToken(getApplicationContext())) {
                        isResending = true;
                        try {
                            sendSessionInfo(sessionType);
                        } finally {
                            isResending = false;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            ExceptionLogger.logException(TAG, e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (null == intent) {
            LogRouter.debug(TAG, "received empty intent for session update");
            return;
        }

        Bundle bundle = intent.getExtras();
        if (null != bundle && !bundle.isEmpty()) {
            // If the bundle holds other extras but no sessiontype, getInt returns 0, and 0 is then
            // sent as the session type.
            int sessionType = bundle.getInt("sessiontype");
            sendSessionInfo(sessionType);
        }
    }
}
