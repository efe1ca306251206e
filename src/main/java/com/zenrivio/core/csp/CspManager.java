/*
 * Single entry point to the CSP SDK for this app. A process-wide singleton wraps the client
 * service obtained under the "xd1" name and uses it to send messaging events, fetch app info and
 * register for event callbacks; the device and hardware ids from app info are cached in
 * SyncStateManager. registerReceivers connects three local broadcast receivers to their actions.
 * registerEventTypes registers each push event type against "com.xd1.csp.msg.receiver", the action
 * CspMessageReceiver listens on. The SDK calls catch their own exceptions and report failure as
 * false or null instead of throwing.
 */
package com.zenrivio.core.csp;

import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.core.CoreConfig;
import com.zenrivio.core.EnvWriter;
import com.zenrivio.csp.sdk.CspSDK;
import com.zenrivio.csp.sdk.ICSPClientService;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.ExceptionLogger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manager for all csp related communication, this class contains all the
 * related stuff in one class
 * 
 */
public class CspManager {
	
	private static final String TAG = CspManager.class.getSimpleName();

	private static CspManager instance;

	/**
	 * These fields are static, so each receiver is registered at most once per process; a non-null
	 * field means its registration already happened.
	 */
	private static CspMessageReceiver receiver;
	private static ClientIdChangeReceiver clientIdReceiver;
	private static CspEventReceiver eventReceiver;
	private Context context;
	
	/**
	 * Counts the attempts in the current registerEvent chain and is reset to 0 as each call
	 * returns.
	 */
	private int retryCount = 0;

	/**
	 * private constructor of CspManager
	 */
	private CspManager() {

	}

	/**
	 * get the singleton instance of CspManager
	 * @param context
	 * @return
	 */
	public static CspManager getInstance(final Context context) {
		// The env config is written only when the singleton is first created; later calls just
		// swap in the newest context.
		if (instance == null) {
			EnvWriter.writeEnvConfig(context);
			instance = new CspManager();
		}
		// The context is replaced on every call, so getClientService and the storage calls use
		// whichever context was passed last.
		instance.context = context;
		return instance;
	}

	/**
	 * Method getClientService
	 * 
	 * @return ICSPClientService
	 */
	public ICSPClientService getClientService() {
		Context appContext = null;
		ICSPClientService cspClientService = null;
		try {
			appContext = context;
			// Returns null if the SDK lookup throws. Callers use the result inside their own try
			// blocks, so a null service ends as a logged exception and a false result.
			cspClientService = CspSDK.getSDK(appContext, "xd1");
		} catch (final Exception e) {
			ExceptionLogger.logException(TAG, e);
		}
		return cspClientService;
	}
	
	/**
	 * send message to the intent
	 * @param jsonMessage
	 * @return
	 */
	public boolean sendMessage(final String jsonMessage) {
		boolean isSuccess = false;
		try {
			final ICSPClientService service = getClientService();
			isSuccess = service.sendMessagingEvent(jsonMessage);
			LogRouter.debug(TAG, "inside csp send message result=" + isSuccess + ", message =" + jsonMessage);
		} catch (final Exception e) {
			ExceptionLogger.logException(TAG, e);
		}
		return isSuccess;
	}
	
	/**
	 * fetches Application info
	 * @param shouldCaheIds
	 * @return
	 */
	public boolean fetchAppInfo(final boolean shouldCaheIds) {
		boolean isSuccess = false;
		try {
			final ICSPClientService service = getClientService();
			final JSONObject payload = new JSONObject();
			payload.put("application_id", "CSP_APP_ID_PLACEHOLDER");
			payload.put("op", "get");
			// The device id callback names the same action that CspMessageReceiver is registered
			// for in registerReceivers.
			payload.put("device_id_callback", "com.xd1.csp.msg.receiver");

			payload.put("routing_params", new JSONObject());
			LogRouter.info(TAG, "inside csp app info request json=" + payload);
			final String response = service.getAppInfo(payload.toString());
			LogRouter.info(TAG, "inside csp app info response=" + response);

			// Ids are cached only when the flag is set. Example: the response
			// [{"deviceid":"d1","hwid":"h1"}] stores d1 and h1. An empty array or a missing key
			// throws, so the method returns false without caching anything and without reaching
			// the CoreConfig call.
			if (shouldCaheIds) {
				// response is a JSON array: [{"deviceid": ..., "hwid": ...}]
				final JSONArray jsonArray = new JSONArray(response);

				final JSONObject jsonObject = jsonArray.getJSONObject(0);
				final String deviceId = jsonObject.getString("deviceid");
				final String hwId = jsonObject.getString("hwid");

				SyncStateManager.getInstance(context).setCspDeviceId(deviceId);
				SyncStateManager.getInstance(context).setCspHardwareId(hwId);
			}
			// Reached only after the request and the optional caching succeed; the returned
			// instance is not used here.
			CoreConfig.getInitializedInstance(context);
			isSuccess = true;
		} catch (final Exception e) {
			ExceptionLogger.logException(TAG, e);
		}
		return isSuccess;
	}
	
	/**
	 * Registers the broadcast receivers
	 */
	public void registerReceivers() {
		LogRouter.debug(TAG, "registerBroadCastReceiver cspReceiver=" + receiver);
		// Each receiver is created and registered only while its static field is null, so repeated
		// calls add no duplicate registrations.
		if (receiver == null) { 
			final IntentFilter intentFilterCspEvents = new IntentFilter(
					"com.xd1.csp.msg.receiver");

			receiver = CspMessageReceiver.getInstance();
			LogRouter.debug(TAG, "REGISTERING CSPRECEIVER=" + receiver);
			LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilterCspEvents);
		}
		
		if (clientIdReceiver == null) { 
			final IntentFilter intentFilterCspEvents = new IntentFilter(
					"com.xd1.csp.device.callback");
			clientIdReceiver = ClientIdChangeReceiver.getInstance();
			LogRouter.debug(TAG, "REGISTERING DEVICEID CALLBACK RECEIVER");
			LocalBroadcastManager.getInstance(context).registerReceiver(clientIdReceiver, intentFilterCspEvents);
		}
		
		// core event broadcaster
		if (eventReceiver == null) {
			final IntentFilter intentFilterCspEvents = new IntentFilter(
					"com.xd1.csp.event.receiver");
			eventReceiver = CspEventReceiver.getInstance();
			LocalBroadcastManager.getInstance(context).registerReceiver(eventReceiver, intentFilterCspEvents);
		}
	}
	
	/**
	 * register the GCM with CSP for calling it back when the new message is available
	 */
	public boolean registerEvent(final String eventId) {
		boolean isSuccess = false;
		try {
			final ICSPClientService service = getClientService();
			final JSONObject payload = new JSONObject();
			payload.put("appid", "CSP_APP_ID_PLACEHOLDER");
			payload.put("eventid", eventId);
			payload.put("intent_filter", "com.xd1.csp.msg.receiver");
			payload.put("channels", "GCM");

			isSuccess = service.registerMessaging(payload.toString());
			
			retryCount++;
			
			// Retries by recursion while the count is at most 3. Trace of constant failure: the
			// count goes 1, 2, 3 with a retry after each, then 4 with no retry, so the SDK is
			// asked four times in total.
			if(!isSuccess && retryCount <= 3) {
				isSuccess = registerEvent(eventId);
			}
		} catch (final Exception e) {
			ExceptionLogger.logException(TAG, e);
		}
		// The reset runs in every frame, including after an exception, so the next registerEvent
		// starts from zero. An exception ends its chain without any retry.
		retryCount = 0;
		LogRouter.info(TAG, "inside csp register message eventType=" + eventId
				+ ":isSuccess=" + isSuccess);
		return isSuccess;
	}
	
	/**
	 * registers all the event types with csp
	 */
	public void registerEventTypes() {
		// Registers seven event types one after another and ignores each result, so a failure of
		// one does not stop the rest. EVENT_NULL is never registered.
		registerEvent(CSPEventType.EVENT_CALL_SYNCH.getEventType());
		registerEvent(CSPEventType.EVENT_GET_TASKS.getEventType());
		registerEvent(CSPEventType.EVENT_P2P_PULL.getEventType());
		registerEvent(CSPEventType.EVENT_P2P_PUSH.getEventType());
		registerEvent(CSPEventType.EVENT_P2P_REQUEST.getEventType());
		registerEvent(CSPEventType.EVENT_P2P_RESPONSE.getEventType());
		registerEvent(CSPEventType.EVENT_CALL_SYNC_COMPLETE.getEventType());
	}
}
