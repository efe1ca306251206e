package com.zenrivio.core.services.sync;

import android.content.Context;

import com.zenrivio.concurrent.ThreadPools;
import com.zenrivio.core.FileReportBuilder;
import com.zenrivio.logging.LogRouter;

/**
 * Upon receiving a successful response adds the task to upload delayed information for files to server
 */
public class BasicInfoResponseTask extends SyncTask implements SyncCallback {

    private Context context;
    private FileReportBuilder collector;

    /**
     * Constructor
     *
     * @param context
     * @param collector
     * @param listener
     * @param operationType
     */
    public BasicInfoResponseTask(Context context, FileReportBuilder collector, SyncCallback listener, int operationType) {
        super(listener, operationType);
        this.context = context;
        this.collector = collector;
    }

    /**
     * Callback fired when sync thread finishes
     * @param param
     */
    @Override
    public void onThreadComplete(Object param) {
        // Only Boolean true queues run() to start the thumbnail upload. Otherwise the listener is
        // notified at once.
        if (param != null && param instanceof Boolean) {
            boolean b = (Boolean) param;
            if (b) {
                LogRouter.debug("LocalFileSync", "onThreadComplete: Basic Upload Succeed : Call Delayed Info Runnable" + param);
                ThreadPools.execute(this);
                return;
            }
        }
        LogRouter.debug("LocalFileSync", "onThreadComplete: Basic Upload FAILED : Notify Callback ");
        super.run();
    }

    /**
     * Adds a delayed information task for files to the sync queue
     */
    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // The delayed-info task gets this task's listener, so the parent is notified when the
        // thumbnail response finishes, not here; run() never calls super.run().
        ThreadPools.execute(new DelayedInfoTask(context, collector.getRecords(), listener, 0));
        // collector.getRecords() has already been evaluated for the task above before
        // deleteRecords() runs.
        collector.deleteRecords();
    }
}
