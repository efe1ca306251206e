/*
 * Records low and recovered battery states in SyncStateManager from broadcast actions, mapping
 * each action through Xd1AndroidIntents. A null context or intent, a missing action, or an action
 * that maps to nothing is ignored.
 */
package com.zenrivio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.logging.LogRouter;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.Xd1AndroidIntents;

public class BatteryLevelReceiver extends BroadcastReceiver {

    private static final String TAG = BatteryLevelReceiver.class.getSimpleName();

    private void handleBatteryEvent(Context context, Intent intent) {

        if (context != null) {

            // The application context, not the receiver's, is what SyncStateManager is given.
            Context appContext = context.getApplicationContext();


            // The null check on the mapped value comes first because switching on a null enum
            // would throw.
            if (intent != null && intent.getAction() != null && Xd1AndroidIntents.fromIntentString(intent.getAction()) != null) {

                LogRouter.debug(TAG, "Battery critical event has been triggered: " + intent.toString());

                // Mapped actions other than the four battery ones fall through the switch with no
                // effect.
                switch (Xd1AndroidIntents.fromIntentString(intent.getAction())) {

                    case ACTION_BATTERY_LOW:
                    case ACTION_BATTERY_DOC_LOW:
                        LogRouter.info(TAG, "Battery Level Low @ 15 %");
                        SyncStateManager.getInstance(appContext).setStatusBatteryLevel(true);
                        break;

                    case ACTION_BATTERY_OKAY:
                    case ACTION_BATTERY_DOC_OKAY:
                        LogRouter.info(TAG, "Battery Level okay @ 20 %");
                        SyncStateManager.getInstance(appContext).setStatusBatteryLevel(false);
                        break;
                }
            }

        }

    }


    @Override
    public void onReceive(Context context, Intent intent) {
        handleBatteryEvent(context, intent);
    }
}
