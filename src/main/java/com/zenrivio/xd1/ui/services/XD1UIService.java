/*
 * Keeps a local-broadcast receiver registered for the "com.zenrivio.xd1ui.receiver" action from
 * onCreate to onDestroy, and routes each broadcast by its "broadCastType" extra, compared
 * case-insensitively, to a handler. The handlers log the user out, queue a pull download, start a
 * full fetch, refresh device details, post a file-count notification with a launcher badge, or
 * turn P2P stream results into user messages that are re-broadcast locally. State is shared
 * through the SyncStateManager singleton and the static ThumbnailDownloader calls, and the service
 * refuses binding, so it can only be started.
 */
package com.zenrivio.xd1.ui.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.concurrent.ThreadPools;
import com.zenrivio.core.notification.NotificationHelper;
import com.zenrivio.core.services.DeviceSyncService;
import com.zenrivio.core.services.FileStreamingService;
import com.zenrivio.core.services.FoldersMonitorService;
import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.P2PStreamError;
import com.zenrivio.utils.StringUtils;
import com.zenrivio.xd1ui.R;
import com.zenrivio.xd1ui.activities.GalleryViewExt;
import com.zenrivio.xd1ui.activities.SignInSignUPScreen;
import com.zenrivio.xd1ui.data.ThumbnailDownloader;
import com.zenrivio.xd1ui.download.PullDownloadTask;
import com.zenrivio.xd1ui.tasks.UpdateDeviceInfoTask;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Listens for local broadcasts addressed to the XD1 UI and handles them.
 */

public class XD1UIService extends Service {

    /**
     * Anonymous receiver. A broadcast whose type is missing or matches none of the branches is
     * dropped without any log or reply.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null type skips every branch, so an intent without this extra has no effect.
            String broadCastType = intent.getStringExtra("broadCastType");
            if (broadCastType != null) {
                if (broadCastType.equalsIgnoreCase("ReLogin")) {
                    logout(context);
                } else if (broadCastType.equalsIgnoreCase("Pull_Done_Multiple_Download")) {
                    // The documents-ready flag is cleared before the task goes to the pool, so it
                    // is already false when the task starts running.
                    SyncStateManager syncStateManager = SyncStateManager
                            .getInstance(getApplicationContext());
                    syncStateManager.setDocumentsReady(false);
                    // The whole incoming intent is passed on, so PullDownloadTask reads its own
                    // extras from it.
                    ThreadPools.execute(new PullDownloadTask(context, intent));
                } else if (broadCastType.equalsIgnoreCase("task.full.fetch")) {
                    startFullFetch();
                } else if (broadCastType.equalsIgnoreCase("task.p2p.stream.complete")) {
                    LogRouter.error("XD1UIService","onP2PFileStreamComplete");
                    handleP2PStreamComplete(context, intent);
                } else if (broadCastType.equalsIgnoreCase("task.file.count.notification")) {
                    showFileCountNotification(intent);
                } else if (broadCastType.equalsIgnoreCase("task.p2p.started")) {
                    handleP2PStarted(context, intent);
                }
                else if(broadCastType.equalsIgnoreCase("task.csp.client.id.change"))
                {
                    refreshDeviceInfo(context);
                }
            }

        }

    };

    @Override
    public void onCreate() {
        super.onCreate();

        // LocalBroadcastManager only delivers broadcasts sent inside this process, and only while
        // this registration exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("com.zenrivio.xd1ui.receiver"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the onCreate registration so the destroyed service stops receiving broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so clients must use startService and stop.
        return null;
    }

    /**
     * Returns the user-facing message for a P2P stream result, or null if there is none.
     */
    public static String getErrorMessage(Context context, int failureReason, String deviceId) {
        String message = null;
        // Maps the integer reason back to its enum constant, so the ids sent by the stream side
        // must match P2PStreamError ids.
        P2PStreamError error = P2PStreamError.fromId(failureReason);
        SyncStateManager syncStateManager = SyncStateManager
                .getInstance(context);
        // The name is looked up for every reason, though only the templated cases below put it
        // into the text.
        String deviceName = syncStateManager.getDeviceNameFor(deviceId);

        // Reasons without a case here, SUCCESS among them, leave message null. For example,
        // CHANNEL_BUSY gives a fixed string, while REMOTE_DEVICE_NOT_REACHABLE fills its template
        // with the device name.
        switch (error) {
            case NO_NETWORK:
                message = context.getResources().getString(R.string.no_internet_connection);
                break;
            case REMOTE_DEVICE_SIGNED_OUT:
                message = StringUtils.formatTemplate(context.getResources().getString(R.string.remote_device_signed_out), new String[]{deviceName});
                break;

            case CONNECTION_TIMED_OUT:
                message = context.getResources().getString(R.string.connection_timeout);
                break;
            case FILE_NOT_FOUND:
                message = StringUtils.formatTemplate(context.getResources().getString(R.string.p2p_fail_file_missing), new String[]{deviceName});
                break;

            case UNABLE_PROCESS_FILE:
                message = StringUtils.formatTemplate(context.getResources().getString(R.string.p2p_fail_unable_to_process_file), new String[]{deviceName});
                break;

            case SERVER_NETWORK_ERROR:
                message = StringUtils.formatTemplate(context.getResources().getString(R.string.p2p_server_network_error), new String[]{deviceName});
                break;
            case CHANNEL_BUSY:
                message = context.getResources().getString(R.string.p2p_channel_busy);
                break;

            case REMOTE_DEVICE_NOT_REACHABLE:
                message = StringUtils.formatTemplate(context.getResources().getString(R.string.p2p_device_not_reachable), new String[]{deviceName});
                break;
            case FILE_SIZE_BIG:
                message = StringUtils.formatTemplate(context.getResources().getString(R.string.p2p_fail_file_size_bigger), new String[]{deviceName});
                break;
            case SERVER_STREAM_TIMEOUT:
                message = context.getResources().getString(R.string.serve_stream_timeout);
                break;
            case INFO_CONNECTING_TO_DEVICE:
                message = StringUtils.formatTemplate(context.getResources().getString(R.string.p2p_connecting_to_device), new String[]{deviceName});
                break;
            case INFO_P2P_CONNECTED:
                // The same device name is passed twice because this template takes two
                // placeholders.
                message = StringUtils.formatTemplate(context.getResources().getString(R.string.p2p_connected_to_device), new String[]{deviceName, deviceName});
                break;
            case INFO_FILE_QUEUED:
                message = StringUtils.formatTemplate(context.getResources().getString(R.string.msg_files_queued), new String[]{deviceName});
                break;
            case INFO_STREAM_START:
                message = StringUtils.formatTemplate(context.getResources().getString(R.string.msg_file_transfer_via_server), new String[]{deviceName});
                break;
            case CANCELLED:
                message = context.getResources().getString(R.string.download_cancel);
                break;
        }
        return message;
    }

    private void startFullFetch() {
        // Calling startService on a service that is already running delivers another start command
        // rather than creating a second instance.
        Intent fetch = new Intent(this,FullFetcherService.class);
        startService(fetch);
    }

    public static void stop(Context context) {
        // Uses the given context, so callers outside this service can stop it.
        context.stopService(new Intent(context, XD1UIService.class));
    }

    /**
     * Stops the four background services first, then clears authentication and both filters, and
     * only then opens sign-in, so no service is left running against the cleared state.
     */
    public static void logout(Context context) {
        context.stopService(new Intent(context, FoldersMonitorService.class));
        context.stopService(new Intent(context, DeviceSyncService.class));
        context.stopService(new Intent(context, FileStreamingService.class));
        context.stopService(new Intent(context, FullFetcherService.class));
        SyncStateManager.getInstance(context).setAuthenticated(false);
        SyncStateManager.getInstance(context).setFilterDeviceNames("");
        SyncStateManager.getInstance(context).setFilterDocs("");
        // The sign-in screen is opened only when ActivityTracker reports the UI as started.
        // Otherwise only the services and stored state are reset.
        if (com.zenrivio.xd1ui.ActivityTracker.isStarted()) {
            Intent reinitialize = new Intent(context, SignInSignUPScreen.class);
            // NEW_TASK is required to start an activity from a non-activity context such as this
            // service. CLEAR_TASK removes the existing back stack, and NO_HISTORY keeps the
            // sign-in screen out of it.
            reinitialize.setFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(reinitialize);
        }
    }

    private void handleP2PStarted(Context context, Intent intent) {
        String deviceid = intent.getStringExtra("deviceID");
        String tid = intent.getStringExtra("tid");
        // The flag for this device and tid is stored before the broadcast, so receivers that read
        // SyncStateManager already see it set.
        SyncStateManager.getInstance(context).setFeatureFlag(deviceid, tid, true);
        Intent updateIntent = new Intent("receiver.p2p.started");
        updateIntent.putExtra("deviceID", deviceid);
        updateIntent.putExtra("tid", tid);
        // Relays the same deviceID and tid under the "receiver.p2p.started" action for UI
        // listeners.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(updateIntent);
    }

    private void showFileCountNotification(Intent intent) {
        String[] titleAndDescription = intent.getStringArrayExtra("titleAndDescription");
        // Without the array nothing happens, so no notification, broadcast or badge. When present,
        // index 0 is the title and index 1 the description, so it needs at least two elements.
        if (titleAndDescription == null) {
            return;
        }
        // A missing count defaults to 0, which is then passed to the badge call.
        int bubbleCount = intent.getIntExtra("bubbleCount", 0);
        if (SyncStateManager.getInstance(getApplicationContext()
        ).isNotificationEnabled()) {
            // The user's notification setting controls only the system notification and its
            // analytics event. Constant 501 is passed as the notification id.
            NotificationHelper.getInstance(getApplicationContext()).show(
                    GalleryViewExt.class, titleAndDescription[0], titleAndDescription[1]
                    , "", R.drawable.ic_launcher, true, 501);
            AnalyticsManager.getInstance(getApplicationContext()).trackEvent("Notification",
                    "Outapp notification", "Put Outapp notification type", 1L);
        }
        // This broadcast is sent whether or not notifications are enabled, so in-app listeners
        // still get the description.
        Intent updateIntent = new Intent("broadCastType.file.count.notification");
        updateIntent.putExtra("description", titleAndDescription[1]);
        LocalBroadcastManager.getInstance(getApplicationContext()).
                sendBroadcast(updateIntent);
        // The badge count is set only when ActivityTracker reports no activity resumed.
        if (!com.zenrivio.xd1ui.ActivityTracker.isResumed()) {
            ShortcutBadger.with(getApplicationContext()).count(bubbleCount);
        }
    }

    private void refreshDeviceInfo(Context context)
    {
        // Builds the device-details JSON with an empty second argument and the tablet flag from
        // resources.
        String clientDeviceJson = RequestJsonBuilder.buildDeviceDetailsRequest(getApplicationContext(),
                "", getResources().getBoolean(R.bool.isTablet));
        // THREAD_POOL_EXECUTOR lets this task run in parallel instead of waiting behind other
        // tasks on AsyncTask's default serial executor.
        new UpdateDeviceInfoTask(getApplicationContext(),clientDeviceJson).
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    private void handleP2PStreamComplete(Context context, Intent intent) {

        String deviceid = intent.getStringExtra("deviceID");
        String remoteFileId = intent.getStringExtra("tid");
        // A missing reason defaults to the SUCCESS id, which has no message, so nothing is
        // re-broadcast.
        int failureReason = intent.getIntExtra("failureReason", P2PStreamError.SUCCESS.getId());
        boolean isInfo = intent.getBooleanExtra("isInfo", false);

        // Info-only updates leave thumbnail state untouched. Otherwise the "device_tid" key, for
        // example "A_7" for device "A" and tid "7", is marked skipped and not displayed, and the
        // file is removed from the queue.
        if(!isInfo) {
            String key = deviceid + "_" + remoteFileId;
            ThumbnailDownloader.markSkipped(key);
            ThumbnailDownloader.setDisplayed(key, false);
            ThumbnailDownloader.removeQueued(deviceid, remoteFileId);
        }

        String message = getErrorMessage(context, failureReason, deviceid);
       if( failureReason == P2PStreamError.CANCELLED.getId())
       {
       }

       // A null message means nothing is sent. Note that this intent uses the key "deviceId", not
       // the "deviceID" key read above.
       if (message != null) {
            Intent updateIntent = new Intent("p2p.stream.failed");
            updateIntent.putExtra("deviceId", deviceid);
            updateIntent.putExtra("tid", remoteFileId);
            updateIntent.putExtra("errorMessage", message);
            updateIntent.putExtra("failureReason", failureReason);
            updateIntent.putExtra("isInfo", isInfo);
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(updateIntent);
        }
    }
}
