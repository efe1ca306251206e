/*
 * Runs one peer-to-peer file download on a background thread. run() claims the per-device channel,
 * creates a UDT endpoint and sends a P2P request through P2PCspMedium. It then blocks on the
 * returned session until a reply arrives or the 25-second timeout handler wakes it, connects, and
 * calls executeP2PFileDownload to receive, decrypt and copy the file. When the wait is interrupted
 * or the UDT connect fails, startStreaming falls back to FileStreamingService under a 60-second
 * watchdog. Static maps keyed by device id or "deviceId_tid" share state across instances, and
 * each final (non-info) broadcast resets that state.
 */
package com.zenrivio.core.services.p2p;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.concurrent.MainThreadPoster;
import com.zenrivio.concurrent.ThreadPools;
import com.zenrivio.core.FileCopier;
import com.zenrivio.core.csp.CspSessionState;
import com.zenrivio.core.services.FileStreamingService;
import com.zenrivio.crypto.AutoKeyCrypto;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.resources.jni.UDTJNI;
import com.zenrivio.resources.jni.data.UDTP2PResult;
import com.zenrivio.resources.jni.data.UDTTransferInfo;
import com.zenrivio.storage.CacheManager;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.AesFileCrypto;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.P2PStreamError;
import com.zenrivio.utils.SizeUtils;

import java.io.File;
import java.util.HashMap;

/**
 * Each instance carries one transfer's parameters; the constructor and run() both publish it as
 * the static instance, and a completed receive clears that reference again.
 */
public class P2PConnection implements Runnable{

	private static final String TAG = P2PConnection.class.getSimpleName();
	private UDTJNI udtJni = null;
	private Context context = null;
	private String tid = null;
	private String deviceId = null;
	private boolean isVideo = false;
	private boolean isDocument = false;
	private boolean isGalleryItem;
	private String storageName = null;
	private UDTTransferInfo remoteAddress = null;
	/**
	 * Raised at the start of run() and lowered by any final completion broadcast or once streaming
	 * has been handed to the service; read through isBusy().
	 */
	private static Boolean busy = false;
	public static P2PConnection instance;
	/**
	 * One monitor per device id, created on first use by getLock and never removed, so runs for
	 * the same device serialize their handshake and download.
	 */
	private static HashMap<String , Object> locks = new HashMap<String, Object>();
	/**
	 * Keyed by device id alone, so a device holds at most one push whatever the tid; a device with
	 * no entry counts as not pushing.
	 */
	private static HashMap<String, Boolean> pushStates = new HashMap<String, Boolean>();
	/**
	 * Keyed as deviceId_tid, e.g. device "A" with tid "7" gives "A_7"; true while run() waits for
	 * the peer's CSP reply, and cancel() uses it to decide whether to broadcast.
	 */
	private static HashMap<String, Boolean> responseWaiting = new HashMap<String, Boolean>();
	/**
	 * Set true when streaming starts; if it is still true when the 60-second check fires,
	 * streaming is reported as timed out, so clearing it earlier suppresses that report.
	 */
	private static HashMap<String , Boolean> timedOutStreams = new HashMap<String, Boolean>();
	/**
	 * Entries exist only while a download is marked active; setActive(false) removes the key
	 * rather than storing false.
	 */
	private static HashMap<String,Boolean> activeKeys = new HashMap<String,Boolean>();
	/**
	 * Shared between run() and timeoutHandler: true while the reply is still awaited, and false
	 * before the reply is read means the 25-second timeout won.
	 */
	private Boolean waitingForResponse = true;
	private Intent doneIntent = null;
	/**
	 * Expected size in bytes, used for the 20 MB streaming limit, the analytics size bucket and
	 * the progress percentage.
	 */
	private long fileSize = 0;
	/**
	 * Set when the handshake begins, used for the download-time analytics bucket, and reset to 0
	 * when an attempt ends.
	 */
	long startTime = 0;

	//Wakes the thread waiting for the P2P response when no response arrived in time
	private Handler timeoutHandler = new Handler(){
		// Acts only while still waiting, so after a processed reply the flag and session are left
		// alone; notify runs under the session's monitor, the object run() waits on.
		public void handleMessage(android.os.Message msg){
			super.handleMessage(msg);
			LogRouter.debug(TAG,"inside p2pfiledownload wait time out");
			Object session = msg.obj;
			if (waitingForResponse){
				setWaitingForResponse(false);
				synchronized(session){
					session.notify();
				}
			}
		}
	};

	/**
	 * Receives {deviceId, tid} sixty seconds after startStreaming and reports
	 * SERVER_STREAM_TIMEOUT only if that stream's timed-out flag is still set, clearing the flag
	 * afterwards.
	 */
	private Handler streamTimeoutHandler = new Handler(){
		public void handleMessage(android.os.Message msg){
			super.handleMessage(msg);
			String[] params = (String[]) msg.obj;
			String stream_device_id= params[0];
			String stream_tid = params[1];

			if (isStreamTimedOut(stream_device_id, stream_tid)){
				LogRouter.debug(TAG, "Server Streaming Timed out.");
				sendCompletionBroadcast(false, P2PStreamError.SERVER_STREAM_TIMEOUT.getId(), false, false);
				setStreamTimedOut(stream_device_id, stream_tid, false);
			}
		}
	};

	/**
	 * Stores the transfer parameters only; no connection work happens until run() is executed.
	 */
	public P2PConnection (Context context, String tid, String deviceId ,boolean isVideo,
						  boolean isDocument, String storageName, long filesize, boolean isGalleryItem){
			this.context = context;
			this.tid = tid;
			this.deviceId = deviceId;
			this.isVideo = isVideo;
			this.isDocument = isDocument;
			this.storageName = storageName;
			this.fileSize = filesize;
			this.isGalleryItem = isGalleryItem;
			instance = this;
	}

	public static synchronized Boolean isBusy(){
		return busy;
	}

	public static synchronized void setResponseWaiting(String dId, String tid, boolean waiting){
		responseWaiting.put(dId + "_" + tid,waiting);
	}

	public static synchronized void setPushState(String dId, boolean pushing){
		pushStates.put(dId, pushing);
	}

	private void setWaitingForResponse(boolean isWaiting){
		synchronized (waitingForResponse){
			waitingForResponse = isWaiting;
		}
	}

	/**
	 * Info broadcasts (isInfo true) only report progress; any other call is final and first clears
	 * the waiting, active, push and busy state so the device can take a new request. Receivers
	 * tell the outcome from failureReason, a P2PStreamError id.
	 */
	private void sendCompletionBroadcast(boolean isSuccess, int failureReason,
			boolean isP2P, boolean isInfo) {
		LogRouter.debug(TAG, "inside p2pfile download sending broadcast reason=" + P2PStreamError.fromId(failureReason));
		if (!isInfo){
			setResponseWaiting(deviceId, tid, false);
			setActive(false);
			setPushState(deviceId, false);
			setBusy(false);
		}

		Intent completionIntent = new Intent("com.zenrivio.xd1ui.receiver");
		completionIntent.putExtra("broadCastType", "task.p2p.stream.complete");
		completionIntent.putExtra("deviceID", deviceId);
		completionIntent.putExtra("tid", tid);
		completionIntent.putExtra("isP2P", isP2P);
		completionIntent.putExtra("isInfo", isInfo);
		completionIntent.putExtra("isSuccess", isSuccess);
		completionIntent.putExtra("failureReason", failureReason);
		LocalBroadcastManager.getInstance(context).sendBroadcast(completionIntent);
	}

	/**
	 * True whenever SyncStateManager holds an active folder task for the device, which run()
	 * treats as an already established connection.
	 */
	public static boolean hasActiveFolder(Context context, String deviceId){
		boolean hasActive = false;
		SyncStateManager stateMgr = SyncStateManager.getInstance(context);
		UDTTransferInfo transferInfo = stateMgr.getActiveFolderTask(deviceId);

		if (transferInfo != null)
			hasActive = true;

		return hasActive;
	}

	public static synchronized boolean isPushing(String deviceId){
		  boolean isPushing = false;
		  if (pushStates.containsKey(deviceId)){
			  isPushing = pushStates.get(deviceId);
		  }
		  return isPushing;
	}

	public synchronized static boolean isResponseWaiting(String dId, String tid){
		  String key = dId + "_" + tid;
		  boolean waiting = false;
		  if (responseWaiting.containsKey(key)){
			  waiting = responseWaiting.get(key);
		  }
		  return waiting;
	}

	public synchronized static Object getLock(String dId){
		Object lock = null;
		if (locks.containsKey(dId)){
			lock = locks.get(dId);
		} else {
			lock = new Object();
			locks.put(dId, lock);
		}
		return lock;
	}

	public synchronized static void setStreamTimedOut(String dId, String tid, boolean timedOut){
		timedOutStreams.put(dId + "_" + tid, timedOut);
	}

	private synchronized static void setBusy(boolean isBusy){
		busy = isBusy;
	}

	public synchronized static boolean isStreamTimedOut(String dId, String tid){
		String key = dId + "_" + tid;
		boolean timedOut = false;
		if (timedOutStreams.containsKey(key)){
			timedOut = timedOutStreams.get(key);
		}
		return timedOut;
	}

	private void setActive(boolean isActive){
		synchronized (P2PConnection.class){
			if(isActive){
				activeKeys.put(deviceId + "_" + tid, true);
			} else {
				activeKeys.remove(deviceId + "_" + tid);
			}
		}
	}

	/**
	 * Cancellation is the sync flag that cancel() sets for this device and tid; when it is set and
	 * sendBroadcast is true, a final CANCELLED broadcast also resets the shared state.
	 */
	private boolean handleCancel(boolean sendBroadcast){
		  boolean cancelled = false;

		  if (SyncStateManager.getInstance(context).getSyncFlag(deviceId, tid)){
			  cancelled = true;
			  if (sendBroadcast){
				  sendCompletionBroadcast(false, P2PStreamError.CANCELLED.getId(), true, false);
			  }
		  }

		  return cancelled;
	}

	/**
	 * Closes both UDT channels used for this device and drops the pending and active task entries,
	 * so the next run() finds no active folder task and performs a fresh handshake.
	 */
	private void cleanupConnection(){
		LogRouter.error("P2PFileDownloadRunnable", "CloseUDT");
		if (udtJni != null){
			udtJni.jniCloseUDT(deviceId,2222);
			udtJni.jniCloseUDT(deviceId,1111);
		}
		SyncStateManager stateMgr = SyncStateManager.getInstance(context);
		stateMgr.removePendingFileTask(deviceId);
		stateMgr.removeActiveFolderTask(deviceId);
		setPushState(deviceId, false);
	}

	 /**
	  * Fallback when P2P can't be set up: tears down the P2P channel first, then fails with
	  * NO_NETWORK or FILE_SIZE_BIG, or starts FileStreamingService; any size whose megabyte value
	  * from SizeUtils exceeds 20 is refused.
	  */
	 private void startStreaming(){
		  if (!handleCancel(true)){
				LogRouter.error("P2PFileDownloadRunnable", "inside p2p StartStreaming()");
				cleanupConnection();
				setPushState(deviceId, false);
				if (!NetworkHelper.isNetworkAvailable(context, false)){
					sendCompletionBroadcast(false, P2PStreamError.NO_NETWORK.getId(), false, false);
				} else if (SizeUtils.bytesToMegabytes(fileSize) > 20){
					LogRouter.error("P2PFileDownloadRunnable", "inside p2p  StartStreaming returning file size greater than 20 mb ");
					sendCompletionBroadcast(false, P2PStreamError.FILE_SIZE_BIG.getId(), false, false);
				} else {
					SyncStateManager stateMgr = SyncStateManager.getInstance(context);
					stateMgr.putServerFileTransferTime(deviceId,System.currentTimeMillis());
					LogRouter.debug(TAG, "inside p2p file download start stream");

					// Ensure that we time out the task if no connection is established after a certain time
					setStreamTimedOut(deviceId, tid, true);
					// An info broadcast, so busy, push and waiting state survive it.
					sendCompletionBroadcast(false, P2PStreamError.INFO_STREAM_START.getId(), true, true);
					final Message m = new Message();

					m.obj = new String[]{deviceId, tid};
					// Delivers {deviceId, tid} to streamTimeoutHandler after 60000 ms, one minute.
					streamTimeoutHandler.sendMessageDelayed(m, 60000);
					SyncStateManager.getInstance(context).incrementFilesDownloaded(1);
					Intent streamingIntent = new Intent(context, FileStreamingService.class);
					streamingIntent.putExtra("tid", tid);
					streamingIntent.putExtra("deviceId", deviceId);
					streamingIntent.putExtra("isvideo", isVideo);
					context.startService(streamingIntent);		
					// Busy is released here because the service now carries the transfer; no final
					// broadcast is sent on this branch.
					setBusy(false);
				}
			}
	 }

	/**
	 * Receives the file over the UDT connection stored as the device's active folder task into a
	 * cache path named deviceId_tid, then maps the native result code to one final broadcast.
	 */
	private void executeP2PFileDownload() {
		LogRouter.debug(TAG, "inside p2pfiledownload executep2pfile download");

		AnalyticsManager.getInstance(context).trackEvent("Unified Gallery - All", "Download Via P2P", "Download Via P2P", 1);
		if (handleCancel(true)){
			startTime = 0;
			SyncStateManager stateMgr = SyncStateManager.getInstance(context);
			stateMgr.removeCspResponseTime(deviceId);
		} else if (!NetworkHelper.isNetworkAvailable(context, false)){
			sendCompletionBroadcast(false, P2PStreamError.NO_NETWORK.getId(), false, false);
			startTime = 0;
			SyncStateManager stateMgr = SyncStateManager.getInstance(context);
			stateMgr.removeCspResponseTime(deviceId);
		} else {
			// Marked active before the push so isActive reports this download throughout the
			// blocking receive.
			setActive(true);
			// The push result is only logged; the receive goes ahead even when sending failed.
			boolean isPushSuccess = P2PCspMedium.getInstance().sendPushRequest(context, tid , deviceId);

			LogRouter.error(TAG, "P2P_Push_Request_" + ((isPushSuccess) ? "Sent" : "Failed") );

			// Issue UDT_Recv
			String path = CacheManager.getInstance(context).getCachePath(deviceId + "_" + tid);

			SyncStateManager stateMgr = SyncStateManager.getInstance(context);
			UDTTransferInfo remoteAddress = stateMgr.getActiveFolderTask(deviceId);
			// Stays -1 when there is no remote address, so the result mapping below still runs and
			// every branch of it sends one broadcast.
			int resultCode = -1;
			//if channel exists and is ready to receive then receive  it.
			if (handleCancel(true)){
				startTime = 0;
				stateMgr = SyncStateManager.getInstance(context);
				stateMgr.removeCspResponseTime(deviceId);
			} else {

				if (remoteAddress != null) {
					sendStartedBroadcast();

					LogRouter.error(TAG, " executep2pfile download ReceiveUDT");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// The feature flag is true only for the duration of the blocking native
					// receive, and is cleared again on FILE_ABORT.
					stateMgr.setFeatureFlag(deviceId, tid, true);
					resultCode = udtJni.jniReceiveUDT(remoteAddress.getHost(), remoteAddress.getPort(), path, deviceId);
					stateMgr.setFeatureFlag(deviceId, tid, false);
					udtJni.jniResetDownloadProgress(remoteAddress.getHost(), remoteAddress.getPort(), deviceId);
					SyncStateManager.getInstance(context).incrementFilesDownloaded(1);
					// Clearing the static instance after the receive means later lookups no longer
					// find this download.
					instance = null;
				} else {
					LogRouter.error(TAG, "Remote Address is null");
				}


				UDTP2PResult result = UDTP2PResult.fromCode(resultCode);
				LogRouter.debug(TAG, "inside p2p exec receive udt result =" + resultCode + " enum = " + result);

				if (resultCode != 0){
					LogRouter.debug(TAG, "P2P Receive failed.");
				}

				LogRouter.debug(TAG, (resultCode == 0) ? "File received successfully." : "Unable to receive the file error=" + result);

				if (result == UDTP2PResult.SUCCESS) {
					// Time is measured from the start of run()'s handshake, not from the receive.
					long timeTaken = System.currentTimeMillis() - startTime;
					stateMgr = SyncStateManager.getInstance(context);
					String time = stateMgr.getTimeBucket(timeTaken);
					long size = SizeUtils.bytesToMegabytes(fileSize);
					// This local String shadows the fileSize field to the end of the block; the
					// field was read on the line above.
					String fileSize = stateMgr.getSizeBucket(size);
					AnalyticsManager.getInstance(context).trackEvent("Download", "Download completed remote device", "Download completed remote device", 1);
					AnalyticsManager.getInstance(context).trackEvent("Download", "Download completed via P2P", "Download completed via P2P" + time + fileSize, 1);

					// Documents outside the gallery use the doc_progress_status action; everything
					// else, including gallery documents, uses peer_download_done.
					if (isDocument && !isGalleryItem){
						doneIntent = new Intent("doc_progress_status");
					} else {
						doneIntent = new Intent("peer_download_done");
					}

					doneIntent.putExtra("filePath", path);
					doneIntent.putExtra("srcdeviceid", deviceId);
					doneIntent.putExtra("srcdeviceid", deviceId);
					doneIntent.putExtra("progress", 1);

					try {
						// tid goes out as an int when it parses, e.g. "42" becomes 42, otherwise
						// as the original string, so receivers must accept both types.
						int tidValue = Integer.parseInt(tid);
						doneIntent.putExtra("tid", tidValue);
					} catch (NumberFormatException e){
						ExceptionLogger.logException(TAG, e);
						doneIntent.putExtra("tid", tid);
					}

					boolean decryptFailed = false;
					//Decrypt file
					if (!isVideo) {
						File encryptedFile = new File(path);
						File decryptedFile = new File(path + ".dec");

						boolean isSuccess = AesFileCrypto.decryptFile(decryptedFile, AutoKeyCrypto.getAutoKey(context), path);

						if (isSuccess) {
							//Rename the decrypted file
							if (encryptedFile.delete()) {
								// The rename happens only if deleting the encrypted file
								// succeeded; otherwise both files stay in place.
								decryptedFile.renameTo(encryptedFile);
							}
						} else {
							// On failure neither the partial output nor the encrypted download is
							// kept.
							decryptedFile.delete();
							encryptedFile.delete();
							sendCompletionBroadcast(false, P2PStreamError.UNABLE_PROCESS_FILE.getId(), true, false);
							decryptFailed = true;
						}
					}

					if (!decryptFailed) {
						// Copying runs on the thread pool and isn't awaited, so the broadcasts
						// below can arrive before the copy finishes.
						copyToStorage(path, isDocument, storageName);
						// Both broadcasts are posted to the main thread; the completion broadcast
						// goes first and resets shared state.
						MainThreadPoster.post(new Runnable(){public void run() {
							sendCompletionBroadcast(true, P2PStreamError.SUCCESS.getId(), true, false);
							LocalBroadcastManager.getInstance(context).sendBroadcast(doneIntent);
						}});
					}
				} else if (result == UDTP2PResult.FILE_NOT_FOUND) {
					// FILE_NOT_FOUND, DENIED_REQUEST and CHANNEL_BUSY fail without
					// cleanupConnection, so the UDT connection and active folder task remain for a
					// later request.
					sendCompletionBroadcast(false, P2PStreamError.FILE_NOT_FOUND.getId(), true, false);
				} else if (result == UDTP2PResult.DENIED_REQUEST) {
					sendCompletionBroadcast(false, P2PStreamError.REMOTE_DEVICE_SIGNED_OUT.getId(), true, false);
				} else if (result == UDTP2PResult.CHANNEL_BUSY) {
					sendCompletionBroadcast(false, P2PStreamError.CHANNEL_BUSY.getId(), true, false);
				} else if (result == UDTP2PResult.FILE_ABORT) {
					LogRouter.error(TAG, "Inside file download cancelled");
					// A cancelled receive can leave a partial file in the cache, which is removed
					// here.
					File file = new File(path);
					if (file.exists()){
						file.delete();
					}
					
					stateMgr.setFeatureFlag(deviceId, tid, false);
					sendCompletionBroadcast(false, P2PStreamError.CANCELLED.getId(), true, false);
				} else if (result == UDTP2PResult.UNDEFINED) {
					// UNDEFINED and TIME_OUT tear the connection down so the next run()
					// reconnects.
					cleanupConnection();
					sendCompletionBroadcast(false, P2PStreamError.UNABLE_PROCESS_FILE.getId(), true, false);
				} else if (result == UDTP2PResult.TIME_OUT) {
					cleanupConnection();
					sendCompletionBroadcast(false, P2PStreamError.SERVER_NETWORK_ERROR.getId(), true, false);
				} else if (resultCode > 8000) {
					// Codes above 8000 that matched no named result are reported as unprocessable
					// without closing the connection.
					sendCompletionBroadcast(false, P2PStreamError.UNABLE_PROCESS_FILE.getId(), true, false);
				} else {
					// Any remaining code is treated as a connection timeout and closes the
					// channel.
					LogRouter.error(TAG, "result == Timed out");
					cleanupConnection();
					sendCompletionBroadcast(false, P2PStreamError.CONNECTION_TIMED_OUT.getId(), true, false);
				}
				
				startTime = 0;
				stateMgr = SyncStateManager.getInstance(context);
				stateMgr.removeCspResponseTime(deviceId);
			}
		}
	}

	/**
	 * Announces that the actual receive is starting, on the same receiver action as completion
	 * broadcasts but with type task.p2p.started and no state changes.
	 */
	private void sendStartedBroadcast() {
		Intent completionIntent = new Intent("com.zenrivio.xd1ui.receiver");
		completionIntent.putExtra("broadCastType", "task.p2p.started");
		completionIntent.putExtra("deviceID", deviceId);
		completionIntent.putExtra("tid", tid);
		LocalBroadcastManager.getInstance(context).sendBroadcast(completionIntent);
	}

	/**
	 * Returns at once; the document flag and directory name are passed unchanged to FileCopier on
	 * a pool thread.
	 */
	public void copyToStorage(final String filePath, final boolean isDocumentFile, final String directoryName) {
		ThreadPools.execute(new Runnable(){
			public void run() {
				FileCopier copier = new FileCopier();
				copier.copyToStorage(filePath, isDocumentFile, directoryName);
			}
		});
	}

	/**
	 * Sets the sync flag that handleCancel checks, aborts the native transfer when a connection
	 * and UDT object exist, and broadcasts CANCELLED only while run() still waits for the peer's
	 * reply; otherwise the running download reports its own outcome when it sees the flag or the
	 * abort result.
	 */
	public void cancel(){
		SyncStateManager stateMgr =	SyncStateManager.getInstance(context);
		UDTTransferInfo info = stateMgr.getActiveFolderTask(deviceId);
		stateMgr.setSyncFlag(deviceId, tid, true);

		if (info != null && udtJni != null){
			udtJni.jniAbortOpertaion(info.getHost(), info.getPort(), deviceId);
		}

		handleCancel(isResponseWaiting(deviceId, tid));

	}

	/**
	 * Percentage from the native byte count over fileSize: 5,000,000 of 20,000,000 bytes gives
	 * 0.25, then 25.0. Returns 0 before a connection exists; with fileSize 0 the float division
	 * yields infinity or NaN instead of throwing.
	 */
	public float getProgress(){
		float progress = 0;

		SyncStateManager stateMgr =	SyncStateManager.getInstance(context);
		UDTTransferInfo info = stateMgr.getActiveFolderTask(deviceId);

		if (info != null && udtJni != null){
			progress = ((float) udtJni.jniGetDownloadProgress(info.getHost(), info.getPort(), deviceId))/fileSize;
			progress *= 100;
		}

		return progress;
	}

	/**
	 * Reads activeKeys under the class lock, the same monitor setActive uses; the parameters, not
	 * this instance's ids, choose the key.
	 */
	public boolean isActive(String deviceID, String tid){
		boolean active = false;

		synchronized (P2PConnection.class){
			if (activeKeys.containsKey(deviceID + "_" + tid)){
				active = activeKeys.get(deviceID + "_" + tid);
			}
		}

		return active;
	}

	@Override
	public void run() {
		// Busy is raised before the cancel and channel checks so isBusy reports the attempt at
		// once.
		instance = this;
		setBusy(true);
		// A leftover timeout flag for this device and tid is cleared so an old watchdog can't
		// report this attempt.
		setStreamTimedOut(deviceId, tid, false);

		if (!handleCancel(true)){
			Object session = getLock(deviceId);

			// Only one transfer per device may hold the push state; a second one fails at once
			// with CHANNEL_BUSY instead of waiting for the lock.
			if (isPushing(deviceId)){
				sendCompletionBroadcast(false, P2PStreamError.CHANNEL_BUSY.getId(), true, false);
			} else {
				// Holding the device lock keeps one transfer's handshake and download from
				// interleaving with another for the same device.
				synchronized (session){
					// Cancellation is checked again because the lock may have been held by another
					// transfer for some time.
					if (!handleCancel(true)){
						setBusy(true);

							setPushState(deviceId, true);

							SyncStateManager stateMgr = SyncStateManager.getInstance(context);
							// The native UDT object comes from SyncStateManager and is kept in the
							// field that cleanupConnection, cancel and getProgress use.
							udtJni = stateMgr.getNativeUdt();

							startTime = System.currentTimeMillis();
							// An existing active folder task means a connection to this device is
							// already up, so the handshake is skipped and the download starts
							// directly.
							if (stateMgr.getActiveFolderTask(deviceId) == null){

                                LogRouter.error("P2pFileDownloadRunnable", "CreateUDT");
								LogRouter.debug(TAG, "Trying to establish a new connection.");

								setResponseWaiting(deviceId, tid, true);
								sendCompletionBroadcast(false, P2PStreamError.INFO_CONNECTING_TO_DEVICE.getId(), true, true);
								// Creates the local endpoint whose host and port go into the P2P
								// request; null means it couldn't be created.
								remoteAddress = udtJni.jniCreateUDT(deviceId,2222);

								if (remoteAddress == null){
									LogRouter.error(TAG, "Creating UDT Address has failed ...");
									sendCompletionBroadcast(false, P2PStreamError.SERVER_NETWORK_ERROR.getId(), true, false);
									startTime = 0;
									stateMgr = SyncStateManager.getInstance(context);
									stateMgr.removeCspResponseTime(deviceId);
									return;
								}

								// Stored as pending until the peer replies; the active folder task
								// is set only from the peer's address.
								stateMgr.putPendingFileTask(deviceId,remoteAddress);

								// Send P2P Request using the Medium
								P2PCspMedium cspMedium = P2PCspMedium.getInstance();

								setWaitingForResponse(true);

								//Put in the starttime for the CSP roundtrip
								stateMgr.putCspResponseTime(deviceId, System.currentTimeMillis());
 								// a session state to know when the response is received
								CspSessionState sessionState = cspMedium.sendP2PRequest(context, remoteAddress, deviceId);

								LogRouter.verbose(TAG, "objHandler");

								// A null session means the CSP send failed, handled in the else
								// branch with SERVER_NETWORK_ERROR.
								if (sessionState != null) {
									final Message msg = new Message();
									msg.obj = sessionState;
									// Arms the 25-second timeout that sets waitingForResponse
									// false and notifies this session if no reply comes first.
									timeoutHandler.sendMessageDelayed(msg,25000);

									try{
										LogRouter.debug(TAG, "inside p2pfiledownload before object wait");
										synchronized(sessionState){
											// A reply or timeout that came before this point
											// has already notified, so the wait is skipped.
											if (sessionState.getData() == null && !sessionState.getEnabled() && waitingForResponse) {
												sessionState.wait();
											}
											// An enabled session is P2PCspMedium's signal that the
											// peer replied with port 0, a signed-out device;
											// otherwise processing continues below.
											if(!sessionState.getEnabled()){
												LogRouter.debug(TAG, "inside p2pfiledownload after object wait");
											}else{
												sendCompletionBroadcast(false, P2PStreamError.REMOTE_DEVICE_SIGNED_OUT.getId(), false, false);
												cleanupConnection();
												startTime = 0;
												stateMgr = SyncStateManager.getInstance(context);
												stateMgr.removeCspResponseTime(deviceId);
												return;
											}
										}
									} catch (InterruptedException e) {
										// An interrupted wait falls back to server streaming
										// rather than failing.
										LogRouter.debug(TAG, "inside p2pfiledownload interrupted exception");
										setWaitingForResponse(false);
										ExceptionLogger.logException(TAG, e);
										startTime = 0;
										stateMgr = SyncStateManager.getInstance(context);
										stateMgr.removeCspResponseTime(deviceId);
										startStreaming();
										return;
									}

									synchronized (waitingForResponse){
										setResponseWaiting(deviceId, tid, false);
										LogRouter.debug(TAG, "inside p2pfiledownload isWaitingForResponse = " + waitingForResponse);
										LogRouter.debug(TAG, "P2P_Reponse_Received_" + ((waitingForResponse) ? "Successfully" : "Failed"));

										// False here means the timeout handler fired before any
										// reply, so the peer is reported unreachable and the
										// channel closed.
										if (!waitingForResponse){
											sendCompletionBroadcast(false, P2PStreamError.REMOTE_DEVICE_NOT_REACHABLE.getId(), true, false);
											LogRouter.error("P2PFileDownloadRunnable", "isWaitingForResponse False");
											startTime = 0;
											stateMgr = SyncStateManager.getInstance(context);
											stateMgr.removeCspResponseTime(deviceId);
											cleanupConnection();
											return;
										} else {
											// The peer's endpoint becomes the active folder task,
											// which executeP2PFileDownload reads to receive from.
											UDTTransferInfo peerAddress = sessionState.getData();
											stateMgr.putActiveFolderTask(deviceId,peerAddress);
											LogRouter.error("P2pFileDownloadRunnable", "ConnectUDT");
											int ret = udtJni.jniConnectUDT(peerAddress.getHost(), peerAddress.getPort(), deviceId,2222);
											LogRouter.debug(TAG, "inside p2pfiledownload connect udt ret = " + ret);

											// A failed connect falls back to streaming, whose
											// cleanup removes the active folder task just stored.
											if (ret != 0){
												startTime = 0;
												stateMgr = SyncStateManager.getInstance(context);
												stateMgr.removeCspResponseTime(deviceId);
												startStreaming();
												return;
											}
										}
									}

									// Clearing the flag after a successful reply makes the
									// still-pending timeout message do nothing.
									setWaitingForResponse(false);
								} else {
									AnalyticsManager.getInstance(context).trackEvent("CSP", "Unsuccessful CSP messaging", "Time Out", 1);
									sendCompletionBroadcast(false, P2PStreamError.SERVER_NETWORK_ERROR.getId(), true, false);
									cleanupConnection();
									startTime = 0;
									stateMgr = SyncStateManager.getInstance(context);
									stateMgr.removeCspResponseTime(deviceId);
									return;
								}
							}else {
								LogRouter.debug(TAG, "Connection already exists.");
							}

						// Reached both after a new handshake and when a connection already
						// existed.
						executeP2PFileDownload();
					} 
				}
			}
		}
	}
}
