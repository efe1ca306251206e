/*
 * Serves as the response callback for one delete batch. On success it runs on the pool to remove
 * the batch's items and then notifies its listener; on failure it notifies the listener without
 * removing anything. DeleteInfoTask passes itself as the listener, so each outcome decrements its
 * pending-request count once.
 */
package com.zenrivio.core.services.sync;

import android.content.Context;

import com.zenrivio.concurrent.ThreadPools;
import com.zenrivio.core.DeleteSyncQueue;
import com.zenrivio.logging.LogRouter;

/**
 * Processes response for delete requests
 */
public class DeleteResponseTask extends SyncTask implements SyncCallback {

    private DeleteSyncQueue collector;

    public DeleteResponseTask(Context context, DeleteSyncQueue collector, SyncCallback listener, int operationType) {
        super(listener, operationType);
        this.collector = collector;
    }

    @Override
    public void onThreadComplete(Object params) {
        LogRouter.debug("LocalFileSync", "DeleteFileInfoResponseRunnable::onThreadComplete " + "param=" + params);
        // Only a Boolean true counts as success; null, false or other types fall through to
        // notification alone.
        if (params != null && params instanceof Boolean) {
            boolean b = (Boolean) params;
            if (b) {
                // The return prevents a second notification, since run notifies after removing the
                // items.
                ThreadPools.execute(this);
                return;
            }
        }
        super.run();
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        LogRouter.debug("LocalFileSync",
                "DeleteFileInfoResponseRunnable::run() marking files as deleted");
        // Items are removed before notifying, so the listener is only told after the batch's items
        // are cleared.
        collector.removeItems();
        super.run();
    }
}
