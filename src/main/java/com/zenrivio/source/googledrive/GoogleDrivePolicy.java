/*
 * Sync policy for Drive sources: a custom interval of 21600 seconds, stored as 21,600,000 ms.
 */
package com.zenrivio.source.googledrive;

import com.zenrivio.source.Policy;

public class GoogleDrivePolicy extends Policy
{
    private static final long DEFAULT_HEART_BEAT = 21600; // 6 hours
                                                          
    public GoogleDrivePolicy()
    {
        mSyncInterval = SYNC_INTERVAL.CUSTOM;
        mCustomIntervalTimeInMS = DEFAULT_HEART_BEAT * 1000;
    }
}
