/*
 * Keeps recursive folder watchers running on a background HandlerThread. onStartCommand starts
 * that thread on first use and turns each intent into a message. The default "create" message
 * rebuilds watchers for every path returned by SyncStateManager.getAllFileIds, and "remove" drops
 * one folder from the watch list and stops the watchers on it. The watcher lists are static.
 * startWatchers and removeFolder change them only on the handler thread, while onDestroy stops and
 * clears them on the thread that destroys the service.
 */
package com.zenrivio.core.services;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.zenrivio.core.Xd1RecursiveFolderWatcher;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.ExceptionLogger;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Service that watches the synced folders for file system changes.
 **/
public class FoldersMonitorService extends Service {

    /**
     * Runs on the HandlerThread's looper, so a watcher rebuild or removal never runs on the thread
     * that calls onStartCommand.
     */
    private final class MonitorHandler extends Handler {

        public MonitorHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case FM_CREATE_WATCHERS:
                    startWatchers();
                    break;
                case FM_REMOVE_WATCHER:
                    // obj carries the folder path string that onStartCommand put into the message.
                    String folder = msg.obj.toString();
                    removeFolder(folder);
                    break;
                default:
                    break;
            }
        }
    }

    private MonitorHandler handler;
    private Looper looper;
    /**
     * Static fields, so every instance of the service shares them. legacyWatchers holds only
     * watchers made for Motorola, Sony and LGE devices.
     */
    private static ArrayList<Xd1RecursiveFolderWatcher> watchers = null;
    private static ArrayList<Xd1RecursiveFolderWatcher> legacyWatchers = null;
    private static final String TAG = FoldersMonitorService.class.getSimpleName();
    private static final int FM_CREATE_WATCHERS = 0;
    private static final int FM_REMOVE_WATCHER = 1;
    private static final String FMONITOR_CMD_TYPE = "fmonitor_cmd_type";
    private static final String FMONITOR_FOLDER_PATH = "folder_path";

    /**
     * A LinkedHashSet drops repeated paths but keeps first-seen order, so [a, b, a] becomes {a, b}
     * and each folder gets a single watcher.
     */
    private Set<String> toLinkedSet(final List<String> paths) {

        final Set<String> set = new LinkedHashSet<String>();

        set.addAll(paths);

        return set;
    }

    /**
     * Motorola, Sony and LGE devices (case-insensitive match) keep their watchers in
     * legacyWatchers; all others in watchers. Each call replaces only the list for that kind.
     */
    private void startWatchers() {

        LogRouter.debug(TAG, "handleMessage() " + Build.MANUFACTURER);

        boolean isMotorola = android.os.Build.MANUFACTURER.equalsIgnoreCase("Motorola");
        boolean isSony = android.os.Build.MANUFACTURER.equalsIgnoreCase("Sony");
        boolean isLge = android.os.Build.MANUFACTURER.equalsIgnoreCase("LGE");

        // Any exception is logged and swallowed. Watchers started before the failure stay in the
        // new list, because the list is assigned before the loop.
        try {

            SyncStateManager syncStateManager = SyncStateManager.getInstance(getApplicationContext());

            Set<String> paths = toLinkedSet(syncStateManager.getAllFileIds());

            if (isMotorola || isSony || isLge) {
                // Old watchers are stopped before the list is replaced, so a rebuild does not
                // leave two watchers on one folder.
                if (null != legacyWatchers) {
                    for (Xd1RecursiveFolderWatcher o : legacyWatchers) {
                        o.stopWatching();
                    }
                }
                legacyWatchers = new ArrayList<Xd1RecursiveFolderWatcher>();
                for (String p : paths) {
                    LogRouter.debug(TAG, "Watching Folder [" + p + "]");
                    Xd1RecursiveFolderWatcher qw = new Xd1RecursiveFolderWatcher(p, getApplicationContext());
                    qw.startWatching();
                    legacyWatchers.add(qw);
                    LogRouter.debug(TAG, "fObserversEx = " + legacyWatchers);
                }
            } else {
                if (null != watchers) {
                    for (Xd1RecursiveFolderWatcher o : watchers) {
                        o.stopWatching();
                    }
                }
                watchers = new ArrayList<Xd1RecursiveFolderWatcher>();
                for (String p : paths) {
                    LogRouter.debug(TAG, "Watching Folder [" + p + "]");
                    Xd1RecursiveFolderWatcher xd1w = new Xd1RecursiveFolderWatcher(p, getApplicationContext());
                    xd1w.startWatching();
                    watchers.add(xd1w);
                    LogRouter.debug(TAG, "fObservers = " + watchers);
                }
            }
        } catch (Exception e) {
            ExceptionLogger.logException(TAG, e);
        }
    }

    private void removeFolder(String path) {

        // The folder is removed from the stored watch list first, so the next rebuild will not
        // watch it again.
        SyncStateManager.getInstance(getApplicationContext()).deleteFolderToWatch(path);

        if (null != watchers) {
            for (Xd1RecursiveFolderWatcher o : watchers) {
                // The match ignores case, and every matching watcher is stopped. Stopped watchers
                // stay in the list until the next rebuild or onDestroy.
                if (o.watchPath.equalsIgnoreCase(path)) {
                    o.stopWatching();
                }
            }
        }

        if (null != legacyWatchers) {
            for (Xd1RecursiveFolderWatcher o : legacyWatchers) {
                if (o.watchPath.equalsIgnoreCase(path)) {
                    o.stopWatching();
                }
            }
        }

    }

    /**
     * getLooper is read only after start, which lets the new thread prepare its looper. The
     * handler is created once and reused by later onStartCommand calls.
     */
    private void startHandlerThread() {
        HandlerThread ht = new HandlerThread("xd1MonService", Process.THREAD_PRIORITY_BACKGROUND);
        ht.start();
        looper = ht.getLooper();
        handler = new MonitorHandler(looper);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {

        // Pending messages are discarded before the looper quits, so a queued rebuild cannot start
        // new watchers during teardown.
        if (null != looper) {
            handler.removeCallbacksAndMessages(null);
            looper.quit();
        }

        if (null != watchers) {
            for (Xd1RecursiveFolderWatcher o : watchers) {
                o.stopWatching();
            }
        }

        if (null != legacyWatchers) {
            for (Xd1RecursiveFolderWatcher o : legacyWatchers) {
                o.stopWatching();
            }
        }

        watchers = null;
        legacyWatchers = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        LogRouter.debug(TAG, "FolderMonitorService started");
        if (handler == null) {
            startHandlerThread();
        }

        int fmType = FM_CREATE_WATCHERS;
        // A null intent, as Android can deliver when it restarts a sticky service, falls back to
        // rebuilding all watchers.
        if (intent != null) {
            fmType = intent.getIntExtra(FMONITOR_CMD_TYPE, FM_CREATE_WATCHERS);
        }

        switch (fmType) {
            case FM_CREATE_WATCHERS:
                handler.sendEmptyMessage(FM_CREATE_WATCHERS);
                break;
            case FM_REMOVE_WATCHER:
                String folder = intent.getStringExtra(FMONITOR_FOLDER_PATH);
                Message message = Message.obtain();
                message.what = FM_REMOVE_WATCHER;
                message.obj = folder;
                handler.sendMessage(message);
                break;
            default:
                break;
        }
        // START_STICKY asks Android to restart the service after it is killed, which brings the
        // watchers back through the null-intent path.
        return Service.START_STICKY;
    }

}
