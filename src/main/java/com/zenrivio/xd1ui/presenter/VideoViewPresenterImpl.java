/*
 * Presenter that deletes one video entry from the list the view shows, and keeps a list of removed
 * entries for callers. setSortOrder takes a list index and runs the delete on a new thread. It
 * picks one of three paths from the entry's device id and cloud flag: delete the file from local
 * disk, ask the entry's cloud source to delete it, or post a delete request to the server and then
 * report sync status. Each success marks the entry with operation "delete" and adds it to
 * deletedFiles, which onStart clears, setFiles extends and getFiles returns.
 */
package com.zenrivio.xd1ui.presenter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenrivio.core.DeleteItem;
import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.network.NetworkRequest;
import com.zenrivio.network.NetworkResponse;
import com.zenrivio.source.FileEntity;
import com.zenrivio.source.ISource;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.xd1ui.ResourceIds;
import com.zenrivio.xd1ui.presenter.view.DataPresenter;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

public class VideoViewPresenterImpl extends BasePresenter implements FileListPresenter {


    private SyncStateManager storage;
    /**
     * Synchronized because the worker thread adds entries while other callers may read or add;
     * callers iterating the list from getFiles must lock on it themselves.
     */
    private List<ThumbnailList> deletedFiles = Collections.synchronizedList(new ArrayList<ThumbnailList>());
    private DataPresenter view;
    private Context context;

    public VideoViewPresenterImpl(DataPresenter view) {
        this.view = view;
        storage = SyncStateManager.getInstance(view.getContext());
        context = view.getContext();
    }

    /**
     * Runs on the worker thread; hides progress, then on success passes the list index to
     * setTitleResource, otherwise shows the delete-error string.
     */
    private void notifyDeleteResult(boolean result, int index) {
        view.setProgressVisible(false);
        if (result) {
            view.setTitleResource(index);
        } else {
            view.setTitle(context.getResources().getString(ResourceIds.StringRes.err_delete_file));
        }
    }

    /**
     * Only the reply's "Code" field is logged; a reply that is not JSON or lacks Code lands in the
     * catch, so the caller never learns whether the update failed.
     */
    private void sendSyncStatusToServer() {

        String body = RequestJsonBuilder.buildSyncTypeRequest(context,false);
        String str = NetworkHelper.postBytes(context, NetworkUrlMgr.UPDATE_SYNC_STATUS.getUrl(), body.getBytes(), false, false);
        try {
            JSONObject jobj = new JSONObject(str);
            LogRouter.info("VideoViewPresenterImpl","inside send info update synch status to server response code ="+jobj.getString("Code"));
        } catch (Exception e) {
            ExceptionLogger.logException("VideoViewPresenterImpl", e);
        }

    }

    @Override
    public void onStart() {
        // Entries removed before a restart are no longer reported by getFiles after this.
        deletedFiles.clear();
    }

    // Deletes the file at the given index on a background thread: local, cloud or remote device file.
    @Override
    public void setSortOrder(int order) {
        view.setProgressVisible(true);
       // Copied into a final local so the anonymous Runnable can read it.
       final int index = order;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<DeleteItem> deleteilightsList = new ArrayList<DeleteItem>();
                ThumbnailList tl = view.getSummary().getItem(index);
                // A device id matching the cached one, ignoring case, means the file is on this
                // device and is deleted from disk; any other id goes to the cloud or remote path.
                if(storage.getCachedDeviceId().equalsIgnoreCase(tl.getDeviceid())) {
                    LogRouter.verbose("VideoViewPresenterImpl", "deleteFiles() Delete Local File : "+tl.mDownloadPath);
                    // The file is built from filePath and fileName, not from the mDownloadPath
                    // that is logged above.
                    File deleteTarget = new File(tl.filePath, tl.fileName);
                    boolean success = deleteTarget.delete();
                    if(success) {
                        // Stored details are removed only after the disk delete succeeds.
                        storage.deleteFileDetails(tl.tid, tl.deviceid, storage.getCachedProfileId());
                        tl.operation = "delete";
                        deletedFiles.add(tl);
                        // The media scanner broadcast lets the media store drop the file that no
                        // longer exists.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(Uri.fromFile(deleteTarget));
                        context.sendBroadcast(intent);
                    }
                    LogRouter.verbose("VideoViewPresenterImpl", "deleteFiles() file="+deleteTarget.getAbsolutePath()+" success="+success);
                    notifyDeleteResult(success,index);
                }else{
                    if (tl.isCloudFile == 1) {
                        // The source is looked up by the entry's source id; the delete runs
                        // synchronously on this worker thread.
                        ISource source = SourceFactory.getFactory(context).getSource(tl.mSourceId);
                        LogRouter.verbose("VideoViewPresenterImpl", "deleteFiles() Cloud File:" + tl.cacheFileName+ " filePath" + tl.filePath+"sourcename="+source.getSourceName()+" ident="+source.getSourceIdentifier());
                        FileEntity entity = new FileEntity();
                        entity.setId(tl._id);
                        entity.setRemoteId(tl.remoteId);
                        entity.setPath(tl.filePath);
                        int respcode =  source.delete(entity);
                        boolean success=false;
                        // Only 204 No Content counts as success; for example, a 200 reply is
                        // reported as a failure.
                        if(respcode == HttpURLConnection.HTTP_NO_CONTENT){
                            success=true;
                        }
                        if (success) {
                            tl.operation = "delete";
                            deletedFiles.add(tl);
                        }
                        notifyDeleteResult(success, index);
                    } else {

                        // Integer.parseInt throws NumberFormatException on a non-numeric tid,
                        // which ends this thread before notifyDeleteResult runs.
                        deleteilightsList.add(new DeleteItem(tl.filePath + "/" + tl.fileName,Integer.parseInt(tl.tid)));
                        String requestStr = RequestJsonBuilder.buildDeleteItemsRequest(context, tl.deviceid, deleteilightsList);
                        NetworkRequest request = new NetworkRequest.NetworkRequestBuilder(context, NetworkUrlMgr.BASIC_INFO_POST_URL.getUrl())
                                .setBody(EncodingUtils.getBytes(requestStr, "UTF-8"))
                                .build();
                        // Blocking network call, allowed here because this runs off the UI thread.
                        NetworkResponse response = request.execute();

                        if (response.isSuccess()) {
                            storage.deleteFileDetails(tl.tid, tl.deviceid, storage.getCachedProfileId());
                            tl.operation = "delete";
                            deletedFiles.add(tl);
                            // Runs synchronously, so the view hears the result only after the
                            // sync-status post returns.
                            sendSyncStatusToServer();
                        }
                        notifyDeleteResult(response.isSuccess(), index);
                    }
                }
            }
        }).start();

    }

    @Override
    public void setFiles(ArrayList<ThumbnailList> files) {
        LogRouter.verbose("VideoViewPresenterImpl", "addUpdatedFiles() files="+files);
        // Appends without checking for duplicates, so an entry already deleted here can appear
        // twice.
        deletedFiles.addAll(files);
    }

    @Override
    public List<ThumbnailList> getFiles() {
        // Returns the live synchronized list, not a copy, so later deletes show up in it.
        return deletedFiles;
    }
}
