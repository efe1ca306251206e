/*
 * Lists watched folder paths as rows that show each folder's name and its parent directory, with a
 * remove icon on every row. Tapping remove warns when only one folder is left, and otherwise asks
 * for confirmation. On confirmation the adapter tells the folder monitor service to stop watching
 * the path, removes it from the list, deletes its stored state, redraws the rows, broadcasts a
 * gallery update and shows a notice on the activity. The folders list is stored by reference, not
 * copied, so removals here change the caller's list object too.
 */
package com.zenrivio.xd1ui.data;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.core.services.FoldersMonitorService;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.xd1.ui.utils.DialogUtils;
import com.zenrivio.xd1ui.ResourceIds;
import com.zenrivio.xd1ui.activities.MonitoredFoldersActivity;

import java.io.File;
import java.util.List;

/**
 *
 * ListAdapter for the folder list
 */
public class MonitoredFolderAdapter extends BaseAdapter {
    /**
     * Folder paths that back the rows; a row position is an index into this list, and the confirm
     * handler removes entries from it in place.
     */
    private List<String> folders;
    private LayoutInflater inflater;
    /**
     * Per-context state store; used here only to delete the stored record of a removed folder.
     */
    private SyncStateManager settings;
    private MonitoredFoldersActivity activity;

    /**
     * Constructor
     *
     * @param act
     * @param folders
     */
    public MonitoredFolderAdapter(MonitoredFoldersActivity act,
            List<String> folders) {
        this.folders = folders;
        activity = act;
        settings = SyncStateManager.getInstance(act);
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Shows last folder removing warning
     *
     */
    protected void
            showLastFolderMessage() {
        // Shown instead of the confirmation dialog when a single folder remains, so this adapter
        // never empties the list.
        final String mssg = activity.getResources().getString(
                ResourceIds.StringRes.msg_remove_last_folder);
        DialogUtils.showAlert(activity, mssg);
    }

    /**
     * Shows folder removal confirmation dialog
     *
     * @param position
     */
    protected void confirmRemoveFolder(final int position) {
        final Resources res = activity.getResources();
        final String mssg = res.getString(ResourceIds.StringRes.msg_remove_folder);
        final String btn1 = res.getString(ResourceIds.StringRes.label_continue);
        final String btn2 = res.getString(ResourceIds.StringRes.label_dismiss);

        // Nothing is removed until this listener runs from the confirmation dialog.
        View.OnClickListener gotoLandingActivity = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity,
                        FoldersMonitorService.class);
                // The monitor service reads command type 1 and the path under "folder_path"; it is
                // started before the list changes, so it gets the path read at this position.
                intent.putExtra("fmonitor_cmd_type", 1);
                String folderPath = folders.get(position);
                LogRouter.verbose("MonitoredFolderListAdapter",
                        "Removing from watcher:" + folderPath);
                intent.putExtra("folder_path", folderPath);
                activity.startService(intent);
                // The path was already captured in folderPath, so the steps below use that value
                // rather than the shortened list.
                String removedFolder = folders.remove(position);
                LogRouter.verbose("MonitoredFolderListAdapter",
                        "Removed from adapter:" + removedFolder);
                settings.deleteFolderAndMark(folderPath);
                // Redraws the rows so their positions rebind to the shortened list.
                notifyDataSetChanged();

                // A local broadcast with action_type 7 and the removed path lets gallery views in
                // this process drop that folder; it stays inside the app.
                Intent gridUpdateIntent = new Intent("update_gallery_view");
                gridUpdateIntent.putExtra("action_type", 7);
                gridUpdateIntent.putExtra("folder",folderPath );
                LocalBroadcastManager.getInstance(activity).sendBroadcast(gridUpdateIntent);
                // Only the last path element goes into the notice, e.g. "/sdcard/DCIM/Camera"
                // gives "Camera" formatted into the message.
                String folderName = new File(folderPath).getName();
                String mssg = String.format( activity.getResources().getString(ResourceIds.StringRes.msg_folders_removed_successfully),
                		folderName );

                activity.showNotification(mssg);
            }
        };

        DialogUtils.showTwoButtonAlert(activity, mssg, btn1, btn2,
                gotoLandingActivity);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return folders.size();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FolderViewHolder viewHolder;
        // check to see if the reused view is null or not, if is not null then
        // reuse it
        if (convertView == null) {
            // Inflated with attachToRoot false so the list can attach the row itself; the holder
            // caches the three child views so recycled rows skip findViewById.
            convertView = inflater.inflate(
                    ResourceIds.LayoutRes.monitored_folder_list_item, parent,
                    false);
            viewHolder = new FolderViewHolder();
            viewHolder.folderName = (TextView) convertView
                    .findViewById(ResourceIds.IdRes.tv_folder_name);
            viewHolder.folderPath = (TextView) convertView
                    .findViewById(ResourceIds.IdRes.tv_folder_path);
            viewHolder.removeButton = (ImageView) convertView
                    .findViewById(ResourceIds.IdRes.ivRemove);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FolderViewHolder) convertView.getTag();
        }

        // Example: "/storage/Pictures/Trips" shows "Trips" as the name and "/storage/Pictures" as
        // the path line.
        final File file = new File(folders.get(position));
        viewHolder.folderName.setText(file.getName());
        viewHolder.folderPath.setText(file.getParent());
        // The listener is replaced on every bind, so a recycled row acts on the position it
        // currently shows, not the one it was first built for.
        viewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The size is checked at click time, so it sees removals made after the row was
                // bound.
                if (folders.size() == 1) {
                    showLastFolderMessage();
                } else {

                    confirmRemoveFolder(position);
                }
            }
        });

        return convertView;
    }

    /**
     * Wrapper class
     *
     */
    class FolderViewHolder {
        TextView folderName;
        TextView folderPath;
        ImageView removeButton;
    }
}
