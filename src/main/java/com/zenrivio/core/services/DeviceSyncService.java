package com.zenrivio.core.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.core.FileRecord;
import com.zenrivio.core.LocalFilesScanner;
import com.zenrivio.core.MediaMetadataStream;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.storage.StorageFolders;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.CommonUtils;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Service to perform device sync activities like :-
 * 1. scan local folders for new and deleted files.
 * 2. record created files and their basic info.
 * 3. Delete local file data and add the file data to the sync
 * status table.
 * 4. notify the sync manager and the local view.
 **/

public class DeviceSyncService extends IntentService {

    private static final String TAG = DeviceSyncService.class.getSimpleName();

    /**
     * Static, so the debounce outlives one service instance: each file event cancels the task left
     * by the previous event, even if the service was destroyed and recreated in between.
     */
    private static TimerTask pendingTask;

    /**
     * Set by single-file events and cleared by the notify task, so a burst of creates or deletes
     * leads to at most one notifySync per kind when the task runs.
     */
    private static boolean deletePending = false;
    private static boolean createPending = false;

    /**
     * One timer thread shared by all notify tasks.
     */
    private static final Timer notifyTimer = new Timer();

    public DeviceSyncService() {
        super("DeviceSyncService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Full scan of the synced folders. Runs only when getSourceStatus for the cached user is 1. It
     * then skips initial sync state 1, and in state 2 it runs only while charging. Sync status is
     * 2 during the scan and goes back to 1 after it.
     */
    private void syncFiles(final Intent intent) {

        // start the time stamp
        long startTime = SystemClock.elapsedRealtime();

        final SyncStateManager syncStateManager = SyncStateManager.getInstance(getApplicationContext());

        if (1 == syncStateManager
                .getSourceStatus(syncStateManager.getCachedDeviceId())) {

            // initial sync never performed and no known files: create the default folders
            if (0 == syncStateManager.getInitialSyncState()
                    && (null == syncStateManager.getAllFileIds() || syncStateManager.getAllFileIds().size() == 0)) {

                StorageFolders.syncDefaultFolders(getApplicationContext());
                // the folder watchers started before these folders were known
                startService(new Intent(this, FoldersMonitorService.class));
            }

            // skip while initial sync state is 1, in state 2 only sync while charging
            if (1 != syncStateManager.getInitialSyncState()
                    && (2 != syncStateManager.getInitialSyncState()
                    || CommonUtils.isDeviceCharging(getApplicationContext()))) {

                // set sync status as in sync
                syncStateManager.updateSyncStatus(2);

                // A null intent is only logged; the scan does not read the intent.
                if (null == intent) {
                    LogRouter.debug(TAG, "recived empty intent");
                }

                // scan for files and check deleted files
                LocalFilesScanner localFilesScanner = new LocalFilesScanner(getApplicationContext());
                // numFiles drives both the initial state change and notifySync(1) below. When it
                // is 0, neither happens, so states 0 and 2 stay as they are.
                int numFiles = localFilesScanner.scanForFiles();
                LogRouter.debug(TAG, "New files to be synced = " + numFiles);

                // Read from the same scanner after scanForFiles. The set goes to deleteFiles only
                // when it is non-empty.
                Set<String> deletedPaths = localFilesScanner.getUnscannedPaths();
                LogRouter.debug(TAG, "Deleted files to be synced = " + deletedPaths);

                // save current time to last scan time
                syncStateManager.setLastLocalFilesScannedTime(System.currentTimeMillis());

                // set sync status to default
                syncStateManager.updateSyncStatus(1);

                // initial sync state handling
                if (numFiles > 0 && 0 == syncStateManager
                        .getInitialSyncState()) {

                    // first time sync
                    syncStateManager.setInitialSyncState(1);
                } else if (numFiles > 0
                        && 2 == syncStateManager
                        .getInitialSyncState()) {

                    // normal sync, depends on whether initial sync is done
                    if (syncStateManager.isInitialSyncDone()) {
                        syncStateManager.setInitialSyncState(4);
                    } else {
                        syncStateManager.setInitialSyncState(3);
                    }
                }

                if (numFiles > 0) {
                    // sync manager operation type-file is created on local
                    // storage
                    notifySync(1);
                }

                // start db operation for deleted files
                if (deletedPaths.size() > 0) {
                    // deleteFiles records every path first and then sends a single notifySync(2)
                    // for the whole batch.
                    deleteFiles(deletedPaths);
                }

                // Covers the scan, the notification and the deletions, but not the missed-deletion
                // pass below.
                long timeDiff = SystemClock.elapsedRealtime() - startTime;

                LogRouter.debug(TAG, "Times in Device Sync " + timeDiff);

                // handle deleted files missed by the scan
                long missedStartTime = SystemClock.elapsedRealtime();
                // Runs on every sync that passed the state checks, even when the scan found no new
                // or deleted files.
                int missedDeleted = syncStateManager.getPendingCount();
                long missedEndTime = SystemClock.elapsedRealtime();

                LogRouter.debug(TAG, "Missed deleted files = " + missedDeleted + " execution Time="
                        + (missedEndTime - missedStartTime));
            }
        }
    }

    /**
     * Records a sync status row with code 512 and time 0, then deletes the file data for the
     * cached user. It sends no notification itself; callers do that.
     */
    private void deleteFilePath(String path) {

        LogRouter.debug(TAG, "deleteFilePath() path=" + path);

        SyncStateManager syncStateManager = SyncStateManager.getInstance(getApplicationContext());

        syncStateManager.insertSyncStatus(path, 512, 0L);

        syncStateManager.deleteFileData(path, syncStateManager.getCachedDeviceId());
    }

    /**
     * The row id returned by insertSyncStatus (code 256) becomes the file id passed to the
     * metadata stream.
     */
    private void createFile(String path, long dateModified) {

        LogRouter.info(TAG, "CREATE: " + path);

        Context context = getApplicationContext();

        long fileId = SyncStateManager.getInstance(context).insertSyncStatus(path, 256, dateModified);

        FileRecord file = new FileRecord(path, (int) fileId, dateModified);

        MediaMetadataStream mediaMetadataStream = new MediaMetadataStream(file, context);

        mediaMetadataStream.saveBasicInfo();
    }

    private void deleteFiles(Set<String> deletedPaths) {

        for (String path : deletedPaths) {
            deleteFilePath(path);
        }

        notifySync(2);
    }

    // --------------------------------------------------------------------------------------------
    // -----------------------TimerTask Implementation-------------------------

    private TimerTask createNotifyTask() {

        // Runs on the Timer thread, not on the service worker thread. It reads and clears the
        // shared pending flags.
        final TimerTask notifyTask = new TimerTask() {

            @Override
            public void run() {

                LogRouter.debug(TAG, "run task notifyGalleryView()");

                boolean notifyCreate;
                boolean notifyDelete;
                synchronized (DeviceSyncService.class) {
                    notifyCreate = createPending;
                    createPending = false;
                    notifyDelete = deletePending;
                    deletePending = false;
                }

                // notify sync manager
                if (notifyCreate == true) {
                    notifySync(1);
                }
                if (notifyDelete == true) {
                    notifySync(2);
                }

                // notify local view
                broadcastReload();

            }
        };

        return notifyTask;
    }

    /**
     * The notify task always sends this, even when neither pending flag was set.
     */
    private void broadcastReload() {

        Intent reloadAlbumsIntent = new Intent("reload_local_data");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(reloadAlbumsIntent);
    }

    /**
     * Broadcasts only when the user is authenticated and the network is available. Otherwise the
     * operation is only logged and is not retried here.
     */
    protected void notifySync(int operation) {

        Context context = getApplicationContext();

        SyncStateManager syncStateManager = SyncStateManager.getInstance(context);

        if (syncStateManager.isAuthenticated() && NetworkHelper.isNetworkAvailable(context, false)) {

            // notify sync manager
            final Intent intent = new Intent("Sync_RESULT");
            intent.putExtra("LocalSyncOperationType", operation);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        } else {
            LogRouter.debug(TAG, "syncmanager not notified as network is down or user is not authenticated");
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // 1 = file created, 2 = file deleted, 3 = full device sync
        int type = intent.getIntExtra(DeviceSyncService.ACTION, 3);

        LogRouter.debug(TAG, "DeviceSyncService::onHandlerIntent() " + type);

        switch (type) {
            case 3:
                syncFiles(intent);
                break;

            case 1:
                // A missing date extra becomes 0.
                String filePath = intent.getStringExtra(DeviceSyncService.FILE_PATH);
                long dateModified = intent.getLongExtra(DeviceSyncService.DATE_MODIFIED, 0L);

                createFile(filePath, dateModified);
                synchronized (DeviceSyncService.class) {
                    createPending = true;
                }
                break;

            case 2:
                String deletePath = intent.getStringExtra(DeviceSyncService.FILE_PATH);

                LogRouter.info(TAG, "DELETE: " + deletePath);

                deleteFilePath(deletePath);
                synchronized (DeviceSyncService.class) {
                    deletePending = true;
                }
                break;
            default:
                break;
        }

        // debounce notifications: restart the delayed notify task on every file event

        if (type == 1 || type == 2) {
            // Replacing the task means the notification fires 10 s after the last file event. For
            // example, events at 0, 4 and 9 s give one notification at about 19 s.
            if (null != pendingTask) {
                boolean canceled = pendingTask.cancel();
                LogRouter.debug(TAG, "Cancelling task " + canceled);
            }

            final int delay = 10000; // ms
            pendingTask = createNotifyTask();
            LogRouter.debug(TAG, "task=" + pendingTask);
            notifyTimer.schedule(pendingTask, delay);
        }
    }

    /**
     * Intent extra keys; senders must use the same strings.
     */
    private static final String ACTION = "action";
    private static final String FILE_PATH = "filepath";
    private static final String DATE_MODIFIED = "modified_date";
}
