/*
 * Drives the gallery screen: it fetches files on a pool thread, builds and toggles a date, month
 * or year grouping panel, deletes the adapter's selected files and, when due, requests duplicate
 * information. Deletion runs on its own thread and takes one of three paths per file: a local
 * delete that also clears stored details and notifies the media scanner, a delete through the
 * file's cloud source, or a request grouped by remote device. Deleted entries are grouped by
 * ThumbnailGrouper and handed to the adapter on the UI thread, and remote requests end in
 * threadCompleteListener. A local broadcast receiver, active between onResume and onPause, applies
 * sync data, folder filters, loading state and notifications.
 */
package com.zenrivio.xd1ui.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.FrameLayout;

import com.zenrivio.core.CoreConfig;
import com.zenrivio.core.DeleteItem;
import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.core.services.sync.ServiceRequest;
import com.zenrivio.core.services.sync.SyncCallback;
import com.zenrivio.concurrent.ThreadPools;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.DuplicateSyncManager;
import com.zenrivio.source.FileEntity;
import com.zenrivio.source.ISource;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.storage.DataHolder;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailGrouper;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.storage.ThumbnailviewEntity;
import com.zenrivio.utils.CommonUtils;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.xd1ui.HorizontalPopup;
import com.zenrivio.xd1ui.ResourceIds;
import com.zenrivio.xd1ui.activities.GalleryViewExt;
import com.zenrivio.xd1ui.data.GroupingCriteria;
import com.zenrivio.xd1ui.data.SortOption;
import com.zenrivio.xd1ui.data.SortPanel;
import com.zenrivio.xd1ui.view.SortBySelectionView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.util.EncodingUtils;

/**
 * Presenter implementation for
 * gallery view use cases
 *
 */
public class GalleryViewPresenter extends BasePresenter implements GalleryPresenter {

    /**
     * Activity used for context, strings and the adapter, and as the target of every UI update.
     */
    private GalleryViewExt view;
    private SyncStateManager storage;
    private BroadcastReceiver receiver;
    /**
     * Queued by fetchFiles so that the gallery fetch runs on a ThreadPools thread.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            storage.fetchGalleryViewFiles();
        }
    };

    /**
     * Completion callback for every delete request built in sendDeleteRequest. It starts the
     * server sync service, limited to this package. Then, on the UI thread, it refreshes the
     * adapter, leaves multi-select mode and hides loading, once per reported completion.
     */
    private SyncCallback threadCompleteListener = new SyncCallback() {
        @Override
        public void onThreadComplete(final Object result) {
            LogRouter.verbose("GalleryViewPresenter", "onThreadComplete " + result);


            final Intent syncIntent = new Intent("com.zenrivio.xd1.serverfilesync");
            syncIntent.setPackage(view.getPackageName());
            view.startService(syncIntent);

            view.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.getAdapter().notifyDataSetChanged();
                    view.setMultiSelectMode(false);
                    view.hideLoading();
                }
            });
        }
    };

    /**
     * Null until showSortOptions runs; setSortVisible ignores calls while it is null.
     */
    private FrameLayout sortContainer;
    /**
     * Tablet popup that holds sortContainer, created on first show and reused afterwards.
     */
    private HorizontalPopup sortWindow = null;
    /**
     * Set from the isTablet resource in showSortOptions.
     */
    private boolean tablet = false;
    private boolean sortVisible = false;

    public GalleryViewPresenter(GalleryViewExt view) {
        this.view = view;
        // One receiver instance for the presenter's whole life, so onPause unregisters what
        // onResume registered.
        receiver = new GalleryReceiver();
        storage = SyncStateManager.getInstance(view.getApplicationContext());
    }

    /**
     * Posts the path/tid list for one device. A null or empty list returns without a callback, but
     * deleteFiles never stores an empty list.
     */
    private void sendDeleteRequest(String serverId, List<DeleteItem> items) {
        if (items == null || items.size() == 0) {
            return;
        }
        // JSON body for this server id, sent as UTF-8 bytes to the basic info POST URL.
        String postData = RequestJsonBuilder.buildDeleteItemsRequest(view, serverId, items);
        ServiceRequest request = new ServiceRequest(view, NetworkUrlMgr.BASIC_INFO_POST_URL.getUrl(),
                EncodingUtils.getBytes(postData, "UTF-8"), false, threadCompleteListener, 0, true, false);
        // Invoked directly, so the request starts on the deleting worker thread.
        request.run();
    }

    /**
     * Builds the sort panel with the groupings of the gallery, date first. This must run before
     * setSortVisible, which does nothing while sortContainer is null.
     */
    @Override
    public void showSortOptions(SortBySelectionView.SelectionListener selectionListener) {

        sortContainer = (FrameLayout) view.findViewById(ResourceIds.IdRes.sortByHolder);
        Resources resources = view.getResources();

        // Tablets get a new container sized to the dropdown width for the popup. Phones use the
        // layout's holder, hidden until setSortVisible shows it.
        tablet = resources.getBoolean(ResourceIds.BoolRes.isTablet);
        if (tablet) {
            sortContainer = new FrameLayout(view);
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(
                            resources.getDimensionPixelOffset(ResourceIds.DimenRes.sort_dropdown_window_width),
                            FrameLayout.LayoutParams.WRAP_CONTENT);
            sortContainer.setLayoutParams(params);
        } else {
            sortContainer.setVisibility(View.GONE);
        }

        // The three groupings carry empty sub-option lists, so unlike the document screen there is
        // no direction choice. Date is the one marked selected.
        ArrayList<SortOption> options = new ArrayList<>();
        options.add(new SortOption(GroupingCriteria.DATE, view.getString(ResourceIds.StringRes.view_by_date),
                true, new ArrayList<SortOption>(), view.getString(ResourceIds.StringRes.sort_type_date)));
        options.add(new SortOption(GroupingCriteria.MONTH, view.getString(ResourceIds.StringRes.view_by_month),
                false, new ArrayList<SortOption>(), view.getString(ResourceIds.StringRes.sort_type_month)));
        options.add(new SortOption(GroupingCriteria.YEAR, view.getString(ResourceIds.StringRes.view_by_year),
                false, new ArrayList<SortOption>(), view.getString(ResourceIds.StringRes.sort_type_year)));

        new SortPanel(view, sortContainer, selectionListener, options, 0);
    }

    @Override
    public void setSortVisible(boolean value, View element) {
        // Calls made before showSortOptions are ignored and leave sortVisible unchanged.
        if (sortContainer != null) {
            this.sortVisible = value;

            if (value) {
                if (tablet) {
                    if (sortWindow == null) {
                        sortWindow = new HorizontalPopup(view);
                        sortWindow.addView(sortContainer);
                    }
                    sortWindow.showAnchored(element);
                } else {
                    sortContainer.setVisibility(View.VISIBLE);
                }
            } else {
                // Hiding dismisses the popup only if one exists; on phones the container goes
                // GONE.
                if (tablet) {
                    if (sortWindow != null) {
                        sortWindow.dismiss();
                    }
                } else {
                    sortContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onResume() {
        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(view);
        // Both actions reach the same receiver, which branches only on the action_type extra.
        IntentFilter filter = new IntentFilter("update_gallery_view");
        filter.addAction("com.zenrivio.xd1ui.appforeground");
        instance.registerReceiver(receiver, filter);
    }

    @Override
    public void onPause() {
        // Unregisters the instance that was registered in onResume.
        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(view);
        instance.unregisterReceiver(receiver);
    }

    class GalleryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing action_type yields -1, which matches no case and does nothing.
            int actionType = intent.getIntExtra("action_type", -1);
            LogRouter.debug("GalleryViewPresenter", "onReceive action=" + actionType);
            switch (actionType) {
                case 3:
                    // The list is taken from DataHolder by the "data_key" string and merged
                    // through updateSyncData, then the current filter is reapplied.
                    String key = intent.getStringExtra("data_key");
                    List<ThumbnailviewEntity> files = (List<ThumbnailviewEntity>) DataHolder.take(key);
                    view.getAdapter().updateSyncData(files);
                    view.applyCurrentFilter();
                    break;

                case 7:
                    // Narrows the adapter to the folder path from the "folder" extra and reapplies
                    // the current filter.
                    String folder = intent.getStringExtra("folder");
                    view.getAdapter().filterByPath(folder);
                    view.applyCurrentFilter();
                    break;
                case 5:
                    String serverFileKey = intent.getStringExtra("data_key");
                    List<ThumbnailviewEntity> serverFiles = (List<ThumbnailviewEntity>) DataHolder.take(serverFileKey);
                    view.getAdapter().addData(serverFiles);
                    view.applyCurrentFilter();
                    // A non-empty list always hides loading. An empty or null list hides it only
                    // when the cached device's source status is 2, no sources are configured and
                    // the full fetch is not complete; in every other empty case, loading stays
                    // visible.
                    if (serverFiles == null || serverFiles.size() <= 0) {
                        int status = storage.getSourceStatus(storage.getCachedDeviceId());
                        List <ISource> sources = com.zenrivio.source.factory.SourceFactory.getFactory(view.getApplicationContext()).getSourceList();

                        if (status == 2 && (sources ==null || sources.size() == 0) && !storage.isFullFetchComplete())
                        {
                            view.hideLoading();
                        }
                    } else {
                        view.hideLoading();
                    }
                    break;
                case 6:
                    // The in-app notification is shown only while the device is not charging;
                    // while it is charging, nothing happens.
                    boolean isCharging = com.zenrivio.utils.CommonUtils.isDeviceCharging(view.getApplicationContext());
                    if (!isCharging) {
                        String inAppNotifyMsg = view.getResources().getString(ResourceIds.StringRes.file_sync_delay_system_notification);
                        String title = view.getResources().getString(ResourceIds.StringRes.file_count_notification_title);

                        view.showInAppNotification(inAppNotifyMsg);
                    }
                    break;
                case 4:
                    // Asks the view to start its services.
                    view.startServices();
                    break;
            }
        }
    }

    /**
     * Logs the caller's stack trace and queues refreshRunnable. Every call queues another fetch.
     */
    @Override
    public void fetchFiles() {
        LogRouter.verbose("GalleryViewPresenter", "fetchGalleryViewFiles()");
        LogRouter.verbose("GalleryViewPresenter", Arrays.asList(Thread.currentThread().getStackTrace()).toString());
        ThreadPools.execute(refreshRunnable);
    }

    @Override
    public void deleteFiles() {
        // Loading is shown before the worker starts. It is hidden either below, when there are no
        // remote files, or by threadCompleteListener.
        view.showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The selection is read when the worker starts, not when deleteFiles is called.
                List<ThumbnailList> files = view.getAdapter().getSelectedItems();
                // Collects each file deleted locally or from the cloud, marked with operation
                // "delete", and later turns them into the grouped entities the adapter takes.
                ThumbnailGrouper grouper = new ThumbnailGrouper();

                String deviceId = storage.getCachedDeviceId();
                Map<String, List<DeleteItem>> remoteDevices = new HashMap<>();

                for (ThumbnailList file : files) {
                    LogRouter.verbose("GalleryViewPresenter", "deleteFiles() file = " + file);
                    // A case-insensitive device id match selects the local branch; the remote
                    // grouping below uses the exact deviceid string as its key.
                    if (deviceId.equalsIgnoreCase(file.getDeviceid())) {
                        LogRouter.verbose("GalleryViewPresenter", "deleteFiles() Delete Local File : " + file.mDownloadPath);
                        File f = new File(file.filePath, file.fileName);
                        boolean success = f.delete();

                        LogRouter.verbose("GalleryViewPresenter", "deleteFiles() file=" + f.getAbsolutePath() + " success=" + success);
                        // Only after a successful delete are the file's stored details removed,
                        // keyed by tid, device and cached profile id, and a media scanner
                        // broadcast sent with the file's Uri so the system rescans that path. A
                        // failed delete is only logged, and the file stays listed.
                        if (success) {
                            file.operation = "delete";
                            grouper.addItem(file);

                            storage.deleteFileDetails(file.tid, file.deviceid, storage.getCachedProfileId());
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            intent.setData(Uri.fromFile(f));
                            view.sendBroadcast(intent);
                        }
                    } else if (file.isCloudFile == 1) {
                        ISource source = com.zenrivio.source.factory.SourceFactory.getFactory(view)
                                .getSource(file.mSourceId);
                        LogRouter.verbose("GalleryViewPresenter", "deleteFiles() Cloud File:" + file.cacheFileName + " filePath" + file.filePath + "sourcename=" + source.getSourceName() +
                                " ident=" + source.getSourceIdentifier());
                        FileEntity entity = new FileEntity();
                        entity.setId(file._id);
                        entity.setRemoteId(file.remoteId);
                        entity.setPath(file.filePath);
                        int ret = source.delete(entity);
                        // Only a return value of 204 counts as success; cloud deletions do not
                        // call deleteFileDetails.
                        if (ret == 204) {
                            file.operation = "delete";
                            grouper.addItem(file);
                        }
                    } else {
                        // Path and numeric tid go into one item per file. A non-integer tid makes
                        // parseInt throw, which ends the worker before any UI update or request.
                        DeleteItem item = new DeleteItem(file.filePath + "/" + file.fileName, Integer.parseInt(file.tid));
                        List<DeleteItem> items = remoteDevices.get(file.deviceid);
                        if (items == null) {
                            items = new ArrayList<>();
                            remoteDevices.put(file.deviceid, items);
                        }
                        items.add(item);

                        LogRouter.verbose("GalleryViewPresenter", "deleteFiles() Remote devices file:" + file.filePath + " mPath=" + file.mPath);
                    }
                }


                // Local and cloud results reach the adapter in both branches. With remote
                // devices, threadCompleteListener finishes the UI.
                final boolean noRemoteFiles = remoteDevices.size() == 0;
                // The adapter update and the filter run on the UI thread. Multi-select ends here
                // only when there are no remote files.
                view.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.getAdapter().updateSyncData(grouper.getGroupedEntities());
                        view.applyCurrentFilter();
                        if (noRemoteFiles) {
                            view.hideLoading();
                            view.setMultiSelectMode(false);
                        }
                    }
                });
                // One request per remote device, sent one after another on this worker thread.
                Set<String> keys = remoteDevices.keySet();
                for (String key : keys) {
                    sendDeleteRequest(key, remoteDevices.get(key));
                }

            }

        }).start();

    }

    /**
     * Returns the last visibility accepted by setSortVisible, which is false initially.
     */
    @Override
    public boolean isSortVisible() {
        return sortVisible;
    }

    @Override
    public void syncFiles() {
        // Duplicate info is requested only when storage reports that a run is due. Each due call
        // creates a new DuplicateSyncManager and passes the configured retry count.
        boolean runDue = storage.isDupInfoRunDue();
        if (runDue) {

            DuplicateSyncManager manager = new DuplicateSyncManager(storage, view.getApplicationContext());
            manager.requestDuplicateInfo(CoreConfig.getInstance(view).getRetryCount());
        }
    }
}
