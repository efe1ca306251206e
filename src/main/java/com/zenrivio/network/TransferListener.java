package com.zenrivio.network;

import android.os.RecoverySystem;

/**
 * Transfer progress also arrives through the inherited RecoverySystem.ProgressListener onProgress
 * callback.
 */
public interface TransferListener extends RecoverySystem.ProgressListener {
    /**
     * Called when the transfer has finished
     * @param bSuccess transfer status
     * @param remoteUri URI of the transferred resource
     * @param message Status message
     */
    void onFinished(boolean bSuccess, String remoteUri, String message);

    /**
     * Returns true if the transfer has been cancelled, false otherwise
     */
    boolean isCancelled();

    /**
     * Called to cancel the current operation
     */
    void onCancel();

    void reportProgress(long offset, long currentOffset);

    /**
     * Called before the first bytes are copied
     */
    default void onStart() {
    }

}
