/*
 * Starts one background service each time a broadcast arrives, chosen by the stored initial sync
 * state.
 */
package com.zenrivio.xd1ui.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.core.services.DeviceSyncService;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.xd1.ui.services.ReconciliationService;

public class PowerStatusReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        LogRouter.info("PowerStatusReceiver", "device connected to power source");

        SyncStateManager syncStateManager = SyncStateManager.getInstance(context);
        // State 4 starts ReconciliationService. Any other state starts DeviceSyncService with the
        // same Auth extra used when SourceDeviceAdapter starts that service.
        if (syncStateManager.getInitialSyncState() == 4)
        {
            context.startService(new Intent(context, ReconciliationService.class));
        }
        else
        {
        	Intent syncServiceIntent = new Intent(context,
					DeviceSyncService.class);
    		syncServiceIntent.putExtra("Auth", "Xd1-secret-intent");
    		context.startService(syncServiceIntent);
        }
    }
}
