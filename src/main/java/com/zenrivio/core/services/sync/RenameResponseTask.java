package com.zenrivio.core.services.sync;

import android.content.Context;

import com.zenrivio.concurrent.ThreadPools;
import com.zenrivio.core.RenameSyncQueue;

/**
 * Handles response for rename request from server
 */
public class RenameResponseTask extends SyncTask implements SyncCallback {


    private RenameSyncQueue collector;

    /**
     * Constructor
     *
     * @param context
     * @param collector
     * @param listener
     * @param operationType
     */
    public RenameResponseTask(Context context, RenameSyncQueue collector, SyncCallback listener, int operationType) {
        super(listener, operationType);
        this.collector = collector;
    }

    /**
     * Callback fired once sync thread finishes
     * @param params
     */
    @Override
    public void onThreadComplete(Object params) {
        // Only Boolean true queues run() to remove the renames. Any other value notifies the
        // parent without removing anything.
        if (params != null && params instanceof Boolean) {
            boolean b = (Boolean) params;
            if (b) {
                ThreadPools.execute(this);
                return;
            }
        }
        super.run();
    }

    /**
     * Runnable main method,
     */
    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // Renames are removed only after a true result.
        collector.removeRenames();
        // Notifies the parent RenameSyncTask, which counts down its outstanding requests.
        super.run();
    }
}
