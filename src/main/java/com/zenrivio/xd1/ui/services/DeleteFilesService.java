/*
 * Deletes a batch of gallery files handed in through the "files" extra and reports the outcome by
 * local broadcast. onHandleIntent passes the list to deleteFiles, which sorts each entry: files of
 * this device are deleted from disk, cloud files are deleted through their source, and files of
 * other devices are grouped by device id so deleteRemoteFiles can send one server request per
 * device. Every success is appended to the deletedFiles field, which removeFromDb then clears from
 * the sync store before notifyDeleteStatus broadcasts it. deleteFiles must set syncStateManager
 * and reset deletedFiles before the helpers run, since both of them read these fields.
 */
package com.zenrivio.xd1.ui.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.core.DeleteItem;
import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkRequest;
import com.zenrivio.source.FileEntity;
import com.zenrivio.source.ISource;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.utils.NetworkUrlMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.util.EncodingUtils;

public class DeleteFilesService extends IntentService {

    private static final String TAG = "DeleteFilesService";

    private SyncStateManager syncStateManager;
    /**
     * Files confirmed deleted in the current run; recreated at the start of each deleteFiles call
     * and broadcast as "files_deleted".
     */
    private ArrayList<ThumbnailList> deletedFiles;

    public DeleteFilesService() {
        super("DeleteFilesService");
    }

    public DeleteFilesService(String name) {
        super(name);
    }

    /**
     * Sends one delete request for all of a remote device's files. Only if the request reports
     * success does it mark every file in the list "delete" and add it to deletedFiles; on failure
     * none of them are recorded, so their records stay in the store. A null or empty list sends
     * nothing.
     */
    private void deleteRemoteFiles(String deviceId, List<ThumbnailList> fileList) {
        if (fileList == null || fileList.size() == 0)
            return;
        List<DeleteItem> deleteFileList = new ArrayList<DeleteItem>();
        for (ThumbnailList fileEntity : fileList) {
            String path = fileEntity.filePath + "/" + fileEntity.fileName;
            // Integer.parseInt throws NumberFormatException for a non-numeric tid, and nothing
            // here catches it, so the exception leaves deleteFiles before removeFromDb runs.
            int tid = Integer.parseInt(fileEntity.tid);
            DeleteItem item = new DeleteItem(path, tid);
            deleteFileList.add(item);
        }
        String data = RequestJsonBuilder.buildDeleteItemsRequest(getApplicationContext(), deviceId,
                deleteFileList);
        String url = NetworkUrlMgr.BASIC_INFO_POST_URL.getUrl();
        NetworkRequest request = new NetworkRequest.NetworkRequestBuilder(
                getApplicationContext(), url)
                .setBody(EncodingUtils.getBytes(data, "UTF-8")).build();
        boolean isSuccess = request.execute().isSuccess();
        if (isSuccess) {
            for (ThumbnailList fileEntity1 : fileList) {
                fileEntity1.operation = "delete";
                deletedFiles.add(fileEntity1);
            }
        }
    }

    private void notifyDeleteStatus(ArrayList<ThumbnailList> updatedFiles) {
        Intent intent = new Intent("action_file_delete_status");
        // Reads the deletedFiles field rather than a parameter; removeFromDb is always handed that
        // same list, so the broadcast matches what was removed.
        intent.putParcelableArrayListExtra("files_deleted", deletedFiles);
        intent.putParcelableArrayListExtra("files_updated", updatedFiles);
        LogRouter
                .verbose(TAG, "notifyDeleteFileStatus() updatedFiles=" + updatedFiles);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void removeFromDb(List<ThumbnailList> deletedFiles) {
        ArrayList<ThumbnailList> updatedCloudFiles = new ArrayList<ThumbnailList>();
        // All lookups run in a pass before any deleteFileDetails call, so each getDuplicateFiles call
        // sees the store without this run's deletions.
        for (ThumbnailList file : deletedFiles) {
            List<ThumbnailList> files = syncStateManager.getDuplicateFiles(file.tid, file.deviceid);
            updatedCloudFiles.addAll(files);
        }
        for (ThumbnailList file : deletedFiles) {
            syncStateManager.deleteFileDetails(file.tid,
                    file.deviceid, syncStateManager.getCachedProfileId());
        }
        // The duplicates gathered before the deletions are refreshed afterwards, and the refreshed
        // list is what goes out as "files_updated".
        updatedCloudFiles = syncStateManager.refreshCloudFiles(updatedCloudFiles);
        notifyDeleteStatus(updatedCloudFiles);
    }

    public void deleteFiles(List<ThumbnailList> fileList) {
        LogRouter.verbose(TAG, "deleteFiles fileList=" + fileList);
        // Must be assigned here, before removeFromDb, which uses this field.
        syncStateManager = SyncStateManager.getInstance(getApplicationContext());
        String localDeviceId = syncStateManager.getCachedDeviceId();
        HashMap<String, List<ThumbnailList>> remoteFilesMap =
                new HashMap<String, List<ThumbnailList>>();
        deletedFiles = new ArrayList<ThumbnailList>();
        for (ThumbnailList file : fileList) {
            LogRouter.verbose(TAG, "deleteFiles() file = " + file);
            // A file counts as local when its device id equals getCachedDeviceId, ignoring case.
            if (localDeviceId.equalsIgnoreCase(file.getDeviceid())) {
                LogRouter.verbose(TAG, "deleteFiles() Delete Local File : " + file.mDownloadPath);
                File f = new File(file.filePath, file.fileName);
                // File.delete returns false rather than throwing when the file is missing or
                // cannot be removed; such files are left out of deletedFiles and get no media
                // scan.
                boolean deleteResult = f.delete();
                LogRouter.verbose(TAG,
                        "deleteFiles() file=" + f.getAbsolutePath() + " deleted=" + deleteResult);
                if (deleteResult) {
                    file.operation = "delete";
                    deletedFiles.add(file);
                    // Asking the media scanner to scan the now-missing path lets the system media
                    // index notice that the file is gone.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(f);
                    mediaScanIntent.setData(contentUri);
                    sendBroadcast(mediaScanIntent);
                }
            } else {
                if (file.isCloudFile == 1) {
                    //cloud file
                    SourceFactory sourceFactory = SourceFactory.getFactory(getApplicationContext());
                    ISource source = sourceFactory.getSource(file.mSourceId);
                    LogRouter.verbose(TAG, "deleteFiles() Cloud File:" + file.cacheFileName
                            + " filePath" + file.filePath
                            + "sourcename=" + source.getSourceName()
                            + " ident=" + source.getSourceIdentifier());
                    FileEntity fileEntity = new FileEntity();
                    fileEntity.setId(file._id);
                    fileEntity.setRemoteId(file.remoteId);
                    fileEntity.setPath(file.filePath);
                    int status = source.delete(fileEntity);

                    // Only status 204 (No Content in HTTP terms) counts as deleted; any other
                    // value leaves the file out of deletedFiles and its record in the store.
                    if (status == 204) {
                        deletedFiles.add(file);
                    }
                } else {
                    String deviceId = file.deviceid;
                    // Groups files by owning device id; for example, three files from device A and
                    // one from device B yield two requests, one per device.
                    List<ThumbnailList> remoteFiles = remoteFilesMap.get(deviceId);
                    if (remoteFiles == null) {
                        remoteFiles = new ArrayList<ThumbnailList>();
                        remoteFilesMap.put(deviceId, remoteFiles);
                    }
                    remoteFiles.add(file);
                    LogRouter.verbose(TAG, "deleteFiles() Remote devices file:" + file.filePath
                            + " mPath=" + file.mPath);
                }
            }
        }
        // Record removal and the broadcast happen once, after every remote device's request, for
        // the local, cloud and remote deletions together.
        if (remoteFilesMap.size() == 0) {
            removeFromDb(deletedFiles);
        } else { //delete remote files
            Set<String> deviceIdSet = remoteFilesMap.keySet();
            for (String deviceId : deviceIdSet) {
                List<ThumbnailList> remoteFiles = remoteFilesMap.get(deviceId);
                deleteRemoteFiles(deviceId, remoteFiles);
            }
            removeFromDb(deletedFiles);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        List<ThumbnailList> fileList = intent.getParcelableArrayListExtra("files");
        deleteFiles(fileList);
    }

}
