/*
 * Sends the stored device-details payload to the update-device-info URL and reacts to the reply
 * code on the main thread. doInBackground posts the payload field, ignoring execute arguments, and
 * onPostExecute parses the reply. Code 1031 starts an inner DeviceInfoTokenRefreshTask, which on a
 * successful refresh runs a new UpdateDeviceInfoTask marked as a resend. Code 1056 is only logged,
 * and no result is reported to any caller.
 */
package com.zenrivio.xd1ui.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.zenrivio.auth.TokenRefresher;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.NetworkUrlMgr;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

/**
 * <code>UpdateDeviceInfoTask</code> is responsible for updating the device information
 */
public class UpdateDeviceInfoTask extends AsyncTask<String, Void, String> {

    private final static String TAG = UpdateDeviceInfoTask.class.getSimpleName();
    private Context context = null;
    String payload;
    /**
     * True only on the task created after a refresh. It stops a second refresh-and-resend loop.
     */
    private boolean isResend = false;


    public UpdateDeviceInfoTask(Context ctx, String payload) {
        // Only the application context is kept, so the task can outlive the caller's screen. ctx
        // must not be null.
        this.context = ctx.getApplicationContext();
        this.payload = payload;
    }


    protected String sendRequest(final String... params) {


        // The payload field is sent rather than params, so running the task with no execute
        // arguments works.
        return NetworkHelper.postBytes(context, NetworkUrlMgr.UPDATE_DEVICE_INFO_URL_2.getUrl(),
                EncodingUtils.getBytes(payload, "UTF-8"), false, false);
    }

    protected void handleResponse(String response) {
        if (response != null) {
            try {

                JSONObject obj = new JSONObject(response);
                // Code arrives as a string. A missing or non-numeric code is caught and logged,
                // and nothing else happens.
                int rspCode = Integer.parseInt(obj.getString("Code"));

                switch (rspCode) {

                case 1031:
                    LogRouter.info(TAG, "Auth token is invalid refresh it");
                    // A 1031 refreshes the token and sends again once; a 1031 to the resend ends it.
                    if (isResend) {
                        break;
                    }
                    // The refresh runs in a separate task's doInBackground because handleResponse
                    // executes on the main thread.
                    DeviceInfoTokenRefreshTask tokenRefreshTask = new DeviceInfoTokenRefreshTask();
                    tokenRefreshTask.execute((Void)null);
                    break;
                // 1056 is only logged. Like any other unlisted code, it triggers no retry and no
                // callback.
                case 1056:
                    LogRouter.error(TAG, "Device Name already exists");
                    break;

                }
            } catch (Exception jsonException) {
                ExceptionLogger.logException(TAG, jsonException);
            }
        }
    }


    @Override
    protected String doInBackground(String... items) {
        return sendRequest(items);
    }

    @Override
    protected void onPostExecute(String response) {
        handleResponse(response);
    }


    /**
     * <code>DeviceInfoTokenRefreshTask</code> is responsible for refreshing the access token
     * when it is invalid
     */

    public class DeviceInfoTokenRefreshTask extends AsyncTask<Void, Void, Boolean> {

        protected Boolean refreshToken(Void... params) {
            TokenRefresher tokenRefresher = TokenRefresher.getInstance();
            return  tokenRefresher.refreshToken(context);        
        }


        protected void onTokenRefreshed(Boolean result) {

            if (result != null) {
                if (result.booleanValue()) {
                    //Calling the update device Info again with new access token
                    UpdateDeviceInfoTask updateInstanceTask = new UpdateDeviceInfoTask(context, payload);
                    updateInstanceTask.isResend = true;
                    // The execute argument is ignored by sendRequest, which posts the payload
                    // field.
                    updateInstanceTask.execute(payload);
                } else {
                    LogRouter.warn(TAG , "Unable to refresh token, retry aborted");

                }

            }

        }


        @Override
        protected Boolean doInBackground(Void... params) {
            return refreshToken(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onTokenRefreshed(result);
        }
    }
}
