package com.zenrivio.core.services.p2p;

import android.content.Context;

import com.zenrivio.core.services.sync.SyncCallback;
import com.zenrivio.core.services.sync.SyncTask;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.resources.jni.data.UDTTransferInfo;
import com.zenrivio.storage.SyncStateManager;

/**
 * PeerRequestProcessor: processes UDT transfer ready requests among available P2P peers
 *
 */
public class PeerRequestProcessor extends SyncTask {

	private static final String TAG = PeerRequestProcessor.class.getSimpleName();
	protected Context context;
	protected String peerId;
	private boolean relayed; // whether the request was relayed
	private String request;

	public PeerRequestProcessor(Context context, String peerId, SyncCallback callbackEvent, Object other, String request, boolean relayed) {

		super(callbackEvent, other);
		this.context = context;
		this.peerId = peerId;
		this.request = request;
		this.relayed = relayed;
	}

	/**
	 * A CSP request replaces peerId with the request's second '#' field before handing the request
	 * on, so "a#b#c" makes peerId "b". A server task has no request and keeps the peerId it was
	 * given; its peer's address is already stored as the pending folder task.
	 */
	protected void processPeerRequest() {

		if (request != null) {
			LogRouter.error("ProcessP2PRequest", "in processpeerRequest");
			// the peer id is the second '#'-separated part of the request
			String[] parts = request.split("#");
			// A request with no '#' splits into one part and is dropped before the handler sees
			// it.
			if (parts.length < 2) {
				LogRouter.error("ProcessP2PRequest", "malformed request");
				return;
			}
			peerId = parts[1];
			P2PCspMedium.getInstance().sendP2PResponse(context, request, relayed);
		}
		if (peerId != null) {
			// Relayed requests stop after the handler; only direct ones set up UDT.
			if (!relayed) {
				SyncStateManager temp = SyncStateManager.getInstance(context);
				// At most one active file task is created per peer; an existing one is reused.
				if (
						(temp.getActiveFileTask(peerId) ==  null)) {
					LogRouter.error("ProcessP2Prequest", "CreateUDT");
					UDTTransferInfo mySendInfo = temp.getNativeUdt().jniCreateUDT(peerId, 1111);
					temp.putActiveFileTask(peerId, mySendInfo);

				}
				// The connect goes ahead only when a pending folder task holds the remote host and
				// port.
				UDTTransferInfo remoteSendInfo =  temp.getPendingFolderTask(peerId);
				if (remoteSendInfo != null) {
					LogRouter.error("ProcessP2Prequest", "ConnectUDT");
					int ret = temp.getNativeUdt().jniConnectUDT(remoteSendInfo.getHost(), remoteSendInfo.getPort(), peerId, 1111);
					LogRouter.debug(TAG, "connect result=" + ret);

				}
				else {
					LogRouter.error("ProcessP2PRequest", "remoteAddr null");
				}
			}
		}
	}

	@Override
	public void run() {

		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		processPeerRequest();
	}

}
