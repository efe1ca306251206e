/*
 * Builds, sends and matches the '#'-separated CSP commands behind a P2P transfer. sendP2PRequest
 * posts the local UDT endpoint and registers a CspSessionState keyed by this device's id.
 * onP2PResponse parses the peer's reply, fills that session and notifies the thread waiting on it,
 * and sendP2PResponse answers a request on the responding device with its own endpoint or a zeroed
 * abort form. Each command string goes into the same JSON envelope with a 20-second validity
 * before CspManager sends it.
 */
package com.zenrivio.core.services.p2p;

import android.content.Context;

import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.concurrent.ThreadPools;
import com.zenrivio.core.csp.CSPEventType;
import com.zenrivio.core.csp.CspManager;
import com.zenrivio.core.csp.CspSessionState;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.resources.jni.data.UDTTransferInfo;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.ExceptionLogger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class P2PCspMedium {

	private static final String TAG = P2PCspMedium.class.getName();
	private static P2PCspMedium instance;
	/**
	 * One pending session per requesting device id; a new request replaces the older session, and
	 * the first matching reply removes it, so a repeated reply finds nothing and is ignored.
	 */
	private static HashMap <String,CspSessionState> pendingSessions = new HashMap<String,CspSessionState>();

	private P2PCspMedium() {
	}

	public static P2PCspMedium getInstance() {
		if (instance == null)
			instance = new P2PCspMedium();
		return instance;
	}

	/**
	 * With isResponse true the endpoint fields are zeros with port 0, which onP2PResponse on the
	 * other side reads as signed out, and info is not read, so it may be null. Otherwise the
	 * layout is profileId#deviceId#host#port#userId#transferKey#peerDeviceId, seven fields that
	 * the parsing methods index into.
	 */
	private String buildCommandString(Context context, UDTTransferInfo info, String peerDeviceId, boolean isResponse) {
		SyncStateManager stateMgr = SyncStateManager.getInstance(context);

		if (isResponse) {
			return stateMgr.getCachedProfileId() + "#" +
				stateMgr.getCachedDeviceId() + "#0.0.0.0#0#0.0.0.0#0.0.0.0#" +
				peerDeviceId;
		} else {
			return stateMgr.getCachedProfileId() + "#" +
				stateMgr.getCachedDeviceId() + "#" +
				info.getHost() + "#" +
				info.getPort() + "#" +
				info.getUserId() + "#" +
				info.getTransferKey() + "#" +
				peerDeviceId;
		}
	}

	/**
	 * client_id routes the message to the peer's CSP id; a JSONException is only logged, and
	 * whatever fields were already put are still returned and sent.
	 */
	private String buildCommandJson(Context context, String peerDeviceId, String cmdString, CSPEventType eventType) {
		JSONObject json = new JSONObject();
		SyncStateManager stateMgr = SyncStateManager.getInstance(context);

		try {
			json.put("command_string", cmdString);
			json.put("command_source", "");
			json.put("command_type", eventType.getEventType());
			json.put("application_id", "APPLICATION_ID_PLACEHOLDER");
			json.put("command_validity", "00.00:00:20");
			json.put("client_id", stateMgr.getCspId(peerDeviceId));

		} catch (JSONException e) {
			ExceptionLogger.logException(TAG, e);
		}

		return json.toString();
	}

	/**
	 * Closes this side's channel for that peer and drops its pending folder and active file tasks
	 * before a new response is prepared.
	 */
	private void closeSocket(Context context, String peerDeviceId){
		SyncStateManager mSyncStateManager = SyncStateManager
				.getInstance(context);
		LogRouter.error(TAG, "CloseUDT from  gcmintentservice");
		mSyncStateManager.getNativeUdt().jniCloseUDT(peerDeviceId,1111);
		LogRouter.error(TAG, "After Close UDT in remove socket connection");
		mSyncStateManager.removePendingFolderTask(peerDeviceId);
		mSyncStateManager.removeActiveFileTask(peerDeviceId);
	}

	/**
	 * Returns null when CspManager couldn't send; the session is registered only after a
	 * successful send, so a failed request leaves nothing for a reply to match.
	 */
	public CspSessionState sendP2PRequest(Context context, UDTTransferInfo info, String peerDeviceId) {
		String requestCmdString = buildCommandString(context, info, peerDeviceId, false);
		String requestJson = buildCommandJson(context, peerDeviceId, requestCmdString, CSPEventType.EVENT_P2P_REQUEST);

		CspSessionState sessionState = null;
		CspManager cspMgr = CspManager.getInstance(context);

		//If sending request is successful, then add the session state into the hash map
		boolean isSendingSuccess = cspMgr.sendMessage(requestJson);

		LogRouter.debug(TAG, "P2P_Request_Sent_" + ((isSendingSuccess) ? "Successfully" : "Failed") );

		if (isSendingSuccess) {
			sessionState = new CspSessionState();

			//Add the session state into the hash map
			SyncStateManager stateMgr = SyncStateManager.getInstance(context);
			synchronized (pendingSessions) {
				pendingSessions.put(stateMgr.getCachedDeviceId(), sessionState);
			}
		}

		return sessionState;
	}

	/**
	 * Example: "P#D#H#9000#U#K#ME" yields host H, port 9000, user U and key K, and wakes the
	 * session registered for ME. Fewer than seven fields or a non-numeric port drop the reply
	 * silently, leaving the waiting thread to its timeout.
	 */
	public void onP2PResponse(Context context, String command) {
		LogRouter.error("P2PCSPMedium" , "onRecevie P2pResponse");
		String[] params = command.split("#");
		if (params.length < 7) {
			LogRouter.error(TAG, "Malformed P2P response command");
			return;
		}
		int port;
		try {
			port = Integer.parseInt(params[3]);
		} catch (NumberFormatException e) {
			LogRouter.error(TAG, "Invalid port in P2P response command");
			return;
		}

		//Item[6] of push request is the same as the user id of the response
		//So, retrieve the correct session info associated with the received response
		//Remove that from the pendingSessions list as this is a one time use entry
		String userId = params[6];
		CspSessionState sessionState;
		synchronized (pendingSessions) {
			sessionState = pendingSessions.remove(userId);
		}
		if (sessionState != null) {
			// setData or setEnabled and notify happen under the session monitor, the one run()
			// waits on, so a reply that lands before the wait is caught by its pre-wait check.
			synchronized(sessionState) {
				//params[3].equals("0") means the target device is signed out
				if (port == 0) {
					sessionState.setEnabled(true);

					sessionState.notify();
					LogRouter.error("P2PCSPMedium" , "onRecevieP2pResponse signed out state");
					AnalyticsManager.getInstance(context).trackEvent("CSP", "Unsuccessful CSP messaging", "Signed Out State", 1);
					SyncStateManager stateMgr = SyncStateManager.getInstance(context);
					stateMgr.removeCspResponseTime(params[1]);
				} else {
					// Analytics errors, such as a missing stored request time, are caught so they
					// can't stop the session from being filled and notified.
					try {
						//Track CSP messaging time
						long timeTaken = System.currentTimeMillis() - SyncStateManager.getInstance(context).getCspResponseTime(params[1]);
						String csptime = SyncStateManager.getInstance(context).getTimeBucket(timeTaken);
						AnalyticsManager.getInstance(context).trackEvent("CSP", "Successful CSP messaging", "CSP messaging time " + csptime, 1);
						SyncStateManager stateMgr = SyncStateManager.getInstance(context);
						stateMgr.removeCspResponseTime(params[1]);
					} catch (Exception e) {
						LogRouter.error(TAG, "CSPResponseTime is null : " + e);
					}
					//params[3] can be the port number
					UDTTransferInfo info = new UDTTransferInfo();
					info.setLabel(params[0]);
					info.setNote(params[1]);
					info.setHost(params[2]);
					info.setPort(port);
					info.setUserId(params[4]);
					info.setTransferKey(params[5]);
					sessionState.setData(info);

					//Notify the waiting object
					sessionState.notify();
					LogRouter.error("P2PCSPMedium" , "onRecevieP2pResponse handler notify");
				}
			}
		}
	}

	/**
	 * Runs on the device that received a request, where params[1] is the requester's id. Unless a
	 * file task is still active or abort is set, it creates a channel, records the requester's
	 * endpoint from fields 2 to 5 as the pending folder task, and replies with its own endpoint;
	 * with abort the reply carries port 0.
	 */
	public void sendP2PResponse(Context context, String cmdString, boolean abort) {

		SyncStateManager syncState = SyncStateManager.getInstance(context);

		String[] params = cmdString.split("#");
		if (params.length < 2) {
			LogRouter.error(TAG, "Malformed P2P request command");
			return;
		}
		String peerDeviceId = params[1];
		closeSocket(context, peerDeviceId);
		UDTTransferInfo info = syncState.getActiveFileTask(peerDeviceId);
			LogRouter.error("P2PCSPMedium" , "in sendP2PResponse");
		// Any existing info is reused as the endpoint sent in the reply.
		if (info == null && !abort){
			if (params.length < 6) {
				LogRouter.error(TAG, "Malformed P2P request command");
				return;
			}
			int port;
			try {
				port = Integer.parseInt(params[3]);
			} catch (NumberFormatException e) {
				LogRouter.error(TAG, "Invalid port in P2P request command");
				return;
			}
			LogRouter.error("P2PCSPMedium" , "CreateUDT");
			info = syncState.getNativeUdt().jniCreateUDT(peerDeviceId, 1111);
			syncState.putActiveFileTask(peerDeviceId, info);

			UDTTransferInfo transferInfo = new UDTTransferInfo();
			transferInfo.setLabel(params[0]);

			transferInfo.setNote(params[1]);
			transferInfo.setHost(params[2]);
			transferInfo.setPort(port);
			transferInfo.setUserId(params[4]);
			transferInfo.setTransferKey(params[5]);
			LogRouter.error("P2PCSPMedium" , peerDeviceId+ transferInfo.toString());
			syncState.putPendingFolderTask(peerDeviceId,transferInfo);
		}

		String responseCmdString = buildCommandString(context, info, peerDeviceId, abort);
		String responseJson = buildCommandJson(context, peerDeviceId, responseCmdString, CSPEventType.EVENT_P2P_RESPONSE);

		CspManager cspMgr = CspManager.getInstance(context);
		// A failed send is only logged; the channel created above stays open.
		if	(!cspMgr.sendMessage(responseJson))
		{
			LogRouter.error(TAG, "CSPManager sendMessage failed ");
		}
	}

	/**
	 * Command fields are profileId#deviceId#tid#targetDeviceId; the return value is CspManager's
	 * send result.
	 */
	public boolean sendPushRequest(Context context, String tid, String targetDeviceId) {
		SyncStateManager stateMgr = SyncStateManager.getInstance(context);
		String uCmdString = stateMgr.getCachedProfileId() + "#" +
							stateMgr.getCachedDeviceId() + "#" +
							tid + "#" +
							targetDeviceId;

		String pushRequestJson = buildCommandJson(context, targetDeviceId, uCmdString, CSPEventType.EVENT_P2P_PUSH);

		CspManager cspMgr = CspManager.getInstance(context);
		return cspMgr.sendMessage(pushRequestJson);
	}

	/**
	 * Needs at least three fields, with params[2] an integer file id; params[1] and the id go to a
	 * PeerFileSender on the thread pool, and this returns without waiting.
	 */
	public void sendFileToPeer(Context context, String cmdString, boolean isFolder) {
		String[] params = cmdString.split("#");
		if (params.length < 3) {
			LogRouter.error(TAG, "Malformed P2P send command");
			return;
		}
		int fileId;
		try {
			fileId = Integer.parseInt(params[2]);
		} catch (NumberFormatException e) {
			LogRouter.error(TAG, "Invalid value in P2P send command");
			return;
		}
		ThreadPools.execute(new PeerFileSender(
				context,
				params[1],
				fileId,
				null,
				0,
				isFolder));
		LogRouter.error("P2PCSPMedium" , "SendP2PFile before ProcessSend2Peer ");
	}
}
