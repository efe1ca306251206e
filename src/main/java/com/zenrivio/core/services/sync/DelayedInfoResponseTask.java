/*
 * Serves as the response callback of a thumbnail upload request. On success it reruns itself on
 * the pool to persist the stream's records and then notify its listener; on failure it notifies
 * the listener without persisting. Listeners may be null, as PendingDelayedInfoTask passes, in
 * which case notifyListener does nothing.
 */
package com.zenrivio.core.services.sync;

import android.content.Context;

import com.zenrivio.concurrent.ThreadPools;
import com.zenrivio.core.MediaMetadataStream;
import com.zenrivio.logging.LogRouter;

/*
 * Processes response received for delayed info
 */
public class DelayedInfoResponseTask extends SyncTask implements SyncCallback {

    private MediaMetadataStream streamObj;

    /**
     * Constructor
     *
     * @param context
     * @param streamObj
     * @param listener
     * @param operationType
     */
    public DelayedInfoResponseTask(Context context, MediaMetadataStream streamObj, SyncCallback listener, int operationType) {
        super(listener, operationType);
        this.streamObj = streamObj;
    }

    /*
     * callback fired once sync complete
     */
    @Override
    public void onThreadComplete(Object param) {
        // Only a Boolean true counts as success; null, false or any other type takes the failure
        // path.
        if (param != null && param instanceof Boolean) {
            boolean b = (Boolean) param;
            if (b) {
                LogRouter.debug("LocalFileSync", "onThreadComplete: DelayedInfo Upload Succeed" + " : Update in DB and notify listener" + param);
                // Persisting is moved onto a pool thread, and the return keeps the listener from
                // being notified twice.
                ThreadPools.execute(this);
                return;
            }
        }
        LogRouter.debug("LocalFileSync", "onThreadComplete: DelayedInfo Upload " + "Failed" + " : Notify CallBack Listener" + param);
        // SyncTask.run only logs and notifies, so the listener still receives its operation type.
        super.run();
    }

    /*
     * Runnable main method
     */
    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // Records are persisted before the listener is told the work is complete.
        streamObj.persistRecords();
        super.run();
    }
}
