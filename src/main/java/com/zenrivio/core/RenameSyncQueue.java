/*
 * Turns a page of pending rename records into a JSON array of update operations and afterwards
 * hands the same page back to SyncStateManager. The list is loaded once in the constructor and
 * shared by toRenameJson, removeRenames and getLastRenameId.
 */
package com.zenrivio.core;

import android.content.Context;

import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.MimeTypes;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RenameSyncQueue {

    private static final String TAG = FileReportBuilder.class.getSimpleName();

    private List<RenameItem> renames;
    private Context context;
    private int category;

    public RenameSyncQueue(Context context, int category) {
        this.context = context;
        this.category = category;
        loadRenames();
    }

    /**
     * Requests a page from SyncStateManager with 25 and this queue's category; a null or empty
     * result means nothing to send.
     */
    private void loadRenames() {
        renames = SyncStateManager.getInstance(context)
                .getPagedSourceRecords(25, category);
    }

    /*
     * This method packages the data from collection to a JSONArray that
     * represents a formatted collection of rename operations.
     */
    public JSONArray toRenameJson() {
        // Stays null when there are no renames.
        JSONArray requestArray = null;
        JSONArray jsonArray = new JSONArray();

        if (renames != null && !renames.isEmpty()) {
            JSONObject jsonObject = null;
            for (RenameItem renameItem : renames) {
                // The directory check and MIME type come from the new path as it is on disk right
                // now; a path that no longer exists counts as a file, so it still gets a MIME
                // type.
                final File file = new File(renameItem.getNewName());
                final boolean isDirectory = file.isDirectory();
                String mimeType = "";
                if (!isDirectory) {
                    final MimeTypes mimeTypes = new MimeTypes();
                    mimeType = mimeTypes.getMimeType(renameItem.getNewName());
                }

                try {
                    jsonObject = new JSONObject();
                    // Apart from mtype, isdir, oldname and newname, every field holds the same
                    // fixed value for each rename.
                    jsonObject.put("tid", "" + 420);
                    jsonObject.put("fn", "rename"); // Name of the file
                    jsonObject.put("fp", "Android" + File.separator); // Parent Directory path
                    jsonObject.put("dname", "rename");
                    jsonObject.put("op", "update"); // Operation to be performed on
                    // the cloud.
                    jsonObject.put("mdt", "2014-07-11"); // Last modification date
                    jsonObject.put("size", "" + "0"); // File Size in Bytes
                    jsonObject.put("mtype", mimeType); // MimeType
                    jsonObject.put("cdt", "2014-07-11");
                    jsonObject.put("isdir", isDirectory ? "true" : "false"); // true or false as per directory or
                    // file
                    jsonObject.put("oldname", renameItem.getOldName());
                    jsonObject.put("newname", renameItem.getNewName());
                } catch (Exception ex) {
                    ExceptionLogger.logException(TAG, ex);
                }

                jsonArray.put(jsonObject);
            }
            requestArray = jsonArray;
        }
        return requestArray;
    }

    public void removeRenames() {
        // Passes the same loaded list to insertSourceRecords.
        SyncStateManager.getInstance(context).insertSourceRecords(renames);
    }

    public int getLastRenameId() {
        // Returns -1 for a null or empty page, otherwise the id of the last loaded rename.
        return (renames == null || renames.isEmpty()) ? -1 : renames.get(renames.size() - 1).getId();
    }
}
