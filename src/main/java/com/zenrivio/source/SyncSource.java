/*
 * Base class for a cloud sync source. It holds the source's token, policy, callbacks and state,
 * and it binds to SourceService as soon as it is built; sync requests are routed through that
 * service. Requests made before the binding connects are kept as PendingOperation entries and
 * replayed when the service connects. After authentication succeeds, registerSourceToken runs, and
 * its result comes back through onSourceTokenRegisteration: success marks the source usable and
 * starts a sync, while failure schedules a retry that onHandleEvent picks up as event 1001.
 * removeSource shuts down the executor, the service binding, the sync manager and storage, then
 * nulls mContext and mToken.
 */
package com.zenrivio.source;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.source.dropbox.DropBoxFileFetcher;
import com.zenrivio.source.facebook.NetworkUtil;
import com.zenrivio.source.mcafee.McAfeeSyncHelper;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailCacheManager;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.SourceToken;
import com.zenrivio.utils.ThreadPoolUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class SyncSource implements ISource {

	/**
	 * Keys for per-source stored state; callers pass them through getKey, which appends "_" and
	 * the token id so each source keeps its own entry.
	 */
	public interface KEY {
		String	GOOGLE_DRIVE_PAGE_TOKEN				= "gdrive_page_token";
		String	INITIAL_SYNC						= "initial_sync_status";
		String	LAST_COMPLETE_SYNC_TIME				= "last_complete_sync_time";
		String	LAST_SYNC_TIME						= "last_sync_time";
		String	XD1_SEND_SRC_TOKEN_SUCCESS			= "send_src_token";
	}

	/**
	 * Values stored under XD1_SEND_SRC_TOKEN_SUCCESS: onSourceTokenRegisteration writes 1
	 * (SUCCESS) or 0 (INVALID), and isRegisteredWithMcafeeServer compares against SUCCESS.
	 */
	public interface STATES {
		public static final int	ERROR				= 2;
		public static final int	EXPIRED				= 3;
		public static final int	INVALID				= 0;
		public static final int	SUCCESS				= 1;
	}

	/**
	 * A request recorded while mSourceService is null. processPendingOperation checks
	 * mIsReqSynchronization, then mIsReqSyncNextBatch, then mIsReqXD1Sync, and acts only on the
	 * first flag that is set. mSyncMode is read only with the first flag and mCount only with the
	 * second.
	 */
	protected static class PendingOperation {
		int		mCount;
		boolean	mIsReqSynchronization;
		boolean	mIsReqSyncNextBatch;
		boolean	mIsReqXD1Sync;
		int		mSyncMode;
	}

	protected static class Request {
		SourceResponse	mCallback;
		FileEntity		mFileEntity;
	}

	private static final long	  KEEP_ALIVE										= 60;
	protected static final String LOCAL_ACTION									= "action";
	protected static final int	  LOCAL_ACTION_REG_RETRY							= 1;
	private static final int	  MAXIMUM_WORKER_THREAD							= 2;
	/**
	 * Values for mSourceState; a token with a device id or a successful registration sets
	 * STATE_USABLE, an authentication or registration failure sets STATE_INIT_ERROR, and
	 * removeSource resets it to STATE_INVALID.
	 */
	protected static final int	  STATE_INITIALIZING								= 1;
	protected static final int	  STATE_INIT_ERROR									= -1;
	protected static final int	  STATE_INVALID										= 0;
	protected static final int	  STATE_USABLE										= 2;
	private static final int	  THREAD_PRIORITY									= Thread.NORM_PRIORITY;
	private static final String	  TAG												= SyncSource.class.getSimpleName();

	protected List<SourceResponse>	mCallbacks;
	protected Context				mContext;
	protected McAfeeSyncHelper		mMcafeeSvrHelper;
	protected Policy				mPolicy;
	protected List<Request>			mRequestList;
	protected PersistentDataStorage	mStorage;
	protected int					mSourceState										= STATE_INVALID;
	private SourceService			mSourceService;
	private ServiceConnection		mSvcConnection;
	protected SyncDiffAnalyzer		mSyncAnalyzer;
	protected SyncManager			mSyncMgr;
	protected ThreadPoolExecutor	mThreadPoolExecutor;
	protected SourceToken			mToken;
	/**
	 * Created on first use by addToPendingOperation; processPendingOperation replays the whole
	 * list each time the service connects.
	 */
	private List<PendingOperation>	mPendingoperations;
	/**
	 * Cloud type from the last registerSourceToken call, kept so the scheduled retry in
	 * onHandleEvent registers with the same value.
	 */
	private int						mCloudType;
	public boolean					mIsSourceRemoved;

	/**
	 * Stores the application context rather than the one passed in, then init binds to
	 * SourceService, so every instance starts a binding while it is being constructed.
	 */
	protected SyncSource(Context aContext) {
		mContext = aContext.getApplicationContext();
		mCallbacks = new ArrayList<SourceResponse>();
		mRequestList = new ArrayList<Request>();
		init();
	}

	/**
	 * token must be non-null. A token that already carries a device id is treated as registered:
	 * it is marked authenticated and the source is usable without registering again.
	 */
	protected SyncSource(Context context, SourceToken token) {
		this(context);
		setSourceToken(token);
		if (!TextUtils.isEmpty(token.getDeviceId())) {
			mToken.setIsAuthenticated(true);
			mSourceState = STATE_USABLE;
		}
	}

	/**
	 * Same setup as the two-argument constructor.
	 */
	protected SyncSource(Context context, SourceToken token, DropboxAPI<AndroidAuthSession> mDBApi) {
		this(context);
		setSourceToken(token);
		if (!TextUtils.isEmpty(token.getDeviceId())) {
			mToken.setIsAuthenticated(true);
			mSourceState = STATE_USABLE;
		}
	}

	/**
	 * Binds with BIND_AUTO_CREATE so the service is created if it is not running. The binder is
	 * cast to SourceService.LocalBinder, which only works when the service runs in the same
	 * process. A death recipient rebinds if the binder dies.
	 */
	private void bindService() {
		Intent intent = SourceService.getIntent(mContext);
		mSvcConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName compName, IBinder service) {
				LogRouter.debug(getSourceName(), "SERVICE BINDED");
				SourceService.LocalBinder binder = (SourceService.LocalBinder) service;
				mSourceService = binder.getService();

				try {
					service.linkToDeath(new IBinder.DeathRecipient() {

						@Override
						public void binderDied() {
							bindService();
						}
					}, 0);
				} catch (RemoteException e) {
					ExceptionLogger.logException(TAG, e);
				}
				// Runs after mSourceService is assigned, because replay calls the service directly
				// for batch and XD1 entries.
				processPendingOperation();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				LogRouter.debug(getSourceName(), "SERVICE UNBINDED");
				// With the reference cleared, requestSynchronization and requestXD1Synchronization
				// queue their work, while requestSynchronizeNextBatch returns -202.
				mSourceService = null;
			}
		};
		mContext.bindService(intent, mSvcConnection, Context.BIND_AUTO_CREATE);
	}

	private void init() {
		mMcafeeSvrHelper = new McAfeeSyncHelper(this);
		bindService();
	}

	/**
	 * Sends an in-process broadcast "Sync_RESULT" with LocalSyncOperationType 5; only receivers
	 * registered with LocalBroadcastManager see it.
	 */
	private void notifySyncMgr() {
		Intent intent = new Intent("Sync_RESULT");
		intent.putExtra("LocalSyncOperationType", 5);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	/**
	 * Synchronization entries go back through requestSynchronization and are therefore re-checked
	 * by canStartSynchronization. Batch and XD1 entries call the service directly with no checks.
	 */
	private void processPendingOperation() {
		if (mPendingoperations != null) {
			for (PendingOperation pendingOperation : mPendingoperations) {
				if (pendingOperation.mIsReqSynchronization) {
					requestSynchronization(pendingOperation.mSyncMode);
				} else if (pendingOperation.mIsReqSyncNextBatch) {
					mSourceService.requestSynchronizeNextBatch(pendingOperation.mCount);
				} else if (pendingOperation.mIsReqXD1Sync) {
					mSourceService.requestXD1SvrSync(this);
				}
			}
		}
	}

	/**
	 * Returns -301 when operation type 1 is unsupported, 204 when insertFileEntity returns a
	 * non-null value, and -202 otherwise. Because isOperationSupported here returns true, -301 can
	 * only come from an override.
	 */
	@Override
	public int add(FileEntity fileEntity) {
		return isOperationSupported(1) ? (null != getPersistentStorage().insertFileEntity(fileEntity)
				? 204
				: -202) : -301;
	}

	@Override
	public void addFolderForWatch(String item) {
		// do nothing
	}

	/**
	 * Runs the job on the source's pool, which getExecutor creates on first use.
	 */
	protected void addJobForExecution(Runnable aRunnable) {
		getExecutor().execute(aRunnable);
	}

	protected void addToPendingOperation(PendingOperation operation) {
		if (mPendingoperations == null) {
			mPendingoperations = new ArrayList<SyncSource.PendingOperation>();
		}
		mPendingoperations.add(operation);
	}

	/**
	 * Checks run in this order: token or global authentication missing gives -3; not registered
	 * gives -101; a current sync state of 1 (SYNC_STATE_PROGRESS) gives 201; a non-204 answer from
	 * the service's queue check is returned as is; otherwise 204. The -3 check has already covered
	 * authentication, so -101 here means the source was removed. When the service is unbound, the
	 * queue check is skipped. For example, an authenticated source with state 2 and no service
	 * gives 204.
	 */
	protected int canStartSynchronization() {
		int result;
		if (!isAuthenticated() || !SyncStateManager.getInstance(mContext).isAuthenticated()) {
			result = -3;
		} else if (!isRegistered()) {
			result = -101;
		} else {
			SyncStatus status = getSyncManager().getSyncStatus();
			if ((status != null) && (1 == status.getCurrentSyncState())) {
				// sync in progress.
				result = 201;
			} else {
				if (mSourceService != null) {
					result = mSourceService.isSyncRequestNotInQueue(this);
					if (204 != result) {
						return result;
					}
				}
				result = 204;
			}
		}
		return result;
	}

	/**
	 * Returns 204 when deleteFileEntity reports more than zero rows, and -202 otherwise.
	 */
	@Override
	public int delete(FileEntity fileEntity) {
		return isOperationSupported(2) ? (getPersistentStorage().deleteFileEntity(fileEntity) > 0
				? 204
				: -202) : -301;
	}

	/**
	 * Moves finishAuthentication off the calling thread onto the source's pool.
	 */
	@Override
	public void finishAuthenticationASync(final SourceToken aToken) {
		addJobForExecution(new Runnable() {

			@Override
			public void run() {
				finishAuthentication(aToken);
			}
		});
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Lazily creates a pool of at most MAXIMUM_WORKER_THREAD (2) threads at normal priority, named
	 * after getSourceName, with KEEP_ALIVE passed to ThreadPoolUtils.
	 */
	protected ThreadPoolExecutor getExecutor() {
		if (mThreadPoolExecutor == null) {
			mThreadPoolExecutor = ThreadPoolUtils.createThreadPool(MAXIMUM_WORKER_THREAD, getSourceName(),
					THREAD_PRIORITY, KEEP_ALIVE);
		}
		return mThreadPoolExecutor;
	}

	/**
	 * Returns null, not an empty list, for an unregistered source.
	 */
	protected List<FileEntity> getFileEntitiesFromDataBase() {
		return isRegistered() ? getPersistentStorage().getAllFileEntities() : null;
	}

	/**
	 * Example: key "last_sync_time" with token id 7 gives "last_sync_time_7". Returns null when
	 * there is no token.
	 */
	public String getKey(String key) {
		return mToken == null ? null : key + "_" + mToken.getId();
	}

	@Override
	public PersistentDataStorage getPersistentStorage() {
		return new PersistentDataStorage(mContext, this);
	}

	@Override
	public Policy getPolicy() {
		return mPolicy;
	}

	@Override
	public String getSourceIdentifier() {
		return mToken == null ? null : mToken.getSourceIdentifier();
	}

	protected void getSourceInformation(SourceToken aToken) {
		// do Nothing
	}

	@Override
	public SourceToken getSourceToken() {
		return mToken;
	}

	/**
	 * Saves thumbnail image bytes from the InputStream to a cache file.
	 * The default implementation does nothing.
	 * @param inputStream
	 * @param fileName
	 * @param aFileEntity
	 */
	protected void saveBitmapToCacheFile(InputStream inputStream, String fileName, FileEntity aFileEntity) {
		// Parsing of InputStream is totally up to Source.
	}

	protected SyncDiffAnalyzer getSyncDiffAnalyzer() {
		// Each analyzer gets a newly built storage from getPersistentStorage.
		return new SyncDiffAnalyzer(this.getPersistentStorage());
	}

	protected abstract SyncManager getSyncManager();

	@Override
	public SyncStatus getSyncStatus() {
		return getSyncManager().getSyncStatus();
	}

	@Override
	public boolean isAddedLocally() {
		return mToken.isAddedLocally();
	}

	@Override
	public boolean isAuthenticated() {
		return mToken == null ? false : mToken.isAuthenticated();
	}

	/**
	 * This base reports a change for every operation type.
	 */
	@Override
	public boolean isEntityListChanged(int operationType) {
		return true;
	}

	@Override
	public boolean isOperationSupported(int operationType) {
		// Returns true for every type, so add, delete and rename here never return -301.
		return true;
	}

	@Override
	public boolean isRegistered() {
		// Requires both an authenticated token and a source that removeSource has not yet marked
		// as removed.
		return isAuthenticated() && !isSourceRemoved();
	}

	public boolean isRegisteredWithMcafeeServer() {
		// True only when the stored value is 1, which onSourceTokenRegisteration writes on
		// success.
		int isSent = ScheduleAndStateManager.getInstance(mContext).getIntState(mToken, getKey(KEY.XD1_SEND_SRC_TOKEN_SUCCESS));
		return STATES.SUCCESS == isSent;
	}

	public boolean isSourceRemoved() {
		return mIsSourceRemoved;
	}

	/**
	 * Returns true when mCallbacks is null, false when the list is empty, and true once at least
	 * one callback has run. Callbacks run on the caller's thread.
	 */
	protected boolean notifyCallBack(int type, int stauts, Object arg1, Object arg2) {
		boolean isNotified = true;
		if (mCallbacks != null) {
			// notify all.....
			isNotified = false;
			for (SourceResponse callback : mCallbacks) {
				callback.handleResponse(mToken, type, stauts, arg1, arg2);
				isNotified = true;
			}
		}
		return isNotified;
	}

	protected void onAuthenticationError() {
		mSourceState = STATE_INIT_ERROR;
	}

	/**
	 * getSourceInformation does nothing in this base; registration then uses cloud type i.
	 */
	protected void onAuthenticationSuccess(int i) {
		getSourceInformation(getSourceToken());
		registerSourceToken(i);
	}

	protected void onDeviceRegisterationErrorToMcAfeeSvr() {
		mSourceState = STATE_INIT_ERROR;
	}

	/**
	 * Persists the token, marks the source usable, and records the user id as device name when
	 * none is stored. It then syncs with mode 0 when no relogin device id is stored, and with mode
	 * 1 when one is stored or when the device id is null.
	 */
	protected void onDeviceRegisteredToMcAfeeSvr() {
		getPersistentStorage().updateSourceToken(getSourceToken(), getSourceToken().getId(), true, true);
		mSourceState = STATE_USABLE;
		String aDeviceId = getSourceToken().getDeviceId();
		String mDevicename = SyncStateManager.getInstance(mContext).getDeviceNameFor(aDeviceId);
		if (mDevicename.equals("")) {
			SyncStateManager.getInstance(mContext).setDeviceNameFor(aDeviceId, getSourceToken().getUserId());
		}

		if (aDeviceId != null) {
			String getRelogDeviceId = SyncStateManager.getInstance(mContext).getReloginDeviceId();
			if (getRelogDeviceId.equals("")) {
				/**
				 * This for first time login invoking sync immediately for first
				 * time
				 */
				requestSynchronization(0);
			} else {
				requestSynchronization(1);
			}
		} else {
			requestSynchronization(1);
		}

	}

	/**
	 * Ignored unless the source is registered. Events 1000 and 1002 request a mode-1 sync. Event
	 * 1001 re-registers on the pool only when the extra carries the retry marker under this
	 * source's key. Returns false in every case.
	 */
	public boolean onHandleEvent(int type, Bundle extra) {
		if (isRegistered()) {
			switch (type) {
				case 1000: {
					requestSynchronization(1);
				}
					break;
				case 1002: {
					requestSynchronization(1);
				}
					break;
				case 1001: {
					LogRouter.debug(getSourceName(), "Got event event schedule aExtra:" + extra);
					// The key includes this token's id, and the default is -1, so a marker
					// scheduled for another source does not match.
					if ((extra != null) && (LOCAL_ACTION_REG_RETRY == extra.getInt(getKey(LOCAL_ACTION), -1))) {
						LogRouter.debug(getSourceName(), "Got event event re registering with Mcafee server");
						addJobForExecution(new Runnable() {

							@Override
							public void run() {
								registerSourceToken(mCloudType);
							}
						});
					}
				}
					break;
			}
		}
		return false;
	}

	/**
	 * aSyncStatus must be non-null. Callbacks get type 102, status 200 and the current sync state,
	 * then the local broadcast goes out and the next heartbeat is scheduled.
	 */
	protected void onPerformSyncEnd(int aSyncMode, SyncStatus aSyncStatus) {
		LogRouter.debug(getSourceName(), "onPerformSyncEnd() ");
		notifyCallBack(102, 200, getSourceToken(), aSyncStatus.getCurrentSyncState());
		notifySyncMgr();
		scheduleNextHeartBeat();
	}

	/**
	 * Callbacks hear about the start (type 102, status 201) only while the user is logged in
	 * globally.
	 */
	protected void onPerformSyncStart(int aSyncMode) {
		if (SyncStateManager.getInstance(mContext).isAuthenticated()) {
			LogRouter.debug(getSourceName(), "SYNC STARTED");
			notifyCallBack(102, 201, getSourceToken(), null);
		} else {
			LogRouter.debug(getSourceName(), "User Logged out, Pause Sync.");
		}
	}

	@Override
	public void onSourceTokenRegisteration(boolean isSuccess, String deviceID) {
		LogRouter.debug(getSourceName(), "onSourceTokenRegisteration called:" + isSuccess);
		int value = isSuccess ? 1 : 0;
		ScheduleAndStateManager.getInstance(mContext).setState(mToken, getKey(KEY.XD1_SEND_SRC_TOKEN_SUCCESS), value);
		if (isSuccess) {
			if (null != deviceID && !deviceID.equals("")) {
				mToken.setDeviceId(deviceID);
				getPersistentStorage().updateSourceToken(mToken, mToken.getId(), false, true);
			} else {
				mToken.setDeviceId(SyncStateManager.getInstance(mContext).getReloginDeviceId());
				if ( (null != NetworkUtil.password_changed_userList)
						&& NetworkUtil.password_changed_userList.contains(mToken.getDeviceId())) {
					LogRouter.info(TAG, "password list removed" + NetworkUtil.password_changed_userList);
					NetworkUtil.password_changed_userList.remove(mToken.getDeviceId());
				} else if ((null != DropBoxFileFetcher.password_changed_DropBox_DeviceIdList)
						&& DropBoxFileFetcher.password_changed_DropBox_DeviceIdList.contains(mToken.getDeviceId())) {
					DropBoxFileFetcher.password_changed_DropBox_DeviceIdList.remove(mToken.getDeviceId());
				}
				getPersistentStorage().updateAccessTokenOnReLogIn(mToken);
			}
			onDeviceRegisteredToMcAfeeSvr();
		} else {
			LogRouter.debug(getSourceName(), "onSourceTokenRegisteration retry event is started after 1 sec");
			Bundle extra = new Bundle();
			extra.putInt(getKey(LOCAL_ACTION), LOCAL_ACTION_REG_RETRY);
			ScheduleAndStateManager.getInstance(mContext)
					.scheduleCallback(mToken, 5000L, extra);
		}
	}

	/**
	 * Saves the cloud type for retries; any helper result other than 300 sets STATE_INIT_ERROR,
	 * and 300 leaves mSourceState unchanged.
	 */
	protected void registerSourceToken(int i) {
		LogRouter.debug(TAG, "registerSourceToken cloudType=" + i);
		mCloudType = i;
		int error = mMcafeeSvrHelper.registerSourceToMcAfeeServer(i);
		LogRouter.debug(TAG, "register source to server: status=" + error);
		if (300 != error) {
			onDeviceRegisterationErrorToMcAfeeSvr();
		}
	}

	protected void removeJob(Runnable aRunnable) {
		getExecutor().remove(aRunnable);
	}

	@Override
	public void removeSource() {
		// stop all the active queing activity..
		long tokenId = mToken.getId();
		mSourceState = STATE_INVALID;
		// Fetched now because getPersistentStorage passes mContext, which is nulled below; this
		// instance is shut down only when mStorage is null.
		PersistentDataStorage storage = getPersistentStorage();
		mIsSourceRemoved = true;
		ThumbnailCacheManager.getInstance(mContext).reset(tokenId);
		LogRouter.debug(getSourceName(), "Removing the source");
		if (mThreadPoolExecutor != null) {
			mThreadPoolExecutor.shutdownNow();
		}

		if (mSvcConnection != null) {
			if (mSourceService != null) {
				mSourceService.bringServiceToBackground();
				mSourceService.cleanUp(tokenId);
			}
			mContext.unbindService(mSvcConnection);
			mSvcConnection = null;
		}
		mPolicy = null;
		mContext = null;
		mMcafeeSvrHelper = null;
		if (mRequestList != null) {
			mRequestList.clear();
		}
		mCallbacks.clear();

		if (mSyncMgr != null) {
			mSyncMgr.cleanUp();
			mSyncMgr = null;
		}

		if (mStorage != null) {
			mStorage.shutdown();
			mStorage = null;
		} else {
			storage.shutdown();
		}
		mToken = null;
	}

	@Override
	public int rename(FileEntity fileEntity, String newName) {
		// Returns 204 when updateFileEntity reports more than zero rows, and -202 otherwise.
		return isOperationSupported(3) ? (getPersistentStorage().updateFileEntity(fileEntity) > 0
				? 204
				: -202) : -301;
	}

	@Override
	public int requestSynchronization(int aSyncMode) {
		LogRouter.verbose(TAG, "requestSynchronization() aSyncMode=" + aSyncMode + " syncsource=" + this);
		int result = canStartSynchronization();
		LogRouter.verbose(TAG, "requestSynchronization() can start status " + result);
		if (204 != result) {
			LogRouter.debug(TAG, "Cannot start sync for syncmanager = " + getSyncManager() + " status=" + result);
			return result;
		}
		if (!isRegistered()) {
			return -3;
		}
		LogRouter.debug(TAG, "mSourceService=" + mSourceService);
		if (mSourceService != null) {
			result = mSourceService.requestSynchronization(this, aSyncMode);
			if (204 != result) {
				return result;
			}
		} else {
			PendingOperation pendingOperation = new PendingOperation();
			pendingOperation.mIsReqSynchronization = true;
			pendingOperation.mSyncMode = aSyncMode;
			addToPendingOperation(pendingOperation);
		}
		return 300;
	}

	/**
	 * Unlike requestSynchronization, this is not queued: with no service it returns -202.
	 */
	@Override
	public int requestSynchronizeNextBatch(int aDummy) {
		int canStart = canStartSynchronization();
		if (204 == canStart) {
			if (mSourceService != null) {
				canStart = mSourceService.requestSynchronizeNextBatch(aDummy);
			} else {
				canStart = -202;
			}
		}
		return canStart;
	}

	/**
	 * Skips eligibility checks; the request is forwarded when the service is bound and queued
	 * otherwise.
	 */
	public void requestXD1Synchronization() {
		if (mSourceService != null) {
			mSourceService.requestXD1SvrSync(this);
		} else {
			PendingOperation pendingOperation = new PendingOperation();
			pendingOperation.mIsReqXD1Sync = true;
			addToPendingOperation(pendingOperation);
		}
	}

	/**
	 * Schedules only for a registered source with a policy, passing its sync interval and custom
	 * interval in ms.
	 */
	protected void scheduleNextHeartBeat() {
		if (isRegistered()) {
			if (getPolicy() != null) {
				LogRouter.debug(getSourceName(), "scheduleNextHeartBeat called");
				ScheduleAndStateManager.getInstance(mContext).sheduleHeartbeatCallback(mToken,
						getPolicy().mSyncInterval, getPolicy().mCustomIntervalTimeInMS);
			}
		}
	}

	@Override
	public void setCallback(SourceResponse aCallback) {
		// Null and already-present callbacks (by equals) are ignored, so each callback is notified
		// once per event.
		if ((aCallback != null) && (!mCallbacks.contains(aCallback))) {
			mCallbacks.add(aCallback);
		}
	}

	@Override
	public void setPolicy(Policy aPolicy) {
		mPolicy = aPolicy;
	}

	@Override
	public void setSourceToken(SourceToken aToken) {
		mToken = aToken;
	}

	@Override
	public void unregisterCallback(SourceResponse aCallback) {
		if (mCallbacks.contains(aCallback)) {
			mCallbacks.remove(aCallback);
		}
	}

}
