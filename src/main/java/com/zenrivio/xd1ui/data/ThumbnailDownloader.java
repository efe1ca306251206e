/*
 * Coordinates thumbnail fetching for ThumbnailList items through process-wide static state keyed
 * by device id and tid joined with an underscore. loadThumbnail sends cloud items to the
 * ImageLoader (a Dropbox session, a Google Drive access token, or a plain URL) and local or
 * linked-device items to P2PConnection tasks run on ThreadPools. While a P2P connection is busy,
 * requests wait at the front of pendingList until resumeDownloads or a later loadThumbnail starts
 * them. queuedThumbnails marks requests in flight so repeat calls are ignored, and displayImage,
 * isCached and needsDownload read the cache files those downloads fill. Only setSyncing and
 * isSyncing are synchronized; the other maps and the list are used without locking.
 */
package com.zenrivio.xd1ui.data;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.zenrivio.core.services.p2p.P2PConnection;
import com.zenrivio.concurrent.ThreadPools;
import com.zenrivio.imageloader.ImageLoader;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.storage.CacheManager;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailCacheManager;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.utils.DropboxSessions;
import com.zenrivio.utils.SourceToken;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ThumbnailDownloader {
    /**
     * Requests waiting for the P2P connection, with the newest at index 0.
     */
    private static ArrayList<ThumbnailList> pendingList = new ArrayList<ThumbnailList>();
    /**
     * Running P2P tasks by key, kept so cancelDownload can stop them.
     */
    private static HashMap<String, P2PConnection> downloadTasks = new HashMap<String, P2PConnection>();
	/**
	 * Written only by markSkipped and read only by isSkipped.
	 */
	private static HashMap<String, Boolean> skipMarks = new HashMap<String, Boolean>();
	private static HashMap<String, Boolean> displayedKeys = new HashMap<String, Boolean>();
	private static HashMap<String, Boolean> syncingKeys = new HashMap<String, Boolean>();
	/**
	 * Any entry here makes loadThumbnail ignore further requests for that key; entries leave only
	 * through removeQueued or the offline clear in resumeDownloads.
	 */
	private static HashMap<String, ThumbnailList> queuedThumbnails = new HashMap<String, ThumbnailList>();
			
	private static final String TAG = ThumbnailDownloader.class.getSimpleName();
	
	public static int getDisplayedCount() {
		return displayedKeys.size();
	}
	
	/**
	 * Returns the queued item, or null when nothing was queued under that key.
	 */
	public static ThumbnailList removeQueued(String deviceid, String tid) {
	    String filename = deviceid + "_" + tid;
	    return queuedThumbnails.remove(filename);
	}
	
	/**
	 * Returns the sourceName of the current source of data
	 * @param data 			the data whose device id identifies the source
	 * @param mContext 		the current context
	 * 
	 * @return the source name, or an empty string if it is unknown
	 */	
	public static String getSourceName(ThumbnailList data, Context mContext) {
		String sourceName = "";
		String remoteId;

		// Only cloud files with a download path are looked up; every other item gives the empty
		// string.
		if (data.mDownloadPath != null && data.isCloudFile == 1) {
			// look up the source token of the device
			remoteId = data.getDeviceid();
			SourceToken sToken = DropboxSessions.loadToken(remoteId, mContext);

			if (sToken != null && sToken.getSourceName() != null) {
				sourceName = sToken.getSourceName();
			}
		}

		return sourceName;
	}
    
	public static void resumeDownloads(Context context, ImageLoader imgLoader) {
		// Offline, both the pending list and the queued marks are dropped, so later loadThumbnail
		// calls can queue the same items again.
		if(NetworkHelper.isNetworkAvailable(context, false) == false) {
			pendingList.clear();
			queuedThumbnails.clear();
			return;
		}
		else {
			if(pendingList.size() > 0) {
				ThumbnailList data = pendingList.get(0);
				// Only the head is retried, with no target view; if the connection is still busy
				// it stays pending, otherwise loadThumbnail removes and starts it.
				loadThumbnail(context, data, imgLoader, null);
			}
		}	
	}
	
	/**
	 * Sets the sync flag first, then stops the running task or drops the pending request; the
	 * queuedThumbnails entry is left in place.
	 */
	public static void cancelDownload(Context context, ThumbnailList data) {
	    String deviceid = data.getDeviceid();
	    String tid = data.tid;
	    String str_key = deviceid + "_" + tid;
	    SyncStateManager.getInstance(context).setSyncFlag(deviceid, tid, true);
	    if(downloadTasks.containsKey(str_key)) {
            P2PConnection task = downloadTasks.get(str_key);
            task.cancel();
            downloadTasks.remove(str_key);
	    }else {
	        if(pendingList.contains(data)) {
	            pendingList.remove(data);
            }
	    }
	}
	
	public static void loadThumbnail(Context context, ThumbnailList data, ImageLoader imageLoader, ImageView imgDisplay) {
		boolean downloading = isThumbnailQueued(context, data);
		// Nothing is done when the item is already queued or when it belongs to the device whose
		// id SyncStateManager has cached, since displayImage loads those from their own path.
		if (!downloading && !SyncStateManager.getInstance(context).getCachedDeviceId().equals(data.deviceid)) {
			String filename=data.getDeviceid() + "_" + data.tid;
			File cacheFile = CacheManager.getInstance(context).getFile(filename);
			
			// Primary-source items, with source id zero or below or equal to the factory's primary
			// id, use source id 0 for the thumbnail cache path.
			String localPath = ThumbnailCacheManager.getInstance(context).getFile(
    						data.cacheFileName, 
    						(isPrimarySource( context,  data.mSourceId) ) ? 
    								0L : 
    									data.mSourceId).getAbsolutePath();
			File localFile = new File(localPath);

			String remoteId;
			if(data.isCloudFile == 1) { // is cloud content
				String downloadPath = data.mDownloadPath;
				LogRouter.verbose(TAG, "downloadFile() data.mDownloadPath=" +data.mDownloadPath);
				
				remoteId = data.getDeviceid();
	            SyncStateManager.getInstance(context).updateSyncFlag(remoteId, data.tid, true);
			    SourceToken sToken = DropboxSessions.loadToken(remoteId,context);
			    boolean isDropbox = ((sToken != null) && "Dropbox".equals(sToken.getSourceName()));
		   	    // Dropbox items go ahead only with network; the item is queued before the
		   	    // broadcast and load so repeat calls are ignored meanwhile.
		   	    if(isDropbox) 
			    {				 
			    	DropboxAPI<AndroidAuthSession>  api = DropboxSessions.createDropboxApi(sToken);
			    	if (NetworkHelper.isNetworkAvailable(context, false)) {

                        queueThumbnail(data);

                        SyncStateManager.getInstance(context).setFeatureFlag(data.getDeviceid(), data.tid, true);

			    		// Local broadcast announcing the start, with extras deviceID and tid.
			    		Intent sendP2PIntent = new Intent("receiver.p2p.started");
						sendP2PIntent.putExtra("deviceID", remoteId);
						sendP2PIntent.putExtra("tid", data.tid);
						LocalBroadcastManager.getInstance(context.getApplicationContext()).
				        sendBroadcast(sendP2PIntent);
			    		imageLoader.displayDropboxImage(downloadPath, imgDisplay, null, cacheFile, localFile, data, api, data.deviceid,data.tid);
			    	}
			    } 
			    else if((sToken!=null) && "GoogleDrive".equals(sToken.getSourceName())){
                    // The copy carries the access token and source name for the loader; the
                    // original item is what gets queued.
                    ThumbnailList dataThumb = new ThumbnailList();
                    dataThumb.mDownloadPath = data.mDownloadPath;
                    dataThumb.deviceid = data.deviceid;
                    dataThumb.tid = data.tid;
                    dataThumb.fileName = data.fileName;
                    dataThumb.sourceName = sToken.getSourceName();
                    dataThumb.remoteId = data.remoteId;
                    dataThumb.mSourceId = data.mSourceId;
                    dataThumb.cloudToken = sToken.getAccessToken();
                    queueThumbnail(data);
                    imageLoader.displayThumbnail(dataThumb,imgDisplay,null, !data.isvideo, cacheFile, localFile);
                }else {
			    	queueThumbnail(data);
                    imageLoader.displayUrlImage(downloadPath, imgDisplay, null, !data.isvideo, cacheFile, localFile, data.deviceid,data.tid);
			    }
		   	    
		   	// Every cloud item is marked syncing, even when the Dropbox branch did nothing for
		   	// lack of network.
		   	setSyncing(data.deviceid, data.tid, true);
			} else { // local or linked device
				if(downloading == false)
					if(cacheFile.exists() && cacheFile.length() <= 0)
						cacheFile.delete();
				
				if(!cacheFile.exists() && !downloading) {
		            // While busy, the item is put at the front of pendingList once; a repeat
		            // request does not duplicate it.
		            if (P2PConnection.isBusy()) {
						if(pendingList.contains(data) == false) {							
							LogRouter.debug(TAG, "Adding files to download to array");							
						    pendingList.add(0, data);	
						}
					} else {
						// When idle, the newest pending item is started in place of the current
						// one; the current item is then neither started nor added to the list on
						// this call.
						if(pendingList.size() > 0) {
							startDownload(context, pendingList.remove(0));
						}
						else
						{
							startDownload(context, data);
						}
					}
				}
			}
		}
	}
	
	public static void markSkipped(String filename) {
	    skipMarks.put(filename, true);
	}
	
	/**
	 * Passing false removes the key, lowering getDisplayedCount.
	 */
	public static void setDisplayed(String filename, boolean val) {
		if(val)
			displayedKeys.put(filename, val);
		else
			displayedKeys.remove(filename);
	}
	
	public static synchronized void setSyncing(String deviceid, String tid, boolean val) {
	    String filename = deviceid + "_" + tid;
	    syncingKeys.put(filename, val);
	}
	
	private static boolean isPrimarySource(Context context, long sourceId) {
		return ((sourceId <= 0) 
		|| (sourceId == SourceFactory.getFactory(context).getPrimarySourceId()));
	}
	
	/**
	 * Returns true when no mark exists; once markSkipped has stored true for the key it returns
	 * false.
	 */
	public static boolean isSkipped(ThumbnailList data) {
		String filename = data.getDeviceid() + "_" + data.tid;
		
		if(skipMarks.containsKey(filename)) {
			return !skipMarks.get(filename);
		}
		
		return true;
	}
	
	/**
	 * Displays the image to the user.  The image can either come from the local storage
	 * on the device or cached on the server.
	 * @param context		the current context
	 * @param data			the thumbnail list data
	 * @param imgLoader		the image loader to show the image
	 * @param resource		the image view to load image into
	 */
	public static void displayImage(Context context, ThumbnailList data, ImageLoader imgLoader, ImageView resource) {
		try {
		    String filename = data.getDeviceid() + "_" + data.tid;
			File cacheFile = CacheManager.getInstance(context).getFile(filename);
	
			String localToServerUrl = ThumbnailCacheManager.getInstance(context).
					getFile( data.cacheFileName,
                             (isPrimarySource(context, data.mSourceId)) ? 0L : data.mSourceId).getAbsolutePath();
			File localFile = new File(localToServerUrl);

			// Items of the device whose id is cached skip the download cache.
			boolean isSameDevice = SyncStateManager.getInstance(context).getCachedDeviceId().equals(data.deviceid);

            if (isSameDevice) {
                // Same device: the path is built from filePath and fileName, and no cache file is
                // passed.
                String url = data.filePath + data.fileName;
                imgLoader.displayUrlImage(
                        url,
                        resource,
                        null,
                        (data.isvideo) ? false : true,
                        null,
                        localFile,
                        data.deviceid,
                        data.tid);
            }else {
                if(cacheFile.exists() && cacheFile.length() <= 0) {
                }
                // Other devices prefer the download cache file whenever it exists, even with zero
                // length, and fall back to the thumbnail cache path.
                imgLoader.displayUrlImage(
                        cacheFile.exists() ? cacheFile.getAbsolutePath() : localToServerUrl,
                        resource,
                        null,
                        (data.isvideo) ? false : true,
                        cacheFile,
                        localFile,
                        data.deviceid,
                        data.tid);
            }
		} catch(Exception ex) {
			LogRouter.error(TAG, "Error in displayImage() ex=" + ex + " \ndata=" + data);
		}
	}
		
	public static boolean needsDownload(Context context, ThumbnailList data) {
		// An item still in flight counts as needing a download even if its cache file already
		// exists.
		return isThumbnailQueued(context, data) || !isCached(context, data);
	}

	public static boolean isQueued(ThumbnailList data) {
		return pendingList.contains(data);
	}

	public synchronized static boolean isSyncing(String deviceid, String tid) {
	    String filename = deviceid + "_" + tid;
		// Unknown keys report false.
		if(syncingKeys.containsKey(filename)) {
			boolean val = syncingKeys.get(filename).booleanValue();
			return val;
		}
		
		return false;
	}
	
	/**
	 * Queues the thumbnail for downloading
	 * @param data 			the thumbnail to download
	 */

	public static void queueThumbnail(ThumbnailList data) {
		String filename = data.getDeviceid() + "_" + data.tid;
		queuedThumbnails.put(filename, data);
	}
	
	public static boolean isThumbnailQueued(Context context, ThumbnailList data) {
		String filename = data.getDeviceid() + "_" + data.tid;
		return queuedThumbnails.containsKey(filename);
	}
	
	/**
	 * Items of the cached device always count as cached; others need a non-empty cache file, and
	 * any exception counts as not cached.
	 */
	public static boolean isCached(Context context, ThumbnailList data) {
		boolean ret = true;
		try {
			boolean isSameDevice = SyncStateManager.getInstance(context).getCachedDeviceId().equals(data.deviceid);
			
			if(!isSameDevice) {
				String filename = data.getDeviceid() + "_" + data.tid;
				File cacheFile = CacheManager.getInstance(context).getFile(filename);
				ret = cacheFile.exists() && cacheFile.length() > 0;
			}
		} catch(Exception ex) {
			ret = false;
		}
		return ret;
	}
	
	private static void startDownload(Context context, ThumbnailList data) {
    	// Without network nothing happens and the item is not queued.
    	if (NetworkHelper.isNetworkAvailable(context, false)) {
    	    String str_filename = data.deviceid + "_" + data.tid;
            queueThumbnail(data);
            setDisplayed(str_filename, true);
            SyncStateManager.getInstance(context).setSyncFlag(data.deviceid, data.tid, false);
            // No task is created while the item is still pending; loadThumbnail removes it from
            // the list before calling here.
            if(pendingList.contains(data) == false) {
                P2PConnection task = new P2PConnection(context,data.tid, data.getDeviceid(),data.isvideo, data.isDoc, data.fileName, data.size, true);
                ThreadPools.execute(task);
                // Registered so cancelDownload can find and cancel it.
                downloadTasks.put(str_filename, task);
            }
    	}
	}
}
