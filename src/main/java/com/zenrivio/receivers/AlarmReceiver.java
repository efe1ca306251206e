/*
 * Handles alarm broadcasts keyed by an integer type extra. Type 1 swaps the active logger back to
 * a FileLogger and turns logging off in settings; any other type, including a missing extra, does
 * nothing.
 */
package com.zenrivio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.csplogging.CspEventLogger;
import com.zenrivio.logging.FileLogger;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.logging.Logger;
import com.zenrivio.storage.SyncStateManager;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int type = intent.getIntExtra("type", 0);
        LogRouter.debug("AlarmReceiver", "onReceive type=" + type);
        switch (type) {
            // Stop the csp logging when timer expires
            case 1:
                // Only a CspEventLogger is stopped; any other logger is replaced without being
                // stopped.
                Logger oldLogger = LogRouter.getLogger();
                if (oldLogger instanceof CspEventLogger) {
                    CspEventLogger cspLogger = (CspEventLogger) oldLogger;
                    cspLogger.stop();
                }
                LogRouter.setLogger(new FileLogger(context));
                SyncStateManager.getInstance(context).setLogEnabled(false);
                break;
            default:
                break;
        }

    }
}
