/*
 * Fetches and processes server tasks on every heartbeat intent and also starts the server file
 * sync on every fourth one.
 */
package com.zenrivio.gcm;

import android.content.Intent;

public class HeartBeatIntentService extends GCMIntentService {

    /**
     * Static, so the count survives between service instances in one process.
     */
    private static int heartBeatCount = 0;

    public HeartBeatIntentService() {
        super("HeartBeatIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ++heartBeatCount;
        fetchTasks(true);
        // Heartbeats 1 to 3 only fetch; the 4th also starts the sync and resets the count to 0.
        if (heartBeatCount >= 4) {
            Intent serverFileSyncIntent = new Intent("com.zenrivio.xd1.serverfilesync");
            serverFileSyncIntent.setPackage(getPackageName());
            startService(serverFileSyncIntent);
            heartBeatCount = 0;
        }
    }

}
