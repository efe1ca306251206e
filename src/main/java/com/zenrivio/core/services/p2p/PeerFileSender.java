/*
 * Answers a peer's request for one local file over the native UDT channel. run takes a lock shared
 * by all senders for the same peerId, so sends to one peer go one at a time, then calls
 * sendFileToPeer at background priority. That method reads the local send endpoint, the peer's
 * receive address and the file path from SyncStateManager. It then refuses, reports not found, or
 * sends; images and documents are first encrypted to a temporary copy that is deleted after the
 * attempt.
 */
package com.zenrivio.core.services.p2p;

import android.content.Context;

import com.zenrivio.core.services.sync.SyncCallback;
import com.zenrivio.core.services.sync.SyncTask;
import com.zenrivio.crypto.AutoKeyCrypto;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.resources.jni.data.UDTTransferInfo;
import com.zenrivio.storage.CameraFolderPaths;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.AesFileCrypto;
import com.zenrivio.utils.MimeTypes;

import java.io.File;
import java.util.HashMap;

/**
 * PeerFileSender: sends files to peer as requested
 * 
 */
public class PeerFileSender extends SyncTask {
	private static final String TAG = PeerFileSender.class.getSimpleName();
	protected Context context;
	protected String peerId;
	protected int fileId;
	private boolean relayed; // whether the request was relayed

	// one lock object per peer
	private static HashMap<String, Object> peerLocks = new HashMap<String, Object>();

	public PeerFileSender(Context context, String peerId, int fileId, SyncCallback callbackEvent, Object other,
		boolean relayed) {

		super(callbackEvent, other);
		this.context = context;
		this.peerId = peerId;
		this.fileId = fileId;
		this.relayed = relayed;

	}

	/**
	 * Builds a path in the .tmp folder appended to the camera root path, creating that folder if
	 * needed. For example, "a.jpg" gives that folder plus "a.jpg", and the caller then adds
	 * ".enc".
	 */
	private String tempFilePath(String fileName) {

		String result = null;
		File file = new File(new CameraFolderPaths().getRootPath() + ".tmp" + File.separator);
		if (!file.exists()) {
			file.mkdirs();
		}
		String rootPath = file.getAbsolutePath();
		result = rootPath + File.separator + fileName;
		return result;
	}

	protected void sendFileToPeer() {

		SyncStateManager temp = SyncStateManager.getInstance(context);
		UDTTransferInfo mySendInfo = temp.getActiveFileTask(peerId);
		// The path is looked up from fileId widened to long; a null path, or one with no file on
		// disk, is treated as not found.
		String filePath = temp.getDeviceNameByTime((long) fileId);
		UDTTransferInfo remoteRecvInfo = temp.getPendingFolderTask(peerId);
		LogRouter.debug(TAG, "inside processsend2peer filepath=" + filePath);

		// Both conditions are needed to refuse: a relayed request with no stored address goes on
		// to the branches below.
		if (remoteRecvInfo != null && relayed) {
			temp.getNativeUdt().jniDenySendFile(remoteRecvInfo.getHost(), remoteRecvInfo.getPort(), peerId);
		}
		else {
			if (filePath == null || !(new File(filePath).exists())) {
				if (remoteRecvInfo != null) {
					temp.getNativeUdt().jniSendFileNotFound(remoteRecvInfo.getHost(), remoteRecvInfo.getPort(), peerId);
				}
			} else {
				boolean isEncrypted = false;

				if (filePath != null) {
					new MimeTypes();
					boolean isImage = MimeTypes.isImageFile(new File(filePath));
					LogRouter.debug(TAG, "inside processsend2peer isimage =" + isImage);
					// Only images and files whose document type code is above zero are encrypted;
					// any other file is sent as it is.
					if (isImage || MimeTypes.getDocumentTypeCode(filePath) > 0) {
						String tempfilePath = tempFilePath(new File(filePath).getName()) + ".enc";
						byte[] key = AutoKeyCrypto.getAutoKey(context);

						AesFileCrypto.encryptFile(context, key, new File(tempfilePath), new File(filePath), false, true);

						// From here the .enc copy is the file that is sent and then deleted.
						filePath = tempfilePath;
						isEncrypted = true;
					}
				}
				if (mySendInfo != null && filePath != null) {
					if (remoteRecvInfo != null) {
						int ret = temp.getNativeUdt().jniSendUDT(remoteRecvInfo.getHost(), remoteRecvInfo.getPort(),
							relayed ? "" : filePath, peerId);
						LogRouter.debug(TAG, "inside processsend2peer Send result =" + ret);
						if (isEncrypted) {
							LogRouter.debug("", "inside processsend2peer delete file path is " + filePath);
						}
					} else {
						LogRouter.debug(TAG,
							"inside processsend2peer No remote port address is available, can't send file");

					}
				} else {
					LogRouter.debug(TAG, "inside processsend2peer No connection, for caller device");
				}
				// Runs after the send attempt whatever its result. Only the temp copy made above
				// is deleted.
				if (isEncrypted && filePath != null && filePath.endsWith(".enc")) {
					new File(filePath).delete();
				}
			}
		}

	}

	@Override
	public void run() {

		Object peerLock;
		// The map's own monitor stops two threads from making separate locks for one peerId. The
		// peer lock is taken only after leaving this block, so a long send to one peer does not
		// hold up lookups for other peers.
		synchronized (peerLocks) {
			if (peerLocks.containsKey(peerId)) {
				peerLock = peerLocks.get(peerId);
			} else {
				peerLock = new Object();
				peerLocks.put(peerId, peerLock);
			}
		}
		synchronized (peerLock) {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			sendFileToPeer();
		}
	}

}
