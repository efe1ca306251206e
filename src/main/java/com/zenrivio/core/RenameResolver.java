package com.zenrivio.core;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.core.services.DeviceSyncService;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.storage.SyncStateManager;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Pairs a moved-from event with a following moved-to event. A moved-to within 200 ms of a
 * moved-from is a rename, a lone moved-from becomes a delete, and a lone moved-to becomes a
 * create.
 */
public class RenameResolver {

    private static final String TAG = RenameResolver.class.getSimpleName();
    /**
     * Static, so only one moved-from can be pending at a time for the whole process.
     */
    private static RenameResolver pendingOperation = null; //hold only file delete or move from operations
    public String path;
    public Context context;
    private Timer timer = null;
    private MovedFromTask timeoutTask = null;

    private RenameResolver(String path, Context context) {
        LogRouter.info(TAG, "Create RenameResolver for: " + path);
        this.path = path;
        // Keeps the application context because this object outlives the caller for up to the
        // timer delay.
        this.context = context.getApplicationContext();
        /* using timer to mark an operation as delete operation, if we dont get
         move2 operation, if we get move2 operation in given time interval, it will
          be marked as rename operation*/
        timeoutTask = new MovedFromTask();
        timer = new Timer();
        timer.schedule(timeoutTask, 200);
    }


    public static synchronized boolean onMovedFrom(String path, Context context) {
        LogRouter.info(TAG, "Move from Op Resolver: " + path);
        boolean operated = true;
        // A second moved-from while one is pending settles the earlier path as a deletion at once
        // and makes this call return false.
        if (pendingOperation != null) {
            pendingOperation.cancelTimer();
            LogRouter.info(TAG, "Previous call was for delete operation: "
                    + pendingOperation.path);

            //hand the previous path to DeviceSyncService as a deleted file
            {
                Intent intent = new Intent(context, DeviceSyncService.class);
                intent.putExtra("action", 2);
                intent.putExtra("filepath", pendingOperation.path);
                context.startService(intent);
            }

            operated = false;
        }
        pendingOperation = null;
        pendingOperation = new RenameResolver(path, context);
        return operated;
    }

    public static synchronized boolean onMovedTo(String path, Context context) {
        LogRouter.info(TAG, "Move to Op Resolver: " + path);
        boolean operated = true;
        // Returns true only for a rename; a moved-to with nothing pending is sent on as a create
        // and returns false.
        if (pendingOperation != null) {
            pendingOperation.cancelTimer();
            LogRouter.info(TAG, "Its rename operation: oldName= " +
                    pendingOperation.path + " And new Name= " +
                    path);
            SyncStateManager storage =
                    SyncStateManager.getInstance(context);
            storage.removeDeviceData(pendingOperation.path,
                    path);
            Intent intent = new Intent("FileFolderrename");
            intent.putExtra("oldName", pendingOperation.path);
            intent.putExtra("newName", path);
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent);
        } else {
            LogRouter.info(TAG, "Its create operation: ");
            File file = new File(path);
            Intent intent = new Intent(context, DeviceSyncService.class);
            intent.putExtra("action", 1);
            intent.putExtra("filepath", path);
            intent.putExtra("modified_date", file.lastModified());
            context.startService(intent);


            operated = false;
        }
        pendingOperation = null;
        return operated;
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            LogRouter.info(TAG, "Timer task is canceled ");
        }
    }


    /**
     * Runs on the Timer thread. If this task's moved-from is still pending after 200 ms, it
     * records status 512 for that path and clears the pending slot. It takes the same lock as the
     * event handlers, so a newer pending move is left alone.
     */
    static class MovedFromTask extends TimerTask {
        @Override
        public void run() {
            LogRouter.info(TAG, "Inside timer task: run");
            synchronized (RenameResolver.class) {
                if (pendingOperation != null && pendingOperation.timeoutTask == this) {
                    LogRouter.info(TAG, "Inside timer task: marking MOVED_FROM as DELETE operation");
                    SyncStateManager.getInstance(pendingOperation.context)
                            .insertSyncStatus(pendingOperation.path,
                                    512,
                                    0L);
                    pendingOperation = null;
                }
            }
        }
    }
}
