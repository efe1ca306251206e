/*
 * Receives CSP message broadcasts, parses the "message" extra as JSON and dispatches on its
 * "command_type". Two checks come before dispatch. Without auth data, only P2P push and request
 * messages continue, and they are flagged as corrupted. Any message whose command string prefix
 * does not match the cached profile id is logged and dropped. P2P events go to P2PCspMedium or to
 * a PeerRequestProcessor on ThreadPools, while the sync and get-tasks events start services. One
 * shared instance is used, and CspManager registers it.
 */
package com.zenrivio.core.csp;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.zenrivio.concurrent.ThreadPools;
import com.zenrivio.core.services.p2p.P2PCspMedium;
import com.zenrivio.core.services.p2p.PeerRequestProcessor;
import com.zenrivio.gcm.GetTasksIntentService;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.ExceptionLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BroadcastReceiver for receiving csp message receipt
 * 
 */
public class CspMessageReceiver extends WakefulBroadcastReceiver {	
	private static final CspMessageReceiver INSTANCE = new CspMessageReceiver();
	
	private CspMessageReceiver() {
		
	}
	
	/**
	 * get the CspMessageReceiver singleton instance
	 * @return
	 */
	public static CspMessageReceiver getInstance() {
		return INSTANCE;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		try {
			// Intents without extras are ignored silently. A "command_type" missing from the JSON
			// throws and is logged by the catch below.
			if (intent.getExtras() != null) {
				final JSONObject jsonObject = new JSONObject(intent.getExtras().getString("message"));
				final CSPEventType eventType = CSPEventType.fromString(jsonObject
						.getString("command_type"));
				Log.d("CSPReceiver", "inside on receive of csp receiver event type=" + eventType + " this=" + this);
				boolean isCorruptedMessage = false;

				final boolean authDataExists = SyncStateManager.getInstance(
						context.getApplicationContext()).isAuthenticated();

				// isCorruptedMessage stays true for the rest of the call and is passed as the
				// discard flag to the push and request handlers.
				if (!authDataExists) {
					isCorruptedMessage = true;
					if (eventType != CSPEventType.EVENT_P2P_PUSH && eventType != CSPEventType.EVENT_P2P_REQUEST) {
						// without auth data only p2p push and request
						// messages are handled, everything else is ignored
						return;
					}
				}
				final String commandString = getCommandString(jsonObject);
				// Example: the command string "p1#rest" is handled only when the cached profile id
				// is "p1". A null command string from getCommandString skips the check and goes to
				// the else branch.
				if (commandString != null && isForThisDevice(context, commandString)) {
					switch (eventType) {
					case EVENT_P2P_REQUEST:
						LogRouter.error("CSPReceiver", "Case Event P2P Request");
						processP2pRequest(context, jsonObject, commandString, isCorruptedMessage);
						break;
					case EVENT_P2P_RESPONSE:
						LogRouter.error("CSPReceiver", "Case Event P2P Response");
						processP2pResponse(context, jsonObject, commandString);
						break;
					case EVENT_P2P_PUSH:
						LogRouter.error("CSPReceiver", "Case Event P2P Push");
						processP2pPush(context, jsonObject, commandString, isCorruptedMessage);
						break;
					case EVENT_GET_TASKS:
						processGetTasks(context);
						break;
					case EVENT_CALL_SYNCH:
						processCallSync(context);
						break;
					case EVENT_CALL_SYNC_COMPLETE:
						processCallSyncComplete(context);
						break;
					// EVENT_NULL from an unknown command type ends here and does nothing.
					default:
						break;
					}
				} else {
					LogRouter.debug("CSPReceiver",
							"on receive of csp got irrelevant message. May be old message. Commandstring ="
									+ commandString);
				}
			}
		} catch (final Exception e) {
			ExceptionLogger.logException("CSPReceiver", e);
		}
	}

	private void processCallSyncComplete(final Context context) {
		LogRouter.verbose("CSPReceiver", "processCallSyncCompleteEvent()");
		// Both sync handlers start the same action, limited to this package; this variant differs
		// only by setting the is_sync_complete extra to true.
		final Intent callSyncCompletedIntent = new Intent("com.zenrivio.xd1.serverfilesync");
		callSyncCompletedIntent.setPackage(context.getPackageName());
		callSyncCompletedIntent.putExtra("is_sync_complete", true);
		context.startService(callSyncCompletedIntent);
	}

	private void processP2pResponse(final Context context, final JSONObject jsonObject, final String commandString) {
		P2PCspMedium.getInstance().onP2PResponse(context, commandString);
	}

	private void processP2pRequest(final Context context, final JSONObject jsonObject, final String commandString,
			final boolean isCorruptedMessage) {
		ThreadPools.execute(new PeerRequestProcessor(context, null, null, Integer.valueOf(0),
				commandString, isCorruptedMessage));
	}
	

	/**
	 * Checks whether the profile id in front of the first '#' of the command string
	 * matches the cached profile id.
	 * @param commandString
	 * @return
	 */
	private boolean isForThisDevice(Context context, String commandString) {
		// split keeps the whole string when there is no '#', so "p1" compares as "p1". A null
		// cached id never matches.
		String profileIdInMessage = commandString.split("#")[0];
		String cachedProfileId = SyncStateManager.getInstance(context).getCachedProfileId();
		return profileIdInMessage.equals(cachedProfileId);		
	}

	private void processP2pPush(final Context context, final JSONObject jsonObject, final String commandString,
			final boolean isCorruptedMessage) {
		P2PCspMedium.getInstance().sendFileToPeer(context, commandString, isCorruptedMessage);
	}

	/**
	 * Returns null instead of throwing when "command_string" is missing, so the caller treats such
	 * messages as irrelevant.
	 */
	private String getCommandString(final JSONObject response) {
		String commandString = null;
		try {
			commandString = response.getString("command_string");
		} catch (final JSONException e) {
			ExceptionLogger.logException("CSPReceiver", e);
		}
		return commandString;
	}

	private void processCallSync(final Context context) {

		LogRouter.verbose("CSPReceiver", "processCallSynchEvent()");

		final Intent callSyncIntent = new Intent("com.zenrivio.xd1.serverfilesync");
		callSyncIntent.setPackage(context.getPackageName());

		context.startService(callSyncIntent);
	}
	
	private void processGetTasks(final Context context) {
		final Intent getTasksIntent = new Intent(context, GetTasksIntentService.class);		
		// startWakefulService is the WakefulBroadcastReceiver helper that holds a wake lock while
		// it starts GetTasksIntentService.
		startWakefulService(context, getTasksIntent);		
	}
}
