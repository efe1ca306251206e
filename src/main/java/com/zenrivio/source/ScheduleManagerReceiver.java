package com.zenrivio.source;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Any event you wanted to be notified should be added in to AndroidManifest.xml
 * to receive by this receiver. This receiver will handle all 'n' number of broadcasts
 * that includes alarms also.
 */
public class ScheduleManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
       ScheduleAndStateManager.getInstance(context).onReceive(intent);
    }
}
