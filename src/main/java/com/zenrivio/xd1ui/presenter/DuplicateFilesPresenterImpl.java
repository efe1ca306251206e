/*
 * Shows a group of duplicate files and deletes the selected ones for a view reached through
 * ThumbnailPresenter. refreshGroup reads the duplicates from storage synchronously. deleteFiles
 * shows progress and hands the files to DeleteFilesService. The service's results come back
 * through a local broadcast received between onStart and onStop, which updates the thumbnails and
 * hides progress.
 */
package com.zenrivio.xd1ui.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.logging.LogRouter;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.xd1.ui.services.DeleteFilesService;
import com.zenrivio.xd1ui.presenter.view.ThumbnailPresenter;

import java.util.ArrayList;
import java.util.List;

public class DuplicateFilesPresenterImpl extends BasePresenter implements DuplicateFilesPresenter {

    private ThumbnailPresenter presenterView;
    private SyncStateManager storage;

    /**
     * Both the storage and the view are supplied by the caller; nothing is created here.
     */
    public DuplicateFilesPresenterImpl(SyncStateManager storage, ThumbnailPresenter presenter) {
        presenterView = presenter;
        this.storage = storage;
    }

    /**
     * Registers the receiver for the delete status action, so results broadcast outside the
     * onStart to onStop window are not received.
     */
    @Override
    public void onStart() {
        super.onStart();

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(presenterView.getContext());
        IntentFilter filter = new IntentFilter("action_file_delete_status");
        manager.registerReceiver(receiver, filter);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogRouter.verbose("DuplicateFilesPresenterImpl", "onReceive() ");

            // Either extra is null if the broadcast omits it, and is passed on as it is.
            ArrayList<ThumbnailList> deleted = intent.getParcelableArrayListExtra("files_deleted");
            ArrayList<ThumbnailList> updated = intent.getParcelableArrayListExtra("files_updated");

            LogRouter.verbose("DuplicateFilesPresenterImpl", "onReceive::+updatedFiles=" + updated);
            presenterView.setThumbnails(deleted, updated);
            // Pairs with the presenterView.showProgress() call made in deleteFiles.
            presenterView.hideProgress();
        }
    };

    /*<
    < ************************************** interface methods implementation *********************************************
    */

    @Override
    public void refreshGroup(ThumbnailList tag)
    {
        // The tag goes first, followed by stored files with the same tid and device.
        // getDuplicateFiles must return a modifiable list, or add(0, ...) throws.
        List<ThumbnailList> list = storage.getDuplicateFiles(tag.tid, tag.deviceid);
        list.add(0, tag);
        presenterView.setSelectedThumbnails(list);
    }

    /**
     * A null or empty selection returns early, without showing progress or starting the service.
     */
    @Override
    public void deleteFiles(ArrayList<ThumbnailList> selectedFiles)
    {
        LogRouter.verbose("DuplicateFilesPresenterImpl", "deleteFiles files="+ selectedFiles);
        if(selectedFiles==null || selectedFiles.size()<=0)
        {
            return;
        }

        this.presenterView.showProgress();
        Context client = presenterView.getContext();
        // Explicit intent to DeleteFilesService that carries the selection as a parcelable list
        // under "files".
        Intent intent = new Intent(client, DeleteFilesService.class);
        intent.putParcelableArrayListExtra("files", selectedFiles);
        client.startService(intent);
    }

    @Override
    public void onStop() {
        // Unregisters the same receiver instance that was registered in onStart.
        super.onStop();
        LocalBroadcastManager.getInstance(presenterView.getContext()).unregisterReceiver(receiver);
    }
}
