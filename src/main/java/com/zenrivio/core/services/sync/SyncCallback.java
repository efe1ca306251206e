package com.zenrivio.core.services.sync;

/**
 * This is callback interface use by service threads to provide a callback
 * function.
 */
public interface SyncCallback {
    /**
     * This method will be called at the end of execution of thread
     *
     * @param params
     */
    void onThreadComplete(Object params);
}
