package com.zenrivio.core.services.sync;

import com.zenrivio.logging.LogRouter;

/**
 * Base for tasks that report completion to a SyncCallback; the default run() does no work and only
 * notifies.
 */
public abstract class SyncTask implements Runnable {
    protected SyncCallback listener = null;
    protected Object result;

    /**
     * Constructor
     *
     * @param listener
     * @param result
     */
    public SyncTask(SyncCallback listener, Object result) {
        this.listener = listener;
        // result is handed back unchanged to the listener, e.g. the operation code ServiceMgr
        // switches on.
        this.result = result;
    }

    /**
     * This method is called to notify the listener that the execution has completed.
     * This method is called by the service runnable on completion of its operation
     */
    public void notifyListener() {
        LogRouter.debug("LocalFileSync", this.getClass().getSimpleName()
                +  " notifyThreadCompleteListener() = " + listener);
        // With a null listener the completion is dropped silently.
        if (listener != null) {
            listener.onThreadComplete(result);
        }
    }

    @Override
    public void run() {
        LogRouter.debug("LocalFileSync", this.getClass().getSimpleName() + " run()");
        notifyListener();
    }
}
