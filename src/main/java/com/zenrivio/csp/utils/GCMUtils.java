/*
 * Handles push messaging for the SDK. Static helpers parse a push command's JSON to read its
 * unique id, map its command string to a logging switch, or add a status field for an
 * acknowledgement. An instance registers with GoogleCloudMessaging, saves the registration id,
 * passes it to the core client, and keeps the client in gcm so unregisterGCM can release it later.
 */
package com.zenrivio.csp.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zenrivio.csp.common.logging.CloudLogger;
import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.core.McCSPClientImpl;
import com.zenrivio.storage.SyncStateManager;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class GCMUtils {

    private final String TAG = "GCMUtils";
    
    private static final String JSON_CMD_STRING = "command_string";
    private static final String JSON_CMD_UNIQUE_ID = "command_unique_id";
    private static final String JSON_CMD_STATUS = "command_status";
    private static final String JSON_CMD_STR_ENABLE_LOGGING = "enable_logging";
    private static final String JSON_CMD_STR_DISABLE_LOGGING = "disable_logging";

    GoogleCloudMessaging gcm;

	/**
	 * Throws JSONException when the message is not a JSON object; otherwise returns the same
	 * fields plus command_status, replacing any existing value.
	 */
	public static String buildACKFromGCMMessage(String pushMessage, String status) throws JSONException {
			JSONObject message = new JSONObject(pushMessage);
			message.put(JSON_CMD_STATUS, status);
			return message.toString();
	}
	
	public static String extractUniqueIdFromGCMMessage(String pushMessage) throws JSONException {
		JSONObject message = new JSONObject(pushMessage);
		// getString throws JSONException if command_unique_id is absent.
		String commandId = message.getString(JSON_CMD_UNIQUE_ID);
		return commandId;
	}
	
	/**
	 * Returns 1 for enable_logging, 0 for disable_logging (case ignored) and -1 for any other
	 * command string.
	 */
	public static int extractCommandStringForLogging(String pushMessage) throws JSONException {
		int loggingInfo = -1;
		
		JSONObject message = new JSONObject(pushMessage);
		String commandString = message.getString(JSON_CMD_STRING);
		
		if (commandString != null) {
			if (commandString.equalsIgnoreCase(JSON_CMD_STR_ENABLE_LOGGING)) {
				loggingInfo = 1;
			} else if(commandString.equalsIgnoreCase(JSON_CMD_STR_DISABLE_LOGGING)) {
				loggingInfo = 0;
			}
		}
		
		return loggingInfo;
	}

    public boolean RegisterGCM(String senderId, Context context) {

        boolean status = false;
        
        // Only the empty string is rejected here; the method then returns false without touching
        // gcm.
        if("".equals(senderId)) {
        	CloudLogger.getInstance(context).e(TAG, "RegisterGCM() channel key is empty");
        } else {

	        gcm = GoogleCloudMessaging.getInstance(context);
	        
	        String regId = "";
			try {
				// register performs a blocking network call; an IOException is logged and the
				// method returns false.
				regId = gcm.register(senderId);
				Tracer.d(TAG, "GCM Id: " + regId);
			} catch (IOException e) {
				CloudLogger.getInstance(context).e(TAG, "RegisterGCM() GCM Registration error: " + e.toString());
				return status;
			}
	
	        if(regId != null && !"".equals(regId)) {
	            // sent as the device's MsgRegId when it registers (RequestJsonBuilder)
	            SyncStateManager.getInstance(context).setStringPref("GCMRegId", regId);
	            // The result is the core client's answer to the channel update, not only the
	            // registration outcome.
	            status = McCSPClientImpl.getInstance(context).UpdateChannelInfo(regId);
	        } else {
	        	CloudLogger.getInstance(context).e(TAG, "RegisterGCM() GCM ID is null or empty");
	        }
        }

        return status;
    }

    public void unregisterGCM() {
        // gcm stays null until RegisterGCM passes the empty-id check; the task skips null clients,
        // so calling this earlier does nothing.
        new UnregisterTask().execute(gcm);
    }
    
    /**
     * Runs unregister on a background thread; a failure is only logged.
     */
    private class UnregisterTask extends AsyncTask<GoogleCloudMessaging, Void, Void> {

        @Override
        protected Void doInBackground(GoogleCloudMessaging... params) {
        	if (params.length != 0) {
        		for(GoogleCloudMessaging gcm : params) {
                	if (gcm != null) {
                		try {
                            gcm.unregister();
                        } catch (IOException e) {
                            Tracer.e("GCM Unregister fail: ", e.getMessage());
                        }
                    }
        		}
        	}
            return null;
        }

    }
}
