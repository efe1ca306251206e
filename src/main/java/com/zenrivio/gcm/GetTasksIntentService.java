/*
 * Fetches and processes the server's pending tasks for each intent, then releases the wake lock.
 */
package com.zenrivio.gcm;

import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GetTasksIntentService extends GCMIntentService {

    public GetTasksIntentService() {
        super("GetTasksIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        fetchTasks(true);
        // Runs after fetchTasks returns, so the wake lock lasts through the fetch, parse and
        // upload.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

}
