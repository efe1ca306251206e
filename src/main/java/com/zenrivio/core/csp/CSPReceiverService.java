/*
 * Handles CSP peer-to-peer events that arrive as intent extras, one intent at a time on the
 * IntentService worker thread. onHandleIntent reads the event type, command string, JSON text and
 * discard flag, and maps the type through CSPEventType.fromString. It then passes the command
 * string to one of three private handlers: requests go to a PeerRequestProcessor run on
 * ThreadPools, and responses and pushes go to the shared P2PCspMedium instance. Any other type is
 * dropped, including EVENT_NULL for a missing or unknown type.
 */
package com.zenrivio.core.csp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.concurrent.ThreadPools;
import com.zenrivio.core.services.p2p.P2PCspMedium;
import com.zenrivio.core.services.p2p.PeerRequestProcessor;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.utils.ExceptionLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CSP Service for critical processing of messages
 * 
 */
public class CSPReceiverService extends IntentService {

	private static final String TAG = CSPReceiverService.class.getSimpleName();

	/**
	 * Constructor 
	 */
	public CSPReceiverService() {
		super("CSPReceiverService");
	}

	/**
	 * Constructor 
	 * @param name
	 */
	public CSPReceiverService(final String name) {
		super(name);
	}

	private void processP2pResponse(final Context context, final JSONObject jsonObject, final String commandString) {
		LogRouter.error("CSPReceiverService", "In processP2PResponse Before onReceiveP2pResponse");
		P2PCspMedium.getInstance().onP2PResponse(context, commandString);
	}

	/**
	 * Only the command string and the discard flag reach the processor; the other constructor
	 * arguments are fixed as null, null and 0.
	 */
	private void processP2pRequest(final Context context, final JSONObject jsonObject, final String commandString,
			final boolean areMessagesDiscarded) {
		ThreadPools.execute(new PeerRequestProcessor(context, null, null, Integer.valueOf(0),
				commandString, areMessagesDiscarded));
	}

	private void processP2pPush(final Context context, final JSONObject jsonObject, final String commandString, final boolean areMessagesDiscarded) {
		LogRouter.error("CSPReceiverService", "ProcessP2PPush before SendP2PFile");
		P2PCspMedium.getInstance().sendFileToPeer(context, commandString, areMessagesDiscarded);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String cspEventType = intent.getStringExtra("extra.event.type");
		final String commandString = intent.getStringExtra("extra.commandstring");
		final String jsonMessage = intent.getStringExtra("extra.jsonmessage");
		// The discard flag defaults to false when the extra is absent.
		final boolean shouldDiscard = intent.getBooleanExtra("extra.shoulddiscardmessage", false);

		// A parse failure is logged and leaves jsonObject null. None of the three handlers reads
		// it, so dispatch goes on either way.
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(jsonMessage);
		} catch (final JSONException e) {
			ExceptionLogger.logException(TAG, e);
		}
		// fromString matches case-insensitively, so "xd1-p2prequest" selects EVENT_P2P_REQUEST.
		// Null, empty or unmatched text yields EVENT_NULL and ends in the default branch.
		final CSPEventType eventType = CSPEventType.fromString(cspEventType);
		switch (eventType) {
		case EVENT_P2P_REQUEST:
			LogRouter.error("CSPReceiverService", "Case Event P2P Request");
			processP2pRequest(getApplicationContext(), jsonObject, commandString, shouldDiscard);
			break;
		case EVENT_P2P_RESPONSE:
			LogRouter.error("CSPReceiverService", "Case Event P2P Response");
			processP2pResponse(getApplicationContext(), jsonObject, commandString);
			break;
		case EVENT_P2P_PUSH:
			LogRouter.error("CSPReceiverService", "Case Event P2P Push");
			processP2pPush(getApplicationContext(), jsonObject, commandString, shouldDiscard);
			break;
		default:
			break;
		}
	}
}
