/*
 * Sends a device update request to a fixed URL and reports success to a DeviceUpdateListener.
 * doInBackground posts the first execute argument, and onPostExecute parses the reply's Code on
 * the main thread. A token-expiry code starts an inner refresh task. If that refresh succeeds, it
 * builds and runs a fresh DeviceUpdateTask with the stored payload, marked as retried, so that
 * task cannot trigger another refresh.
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
 * <code>DeviceUpdateTask</code> is responsible for sending a device update to the server.
 */
public class DeviceUpdateTask extends AsyncTask<String, Void, String> {

	private final static String TAG = DeviceUpdateTask.class.getSimpleName();
	DeviceUpdateListener listener;
	/**
	 * Used only when building the resend, so callers should execute the task with this same
	 * payload for the resend to match the first attempt.
	 */
	String payload;
	private Context context = null;
	/**
	 * Set only on the task created by the refresh, so a 1031 reply to it ends the sequence without
	 * a second refresh.
	 */
	private boolean retried = false;

	DeviceUpdateTask(){}
	
	public DeviceUpdateTask(Context ctx, DeviceUpdateListener listner, String payload) {
		// Only the application context is kept, so the task does not hold on to the caller's
		// screen. ctx must not be null.
		this.context = ctx.getApplicationContext();
		this.listener = listner;
		this.payload = payload;
	}

	protected String sendRequest(final String... items) {

		// The body comes from items[0], the execute argument, not from the payload field.
		// Executing with no argument would fail here.
		return NetworkHelper.postBytes(context, NetworkUrlMgr.DEVICE_UPDATE_URL.getUrl(), EncodingUtils.getBytes(items[0], "UTF-8"), false, false);
	}

	protected void handleResponse(String response) {
		if (response != null) {
			try {

				JSONObject obj = new JSONObject(response);
				int rspCode = Integer.parseInt(obj.getString("Code"));
				// Code is parsed from a string. A non-numeric code is caught and logged, and the
				// listener is not called.
				switch(rspCode){
				case 0:
					listener.onUpdateSucceeded();
					break;
				// Code 1031 means an invalid auth token: refresh it, then re-send with a new task.
				// Only one re-send is made per update.
				case 1031:
					if (retried) {
						break;
					}
					LogRouter.info(TAG, "Auth token is invalid refresh it");
					DeviceUpdateTokenRefreshTask tokenRefreshTask = new DeviceUpdateTokenRefreshTask();
					// The refresh runs in its own task because handleResponse is on the main
					// thread.
					tokenRefreshTask.execute((Void)null);
					break;
				// Any other code is ignored, and the listener gets no callback for failures.
				default:

					break;

				}
			} catch (Exception jsonException) {
				ExceptionLogger.logException(TAG, jsonException);
			}
		}
	}

	/**
	 * Interface definition for a callback to be invoked when a device has been updated.
	 */
	public interface DeviceUpdateListener {
	    /**
	     * Device Update Succeeded.
	     */
	    void onUpdateSucceeded();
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
	 * An inner, non-static class, so it reads the outer task's context, listener and payload.
	 */
	private class DeviceUpdateTokenRefreshTask extends AsyncTask<Void, Void, Boolean> {

		protected Boolean refreshToken(Void... params) {
			TokenRefresher tokenRefresher = TokenRefresher.getInstance();
			return  tokenRefresher.refreshToken(context);		
		}


		protected void onTokenRefreshed(Boolean result) {
			
			if(result != null){
				if(result.booleanValue()){
					//Calling the device update again with new access token
					DeviceUpdateTask updateInstanceTask = new DeviceUpdateTask(context, listener, payload);
					updateInstanceTask.retried = true;
					updateInstanceTask.execute(payload);
				}else{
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
