/*
 * Reacts to system broadcasts such as boot completion and connectivity changes, but only while the
 * user is authenticated. onReceive hands each intent to handleIntent, which checks that the action
 * maps through Xd1AndroidIntents and then does all the work on a ThreadPools thread. Boot events
 * set a boot_received flag and schedule a delayed task that starts the app's services. A
 * connectivity change clears pending work and notifies in-process listeners through
 * LocalBroadcastManager, and connecting also clears the boot flag.
 */
package com.zenrivio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.concurrent.ThreadPools;
import com.zenrivio.core.services.DeviceSyncService;
import com.zenrivio.core.services.FoldersMonitorService;
import com.zenrivio.core.services.ServiceMgr;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.Xd1AndroidIntents;

import java.util.Timer;
import java.util.TimerTask;

public class Xd1SystemIntentReceiver extends BroadcastReceiver {

    private static final String TAG = Xd1SystemIntentReceiver.class.getSimpleName();
    /**
     * Set when a boot event schedules the task, and timer is cleared by the task itself after it
     * runs; both fields live on this receiver instance.
     */
    private Timer timer = null;
    private BootTimerTask bootTask = null;


    /**
     * Runs on the Timer's background thread 3000 ms after a boot event. It starts ServiceMgr and
     * FoldersMonitorService every time, and DeviceSyncService only when shouldShowFeedback is
     * false.
     */
    private class BootTimerTask extends TimerTask {
        Context context;

        public BootTimerTask(Context ctx) {
            context = ctx;
        }


        @Override
        public void run() {
            LogRouter.info(TAG, "Inside timer task: run");

            context.startService(new Intent(context, ServiceMgr.class));
            context.startService(new Intent(context, FoldersMonitorService.class));

            LogRouter.debug("DuplicateSync","Xd1SystemIntentReceiver::onBootTimerTask run()");

            if (!SyncStateManager.getInstance(context).shouldShowFeedback()) {
                context.startService(new Intent(context, DeviceSyncService.class)
                        .putExtra("Auth", "Xd1-secret-intent"));
            }

            // Drops the reference to the Timer once its single task has run.
            timer = null;
        }
    }


    private void handleIntent(Context context, final Intent intent) {

        if (context != null) {

            // The application context is captured for the pool task and the timer, since both can
            // run after this onReceive call returns.
            final Context appContext = context.getApplicationContext();

            if (intent != null && intent.getAction() != null && Xd1AndroidIntents.fromIntentString(intent.getAction()) != null) {

                // Events for an unauthenticated user are dropped before any work is queued, so
                // nothing is handled or recorded.
                if (!SyncStateManager.getInstance(appContext).isAuthenticated()) {
                    LogRouter.warn(TAG, "User is not authenticated don't act..ignore..");
                    return;
                }

                // The work leaves the broadcast thread; onReceive returns before any of these
                // cases run.
                ThreadPools.execute(new Runnable() {
                    @Override
                    public void run() {

                        switch (Xd1AndroidIntents.fromIntentString(intent.getAction())) {

                            case HTC_QUICK_BOOT_COMPLETE:
                            case SYS_QUICK_BOOT_COMPLETE:
                            case SYS_BOOT_COMPLETED:

                                LogRouter.info(TAG, "Boot complete");

                                SyncStateManager.getInstance(appContext).setBooleanPref("boot_received",true);

                                bootTask = new BootTimerTask(appContext);
                                timer = new Timer();
                                // Schedules a single run. The timer field is replaced on each boot
                                // event, so a second boot event before the first task runs
                                // schedules a second task.
                                timer.schedule(bootTask, 3000);

                                break;

                            case CONNECTIVITY_CHANGE:
                                LogRouter.info(TAG, "Any changes in connectivity ");
                                ConnectivityManager cm =
                                        (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

                                // A null active network counts as disconnected.
                                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                                boolean isConnected = activeNetwork != null &&
                                        activeNetwork.isConnected();

                                // On connect, resetNativeUdt and the clearing of pending file and
                                // folder tasks run before either local broadcast is sent.
                                if (isConnected) {
                                    LogRouter.debug(TAG, "network is connected..");
                                    SyncStateManager.getInstance(appContext).resetNativeUdt();
                                    SyncStateManager.getInstance(appContext).clearPendingFileTasks();
                                    SyncStateManager.getInstance(appContext).clearPendingFolderTasks();

                                    // The connectivity broadcast carries false here and true in
                                    // the disconnected branch.
                                    Intent intent = new Intent("c0nnect!v!tyst@t");
                                    intent.putExtra("c0nnectst@t", false);
                                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);

                                    LogRouter.debug(TAG, "Sending message to service mgr for syncing ");

                                    Intent syncState = new Intent("Sync_RESULT");
                                    // Sent after the connectivity broadcast on every connect.
                                    syncState.putExtra("LocalSyncOperationType", 4);
                                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(syncState);

                                    // The flag defaults to true when unset, so an unset flag is
                                    // also written as false; after any connect it ends up false.
                                    boolean bBootReceived = SyncStateManager.getInstance(appContext).getBooleanPref("boot_received", true);
                                    if(bBootReceived){
                                        SyncStateManager.getInstance(appContext).setBooleanPref("boot_received", false);
                                    }

                                } else {
                                    LogRouter.debug(TAG, "network is Disconnected");

                                    Intent intent = new Intent("c0nnect!v!tyst@t");
                                    intent.putExtra("c0nnectst@t", true);
                                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                                }
                                break;

                            case SYS_WIFI_NETWORK_CHANGE:
                                LogRouter.info(TAG, "Any change in wifi network");

                                NetworkInfo info = (NetworkInfo) intent.getParcelableExtra("networkInfo");
                                if (info != null) {
                                    if (info.isConnected()) {
                                    }
                                }
                                break;

                            // These cases only log and change no state.
                            case MEDIA_MOUNTED:
                                LogRouter.info(TAG, "Media mounted");
                                break;

                            case ACTION_TIME_CHANGED:
                                LogRouter.info(TAG, "Time changed");
                                break;

                            case ACTION_TIMEZONE_CHANGED:
                                LogRouter.info(TAG, "TimeZone changed");
                                break;

                            case ACTION_AIRPLANE_MODE_CHANGED:
                                LogRouter.info(TAG, "Airplane mode changed");
                                break;

                            case ACTION_BATTERY_CHANGED:
                                LogRouter.info(TAG, "battery status changed");
                                break;

                            default:
                                break;
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        handleIntent(context, intent);
    }
}
