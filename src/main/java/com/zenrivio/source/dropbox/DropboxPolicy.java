/*
 * Sets Dropbox to a custom sync interval of six hours: 6*60*60 = 21600 seconds, times 1000 gives
 * 21600000 ms.
 */
package com.zenrivio.source.dropbox;

import com.zenrivio.source.Policy;

public class DropboxPolicy extends Policy {

    // heart beat time set to 6 hrs
    private static final long DEFAULT_HEART_BEAT = 6 * 60 * 60;

    /**
     * Constructor
     */
    public DropboxPolicy() {
        super();

        mSyncInterval = SYNC_INTERVAL.CUSTOM;
        mCustomIntervalTimeInMS = (DEFAULT_HEART_BEAT) * 1000;
    }

}
