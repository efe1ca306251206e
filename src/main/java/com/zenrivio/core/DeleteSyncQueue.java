/*
 * Turns a page of pending delete records into a JSON array of delete operations and clears each
 * file's local traces along the way. The list loaded in the constructor is shared: toDeleteJson
 * reads it, removeItems hands it back to SyncStateManager, and getLastId reports the id of its
 * last entry. Building the JSON also deletes each item's thumbnail cache entry and its stored file
 * details.
 */
package com.zenrivio.core;

import android.content.Context;

import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailCacheManager;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.MimeTypes;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeleteSyncQueue {

    private static final String TAG = DeleteSyncQueue.class.getSimpleName();

    private List<DeleteItem> items;

    private Context context;

    private int category;

    public DeleteSyncQueue(Context context, int category) {
        this.context = context;
        this.category = category;
        loadItems();
    }

    private void loadItems() {
        items = SyncStateManager.getInstance(context)
                .getPagedFileCounts(100, category);
    }

    /*
     * This method packages the data from collection to a JSONArray that
     * represents a formatted collection of delete operations.
     */
    public JSONArray toDeleteJson() {
        // Stays null when there are no items, so callers get null rather than an empty array.
        JSONArray requestArray = null;
        JSONArray jsonArray = new JSONArray();

        if (items != null && !items.isEmpty()) {
            SyncStateManager storage = SyncStateManager.getInstance(context);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            JSONObject jsonObject = null;
            for (DeleteItem item : items) {
                final String path = item.getPath();

                File file = new File(path);
                // For /sdcard/DCIM/a.jpg this gives dname DCIM and fp /sdcard/DCIM/; a path with
                // no parent gives an empty dname and an fp of just the separator.
                String folderPath = file.getParent();
                if (folderPath == null) {
                    folderPath = "";
                }
                String dname = new File(folderPath).getName();
                String date = format.format(storage.getSourceTimestamp(path));
                // This count is sent as tid and also keys the thumbnail and file-details removal
                // below.
                int id = storage.getSyncStatusCount(path);
                String name = file.getName();

                try {
                    jsonObject = new JSONObject();
                    jsonObject.put("tid", "" + id);
                    jsonObject.put("fn", name); // Name of the file
                    jsonObject.put("fp", folderPath + File.separator); // Parent Directory path
                    jsonObject.put("dname", dname);
                    jsonObject.put("op", "delete"); // Operation to be performed on
                    // the cloud.
                    jsonObject.put("mdt", date); // Last modification date
                    jsonObject.put("size", "" + "0"); // File Size in Bytes
                    jsonObject.put("mtype", MimeTypes.getMimeType(path)); // MimeType
                    jsonObject.put("cdt", "");
                    jsonObject.put("isdir", "false");
                    jsonObject.put("oldname", "");
                    jsonObject.put("newname", "");
                } catch (Exception ex) {
                    // A failed put is only logged; the object is still appended with the keys set
                    // so far.
                    ExceptionLogger.logException(TAG, ex);
                }

                String userId = storage.getCachedDeviceId();
                // Thumbnail keys join the device id and tid, e.g. device D and tid 7 give D_7.
                ThumbnailCacheManager.getInstance(context).deleteFile(userId + "_" + id);
                storage.deleteFileDetails("" + id, userId, storage.getCachedProfileId());

                jsonArray.put(jsonObject);
            }
            requestArray = jsonArray;
        }
        return requestArray;
    }

    public void removeItems() {
        SyncStateManager.getInstance(context).deleteFileCounts(items);
    }

    public int getLastId() {
        // Returns -1 for a null or empty page.
        return (items == null || items.isEmpty()) ? -1 : items.get(items.size() - 1).getId();
    }
}
