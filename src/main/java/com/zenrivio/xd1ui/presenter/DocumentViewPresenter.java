/*
 * Drives a document list screen: it loads the file list on a pool thread, builds and toggles a
 * sort panel, and deletes the selected files. Deletion runs on its own thread and takes one of
 * three paths per file: a local file delete, a delete through the file's cloud source, or a
 * request grouped by remote device. Local and cloud results go to the list adapter on the UI
 * thread, while remote requests end in threadCompleteListener, which starts the server sync
 * service and hides progress. A local broadcast receiver, registered in onResume and removed in
 * onPause, passes document lists handed over through DataHolder to the view.
 */
package com.zenrivio.xd1ui.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.FrameLayout;

import com.zenrivio.core.DeleteItem;
import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.core.services.sync.ServiceRequest;
import com.zenrivio.core.services.sync.SyncCallback;
import com.zenrivio.concurrent.ThreadPools;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.source.FileEntity;
import com.zenrivio.source.ISource;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.storage.DataHolder;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.storage.ThumbnailviewEntity;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.xd1ui.HorizontalPopup;
import com.zenrivio.xd1ui.ResourceIds;
import com.zenrivio.xd1ui.activities.DocumentGalleryView;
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
 * document view use cases
 *
 */

public class DocumentViewPresenter extends BasePresenter implements DocumentPresenter {
    /**
     * Activity used as context, as the source of strings and views, and as the target of every UI
     * update.
     */
    private DocumentGalleryView view;
    /**
     * Shared store obtained once, from the application context, in the constructor.
     */
    private SyncStateManager storage;
    /**
     * Created once in the constructor so that onPause unregisters the exact instance that onResume
     * registered.
     */
    private BroadcastReceiver receiver;
    /**
     * Queued by fetchFiles on ThreadPools, so the document fetch does not run on the calling
     * thread.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            storage.fetchDocumentViewFiles();
        }
    };



    /**
     * Completion callback passed to every ServiceRequest built in sendDeleteRequest. It may be
     * called off the UI thread, so hiding progress is posted through runOnUiThread.
     */
    private SyncCallback threadCompleteListener = new SyncCallback() {
        @Override
        public void onThreadComplete(final Object result) {
            LogRouter.verbose("DocumentViewPresenter", "onThreadComplete " + result);


            // setPackage limits resolution of the implicit action to a service in this app's own
            // package.
            final Intent syncIntent = new Intent("com.zenrivio.xd1.serverfilesync");
            syncIntent.setPackage(view.getPackageName());
            view.startService(syncIntent);

            // This runs once per callback, so with several remote devices progress is hidden at
            // the first reported completion.
            view.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.hideProgress();
                }
            });
        }
    };

    /**
     * Holder of the sort panel. It is null until showSortOptions runs, and setSortVisible does
     * nothing while it is null.
     */
    private FrameLayout sortContainer;
    /**
     * Popup that hosts sortContainer on tablets. It is created by the first setSortVisible(true)
     * and reused afterwards.
     */
    private HorizontalPopup sortWindow = null;
    /**
     * Read from the isTablet resource in showSortOptions; setSortVisible uses it to choose between
     * the popup and the inline panel.
     */
    private boolean tablet = false;
    /**
     * Last value accepted by setSortVisible; it stays false if that call found no container.
     */
    private boolean sortVisible = false;

    public DocumentViewPresenter(DocumentGalleryView view) {
        this.view = view;
        receiver = new DocumentReceiver();
        storage = SyncStateManager.getInstance(view.getApplicationContext());
    }

    /**
     * Resolves a string resource id to text through the view's context.
     */
    private String getLabel(int id) {
        return view.getString(id);
    }


    /**
     * Builds the two direction choices for one criterion. The first entry pairs SORT_BY_ASCENDING
     * with ascId's label and the second pairs SORT_BY_DESCENDING with descId's label, and only the
     * entry equal to criteria is marked selected. For size, passing SORT_BY_DESCENDING with
     * large_to_small and small_to_large gives an unselected ascending entry labelled
     * large_to_small and a selected descending entry labelled small_to_large.
     */
    private ArrayList<SortOption> buildSortOptions(GroupingCriteria criteria, int ascId, int descId) {
        ArrayList<SortOption> options = new ArrayList<>();
        options.add(new SortOption(GroupingCriteria.SORT_BY_ASCENDING, getLabel(ascId), GroupingCriteria.SORT_BY_ASCENDING
                == criteria));
        options.add(new SortOption(GroupingCriteria.SORT_BY_DESCENDING, getLabel(descId), GroupingCriteria.SORT_BY_DESCENDING
                == criteria));
        return options;
    }

    /**
     * Must run before setSortVisible, which ignores calls while sortContainer is null. Each call
     * looks up or creates the container again and builds a new panel.
     */
    public void showSortOptions(SortBySelectionView.SelectionListener selectionListener) {

        sortContainer = (FrameLayout) view.findViewById(ResourceIds.IdRes.sortByHolder);
        Resources resources = view.getResources();

        // Tablets get a newly created container sized to the dropdown width, which is later placed
        // in a popup. Phones use the holder from the layout, hidden until it is shown.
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

        // Entries are added in panel order, with date as the initially selected criterion. Date
        // (the list's own order, newest first) and name default to ascending, size and type to
        // descending.
        ArrayList<SortOption> options = new ArrayList<>();
        options.add(new SortOption(GroupingCriteria.DATE, getLabel(ResourceIds.StringRes.sort_by_date),
                true, buildSortOptions(GroupingCriteria.SORT_BY_ASCENDING, ResourceIds.StringRes.neweset, ResourceIds.StringRes.oldest),
                getLabel(ResourceIds.StringRes.sort_type_date)));
        options.add(new SortOption(GroupingCriteria.SIZE, getLabel(ResourceIds.StringRes.sort_by_size),
                false, buildSortOptions(GroupingCriteria.SORT_BY_DESCENDING, ResourceIds.StringRes.large_to_small, ResourceIds.StringRes.small_to_large),
                getLabel(ResourceIds.StringRes.sort_type_size)));
        options.add(new SortOption(GroupingCriteria.TYPE, getLabel(ResourceIds.StringRes.sort_by_type),
                false, buildSortOptions(GroupingCriteria.SORT_BY_DESCENDING, ResourceIds.StringRes.ascending, ResourceIds.StringRes.descending),
                getLabel(ResourceIds.StringRes.sort_type_type)));
        options.add(new SortOption(GroupingCriteria.NAME, getLabel(ResourceIds.StringRes.sort_by_name),
                false, buildSortOptions(GroupingCriteria.SORT_BY_ASCENDING, ResourceIds.StringRes.ascending, ResourceIds.StringRes.descending),
                getLabel(ResourceIds.StringRes.sort_type_name)));


        SortPanel sortByOptions = new SortPanel(view, sortContainer, selectionListener, options, 0);
    }

    /**
     * Method which will initiate the process of
     * deleting the given files.
     * Each file is deleted either locally, from its
     * cloud source, or by sending a delete request
     * to the remote device holding it, and then the
     * view is updated to reflect the same
     *
     * @param thumbnails List of thumbnail files to be deleted
     */
    public void deleteFiles(final List<ThumbnailList> thumbnails) {
        // Progress is shown before the worker starts. It is hidden on the UI thread below when no
        // remote file was selected, and otherwise by threadCompleteListener.
        view.showProgress("");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Collects one ThumbnailviewEntity per file removed locally or from its cloud
                // source, each marked with operation "delete" for the adapter.
                List<ThumbnailviewEntity> files = new ArrayList<>();

                // Files whose device id matches this one, ignoring case, take the local branch.
                String deviceId = storage.getCachedDeviceId();
                // Remote files are grouped by device id, so each device gets one request listing
                // all of its files. The keys use the exact deviceid string, unlike the
                // case-insensitive local check.
                Map<String, List<DeleteItem>> remoteDevices = new HashMap<>();

                for (ThumbnailList file : thumbnails) {
                    LogRouter.verbose("DocumentViewPresenter", "deleteFiles() file = " + file);
                    if (deviceId.equalsIgnoreCase(file.getDeviceid())) {
                        LogRouter.verbose("DocumentViewPresenter", "deleteFiles() Delete Local File : " + file.mDownloadPath);
                        File f = new File(file.filePath, file.fileName);
                        // A failed delete is only logged, so that file is left out of the update
                        // and stays in the list.
                        boolean success = f.delete();

                        LogRouter.verbose("DocumentViewPresenter", "deleteFiles() file=" + f.getAbsolutePath() + " success=" + success);
                        if (success) {
                            file.operation = "delete";
                            ThumbnailviewEntity thumbnails = new ThumbnailviewEntity();
                            thumbnails.thumbnailList.add(file);
                            files.add(thumbnails);
                        }
                    } else if (file.isCloudFile == 1) {
                        // Looks up the cloud source by the file's source id and asks it to delete
                        // an entity built from the stored id, remote id and path.
                        ISource source = SourceFactory.getFactory(view)
                                .getSource(file.mSourceId);
                        LogRouter.verbose("DocumentViewPresenter", "deleteFiles() Cloud File:" + file.cacheFileName + " filePath" + file.filePath + "sourcename=" + source.getSourceName() +
                                " ident=" + source.getSourceIdentifier());
                        FileEntity entity = new FileEntity();
                        entity.setId(file._id);
                        entity.setRemoteId(file.remoteId);
                        entity.setPath(file.filePath);
                        int ret = source.delete(entity);
                        // Only a return value of 204 counts as success; any other value leaves the
                        // file out of the update.
                        if (ret == 204) {
                            file.operation = "delete";
                            ThumbnailviewEntity thumbnails = new ThumbnailviewEntity();
                            thumbnails.thumbnailList.add(file);
                            files.add(thumbnails);
                        }
                    } else {
                        // Each item carries "path/name" and the numeric tid. A tid that is not an
                        // integer makes parseInt throw, which ends the worker before the adapter
                        // update and before any request is sent.
                        DeleteItem item = new DeleteItem(file.filePath + "/" + file.fileName, Integer.parseInt(file.tid));
                        List<DeleteItem> items = remoteDevices.get(file.deviceid);
                        if (items == null) {
                            items = new ArrayList<>();
                            remoteDevices.put(file.deviceid, items);
                        }
                        items.add(item);

                        LogRouter.verbose("DocumentViewPresenter", "deleteFiles() Remote devices file:" + file.filePath + " mPath=" + file.mPath);
                    }
                }

                // Local and cloud results in files reach the adapter in both branches. Once any
                // remote file exists, progress is hidden by threadCompleteListener instead.
                final boolean noRemoteFiles = remoteDevices.size() == 0;
                // Adapter updates are posted to the UI thread, and the current filter is reapplied
                // after the update.
                view.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.getListAdapter().applySyncUpdates(files);
                        view.applyFilter();
                        if (noRemoteFiles) {
                            view.hideProgress();
                        }
                    }
                });
                // Requests go out one device at a time on this worker thread, after the UI update
                // has been posted.
                Set<String> keys = remoteDevices.keySet();
                for (String key : keys) {
                    sendDeleteRequest(key, remoteDevices.get(key));
                }

            }

        }).start();
    }

    /**
     * Posts the path/tid list for one device. A null or empty list returns without a callback, but
     * deleteFiles never stores an empty list.
     */
    private void sendDeleteRequest(String serverId, List<DeleteItem> items) {
        if (items == null || items.size() == 0) {
            return;
        }
        // The body is JSON built for this server id. It is sent as UTF-8 bytes to the basic info
        // POST URL, with threadCompleteListener as the completion callback.
        String postData = RequestJsonBuilder.buildDeleteItemsRequest(view, serverId, items);
        ServiceRequest request = new ServiceRequest(view, NetworkUrlMgr.BASIC_INFO_POST_URL.getUrl(),
                EncodingUtils.getBytes(postData, "UTF-8"), false, threadCompleteListener, 0, true, false);
        // run() is invoked directly, so the request starts on the calling worker thread.
        request.run();
    }

    /**
     * Method to set/reset the visibility of the
     * sorting panel which shows the different sorting
     * options for files
     *
     * @param value whether the sorting panel should be shown
     * @param element anchor view for the popup on tablets
     */
    public void setSortVisible(boolean value, View element) {
        // Calls made before showSortOptions are ignored and leave sortVisible unchanged.
        if (sortContainer != null) {
            sortVisible = value;

            if (value) {
                if (tablet) {
                    // The popup is created on first show and keeps the same container for later
                    // calls.
                    if (sortWindow == null) {
                        sortWindow = new HorizontalPopup(view);
                        sortWindow.addView(sortContainer);
                    }
                    sortWindow.showAnchored(element);
                } else {
                    sortContainer.setVisibility(View.VISIBLE);
                }
            } else {
                // On tablets, hiding dismisses the popup if one was ever created; on phones the
                // inline container is set to GONE.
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

    /**
     * The view registers the receiver in its onCreate, before its first fetch, and unregisters it
     * in onDestroy. onPause must unregister this same instance.
     */
    @Override
    public void onResume() {
        // Registers for the two listed actions. The receiver ignores the action itself and reacts
        // only to its action_type extra.
        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(view);
        IntentFilter filter = new IntentFilter("update_doc_view");
        filter.addAction("com.zenrivio.xd1ui.appforeground");
        instance.registerReceiver(receiver, filter);
    }

    @Override
    public void onPause() {
        // Must unregister the same instance registered in onResume, which the single receiver
        // field provides.
        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(view);
        instance.unregisterReceiver(receiver);
    }

    /**
     * Reacts only to action_type 5. Any other value, including the default -1 when the extra is
     * missing, does nothing.
     */
    class DocumentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int actionType = intent.getIntExtra("action_type", -1);
            LogRouter.debug("DocumentViewPresenter", "onReceive action=" + actionType);
            switch (actionType) {
                case 5:
                    // The list travels through DataHolder under the key given in "data_key" rather
                    // than inside the intent, and is passed as a raw List to updateDocuments.
                    String key = intent.getStringExtra("data_key");
                    List files = (List) DataHolder.take(key);
                    view.updateDocuments(files);
                    break;
            }
        }
    }

    /**
     * Logs the caller's full stack trace, then queues a fetch. Every call queues another run, with
     * no check for one already pending.
     */
    public void fetchFiles() {
        LogRouter.verbose("DocumentViewPresenter", "fetchDocumentViewFiles()");
        LogRouter.verbose("DocumentViewPresenter", Arrays.asList(Thread.currentThread().getStackTrace()).toString());
        ThreadPools.execute(refreshRunnable);
    }

    /**
     * Returns the last accepted visibility, which is false before any accepted call.
     */
    public boolean isSortVisible() {
        return sortVisible;
    }
}
