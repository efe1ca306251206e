package com.zenrivio.source;

/**
 * Provides last synchronization information with provider.
 */
public class SyncStatus {
    /**
     * Sync failed due to an authentication error.
     */
    public static final int SYNC_STATE_AUTH_ERROR = 10;
    /**
     * Sync is not started due to battery low in device.
     */
    public static final int SYNC_STATE_BATTERY_LOW = 6;
    /**
     * Sync request is completed.
     */
    public static final int SYNC_STATE_COMPLETED = 2;

    /**
     * No Known State. Sync request is not processed.
     */
    public static final int SYNC_STATE_INVALID = 0;
    /**
     * Last Sync ended with an error.
     */
    public static final int SYNC_STATE_ERROR = 3;
    /**
     * Last Sync ended with a network error.
     */
    public static final int SYNC_STATE_NETWORK_ERROR = 4;
    /**
     * No network is available.
     */
    public static final int SYNC_STATE_NO_NETWORK = 12;
    /**
     * Source is not registered.
     */
    public static final int SYNC_STATE_NOT_REGISTERED = 11;
    /**
     * Sync ended without error.
     */
    public static final int SYNC_STATE_OK = 9;
    /**
     * Last Sync ended with a parse error.
     */
    public static final int SYNC_STATE_PARSE_ERROR = 5;
    // Sync Status data for an Source
    /**
     * Sync request is still on progress to complete until next request
     */
    public static final int SYNC_STATE_PROGRESS = 1;
    /**
     * Source is busy, anohter sync is running.
     */
    public static final int SYNC_STATE_SOURCE_IS_BUSY = 8;
    /**
     * Sync is not started because Wi-Fi is not enabled.
     */
    public static final int SYNC_STATE_WIFI_NOT_ENABLED = 7;

    // Current Sync STATE
    private int mCurrentSyncState;
    // These are internal variable to store the previous Sync times and status
    // details.
    private long mLastSucessFulSyncTimeInMS;
    private int mLastSyncStatus;;
    private long mLastSyncTimeInMS;

    public int getCurrentSyncState() {
        return mCurrentSyncState;
    }

    public long getLastSucessFulSyncTimeInMS() {
        return mLastSucessFulSyncTimeInMS;
    }

    /**
     * @return the LastSyncStatus of this source
     */
    public int getLastSyncStatus() {
        return mLastSyncStatus;
    }

    /**
     * @return the LastSyncTime of this source
     */
    public long getLastSyncTimeInMS() {
        return mLastSyncTimeInMS;
    }

    /**
     * @return true if mCurrentStatus is on progress.
     */
    public boolean isSyncInProgress() {
        return SYNC_STATE_PROGRESS == mCurrentSyncState;
    }

    public void setCurrentSyncState(int aCurrentSyncState) {
        this.mCurrentSyncState = aCurrentSyncState;
    }

    public void setLastSucessFulSyncTimeInMS(long aLastSucessFullSyncTimeInMS) {
        this.mLastSucessFulSyncTimeInMS = aLastSucessFullSyncTimeInMS;
    }

    public void setLastSyncStatus(int aLastSyncStatus, long aLastSyncTimeInMS) {
        this.mLastSyncStatus = aLastSyncStatus;
        this.mLastSyncTimeInMS = aLastSyncTimeInMS;

    }

    @Override
    public String toString() {
        return "SyncStatus [mLastSyncStatus=" + mLastSyncStatus + ", mLastSyncTimeInMS=" + mLastSyncTimeInMS
                + ", mLastSucessFulSyncTimeInMS=" + mLastSucessFulSyncTimeInMS + ", mCurrentSyncState="
                + mCurrentSyncState + "]";
    }
}
