/*
 * Runs a started-only Android service that keeps at most one task of each sync kind running at a
 * time: new files, deletes, renames and cloud upload. Requests arrive as an integer operation
 * type, either in the start intent or in a local "Sync_RESULT" broadcast; broadcasts are acted on
 * only while sync is enabled. Each start method either hands a task to the shared thread pool or,
 * if that kind is already running, sets a retrigger flag. Each task reports its type back through
 * onThreadComplete, which clears the running flag and relaunches once if the flag was set. When no
 * local kind is running, it updates the initial-sync state and sends any pending thumbnail info.
 */
package com.zenrivio.core.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.concurrent.ThreadPools;
import com.zenrivio.core.FileRecord;
import com.zenrivio.core.csp.CspManager;
import com.zenrivio.core.services.sync.CloudUploadTask;
import com.zenrivio.core.services.sync.DeleteInfoTask;
import com.zenrivio.core.services.sync.NewFilesSyncTask;
import com.zenrivio.core.services.sync.PendingDelayedInfoTask;
import com.zenrivio.core.services.sync.RenameSyncTask;
import com.zenrivio.core.services.sync.SyncCallback;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.FileCountNotifier;

import java.util.List;

public class ServiceMgr extends Service implements SyncCallback {

    private final static String logTag = ServiceMgr.class.getSimpleName();

    /**
     * Each in-progress flag is true from the moment a task of that kind is handed to the pool
     * until onThreadComplete receives its type. Each retrigger flag means one or more requests
     * arrived meanwhile, so any number of them collapse into a single extra run. These fields are
     * only touched inside synchronized methods of this service.
     */
    private boolean localSyncInProgress = false;
    private boolean retriggerLocalSync = false;
    private boolean localDeleteInProgress = false;
    private boolean retriggerLocalDelete = false;
    private boolean localRenameInProgress = false;
    private boolean retriggerLocalRename = false;
    private boolean cloudSyncInProgress = false;
    private boolean retriggerCloudSync = false;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver syncResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SyncStateManager storage = SyncStateManager.getInstance(getApplicationContext());
            if (storage.isSyncEnabled()) {
                // A missing extra defaults to 1 here, so a bare broadcast starts a new-files sync,
                // whereas onStartCommand treats a missing extra as no request.
                int operationType = intent.getIntExtra("LocalSyncOperationType", 1);
                LogRouter.debug("LocalFileSync", "ServiceMgr onReceive operationType" + operationType);
                switch (operationType) {
                    case 1: startLocalNewSync();
                        break;
                    case 2: startLocalDeleteSync();
                        break;
                    case 3: startLocalRenameSync();
                        break;
                    // Type 4 asks for every kind; each start call independently either launches
                    // its task or only flags a retrigger.
                    case 4: {
                        startLocalNewSync();
                        startLocalDeleteSync();
                        startLocalRenameSync();
                        startCloudSync();
                        break;
                    }
                    case 5: startCloudSync();
                        break;
                    default: break;
                }
            }
        }
    };

    /**
     * This method decides wheather to start new sync thread or retrigger thread
     */
    private synchronized void startCloudSync() {
        LogRouter.debug("CloudFileSync", "startCloudSync mCloudSyncInProgress = " + cloudSyncInProgress);
        // Synchronized so that checking and setting the flag cannot interleave between request
        // handling and completion callbacks arriving on pool threads.
        if (cloudSyncInProgress) {
            retriggerCloudSync = true;
        } else {
            cloudSyncInProgress = true;
            // The 5 is stored by the task and handed back to onThreadComplete, where it selects
            // the cloud branch.
            Runnable r = new CloudUploadTask(getApplicationContext(), this, 5);
            ThreadPools.execute(r);
        }
    }

    /**
     * This method decides wheather to start new sync thread or retrigger thread
     */
    private synchronized void startLocalNewSync() {
        LogRouter.debug("LocalFileSync", "startLocalNewSync mLocalSyncInProgress = " + localSyncInProgress);
        if (localSyncInProgress) {
            retriggerLocalSync = true;
        } else {
            localSyncInProgress = true;
            // The 1 is passed through SyncTask as its result, so notifyListener returns it and
            // onThreadComplete selects the new-files branch.
            Runnable r = new NewFilesSyncTask(getApplicationContext(), this, 1);
            ThreadPools.execute(r);
        }
    }

    /**
     * This method decides wheather to start new delete sync thread or retrigger thread
     */
    private synchronized void startLocalDeleteSync() {
        if (localDeleteInProgress) {
            retriggerLocalDelete = true;
        } else {
            localDeleteInProgress = true;
            // The 2 comes back through SyncTask.notifyListener and selects the delete branch of
            // onThreadComplete.
            Runnable r = new DeleteInfoTask(getApplicationContext(), this, 2);
            ThreadPools.execute(r);
        }
    }

    /**
     * This method decides whether to start new rename sync thread or retrigger thread
     */
    private synchronized void startLocalRenameSync() {
        if (localRenameInProgress) {
            retriggerLocalRename = true;
        } else {
            localRenameInProgress = true;
            // The 3 comes back through SyncTask.notifyListener and selects the rename branch of
            // onThreadComplete.
            Runnable r = new RenameSyncTask(getApplicationContext(), this, 3);
            ThreadPools.execute(r);
        }
    }

    /**
     * This method will make a call to send Delayed Info (thumbnail)
     * @param fileRecords
     */
    protected void uploadDelayedInfo(List<FileRecord> fileRecords) {
        // The task is given no listener, so its completion never reaches onThreadComplete and no
        // in-progress flag guards it.
        Runnable r = new PendingDelayedInfoTask(getApplicationContext(), fileRecords);
        ThreadPools.execute(r);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is only ever driven through
        // start intents and broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CspManager.getInstance(getApplicationContext()).registerReceivers();
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(syncResultReceiver, new IntentFilter("Sync_RESULT"));
        LogRouter.debug(logTag, "ServiceMgr created");
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(syncResultReceiver);
        super.onDestroy();
        LogRouter.debug(logTag, "Service Mgr destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogRouter.debug(logTag, "ServiceMgr started");
        if (intent != null) {
            // The -1 default together with the check below means an intent without a type only
            // keeps the service running.
            int operationType = intent.getIntExtra("LocalSyncOperationType", -1);
            if (operationType > 0) {
                LogRouter.debug("LocalFileSync", "ServiceMgr onStartCommand operationType" + operationType);
                switch (operationType) {
                    case 1: startLocalNewSync();
                        break;
                    case 2: startLocalDeleteSync();
                        break;
                    case 3: startLocalRenameSync();
                        break;
                    case 4: {
                        startLocalNewSync();
                        startLocalDeleteSync();
                        startLocalRenameSync();
                        startCloudSync();
                        break;
                    }
                    case 5: startCloudSync();
                        break;
                    default: break;
                }
            }
        }
        // With START_STICKY the system may recreate a killed service and call this with a null
        // intent, which the null check above absorbs.
        return START_STICKY;
    }

    /*
     * Callback fired once sync operation completes
     */
    @Override
    public synchronized void onThreadComplete(Object param) {
        // Runs on the pool thread of the finishing task; the start methods called below re-enter
        // the same monitor.
        LogRouter.debug("LocalFileSync", "ServiceMgr onThreadComplete:param =" + param);
        switch ((Integer) param) {
            case 1:
                LogRouter.debug("LocalFileSync",
                        "ServiceMgr onThreadComplete: CREATE Operation mRetriggerLocalSyncInProgress =" + retriggerLocalSync);
                // The flag is cleared before relaunching, so startLocalNewSync sees it false and
                // starts a task instead of only setting the retrigger flag again.
                localSyncInProgress = false;
                if (retriggerLocalSync) {
                    retriggerLocalSync = false;
                    startLocalNewSync();
                }
                break;
            case 2:
                localDeleteInProgress = false;
                if (retriggerLocalDelete) {
                    retriggerLocalDelete = false;
                    startLocalDeleteSync();
                }
                break;
            case 3:
                localRenameInProgress = false;
                if (retriggerLocalRename) {
                    retriggerLocalRename = false;
                    startLocalRenameSync();
                }
                break;
            case 5:
                cloudSyncInProgress = false;
                if (retriggerCloudSync) {
                    retriggerCloudSync = false;
                    startCloudSync();
                }
                // Cloud completion returns here, so the bookkeeping below runs only after a local
                // kind finishes.
                return;
            // Unknown types change no flag but still fall through to the idle check below.
            default:
                break;
        }
        LogRouter.debug("LocalFileSync", "ServiceMgr " + "mLocalSyncInProgress=" + localSyncInProgress + " mLocalDeleteInProgress="
                + localDeleteInProgress + " mLocalRenameInProgress=" + localRenameInProgress);
        // Example: if delete finishes while rename is still running, this block is skipped; it
        // runs when the rename completion arrives and finds all three flags false.
        if (!localSyncInProgress && !localDeleteInProgress && !localRenameInProgress) {
            SyncStateManager storage = SyncStateManager.getInstance(getApplicationContext());
            boolean isLocalSyncPending = storage.isLocalSyncPending();
            // Initial sync is marked done exactly when no local sync is pending, and undone
            // otherwise.
            storage.setInitialSyncDone(!isLocalSyncPending);
            LogRouter.verbose("LocalFileSync", "isLocalSyncPending=" + isLocalSyncPending);
            if (!isLocalSyncPending) {
                //local sync is just done
                if (storage.getInitialSyncState() == 1) {
                    storage.setInitialSyncState(2);
                    Intent intent = new Intent("update_gallery_view");
                    intent.putExtra("action_type", 6);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                } else if (storage.getInitialSyncState() == 3) {
                    storage.setInitialSyncState(4);
                }
                FileCountNotifier.getInstance(getApplicationContext()).updateFileCountNotification();
            }
            // Source entries still held in storage are sent as thumbnail info whether or not local
            // sync is pending.
            List<FileRecord> fileRecords = storage.getAllSourceEntries();
            LogRouter.debug("LocalFileSync", "Pending delayed Info list " + fileRecords);
            if (fileRecords != null && fileRecords.size() > 0) {
                uploadDelayedInfo(fileRecords);
            }
        }
    }
}
