/*
 * Counts newly indexed photos, videos and documents and announces them as a local broadcast for a
 * bubble notification. updateFileCountNotification is the entry point. It reads file rows through
 * FileIndexStore, using the time the bubble was last shown, and tallies them by mimetype. It then
 * saves the current time and calls sendNotificationBroadcast, which gets localized text from
 * buildTitleAndDescription. The singleton keeps the Context from the first getInstance call and
 * uses it for every later resource, store and broadcast lookup.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.resources.Resources2;
import com.zenrivio.storage.FileIndexStore;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.logging.LogRouter;

import java.util.ArrayList;
import java.util.HashMap;

public class FileCountNotifier {
	
	private static FileCountNotifier instance = null;
	private Context context;
	private static final String logTag = FileCountNotifier.class.getSimpleName();
	
	private FileCountNotifier(Context context) {
		this.context = context;
	}
	
	public static FileCountNotifier getInstance(Context context) {
		// Created lazily on the first call; later calls ignore their context argument.
		if (instance == null) {
			instance = new FileCountNotifier(context);
		}
		return instance;
	}
	
	
	 private void sendNotificationBroadcast(int imageCount, int videoCount, int docsCount, int bubbleCount) {
		  Intent broadCastIntent = new Intent("com.zenrivio.xd1ui.receiver");
	      broadCastIntent.putExtra("broadCastType", "task.file.count.notification");
	      broadCastIntent.putExtra("imageCount", imageCount);
	      broadCastIntent.putExtra("videoCount", videoCount);
	      broadCastIntent.putExtra("docsCount", docsCount);
	      broadCastIntent.putExtra("bubbleCount", bubbleCount);
	      // The counts go in image, video, document order to match the template array indexes; the
	      // bubble count is not used in the text.
	      String[] titleAndDescription = buildTitleAndDescription(context, new int[]{imageCount, videoCount, docsCount});
	      broadCastIntent.putExtra("titleAndDescription", titleAndDescription);
	      LocalBroadcastManager.getInstance(this.context).sendBroadcast(broadCastIntent);
	 }
	 
	 private String[] buildTitleAndDescription(Context context, int[] aCountArray) {
		 String[] templates = {"photo", "video", "document"};
		 String[] templatePlurals = {"photos", "videos", "documents"};
		 String[] titleAndDescription = new String[2];
		 
		 // A wrong array length, or all counts being zero, yields null, and that null is stored as
		 // the titleAndDescription extra.
		 if (aCountArray.length != templates.length) {
			 titleAndDescription = null;
		 }
		 else {
			 int count = 0;
			 
			 ArrayList<Integer> countIdx = new ArrayList<Integer>();
			 for (int idx = 0; idx < aCountArray.length; idx++) {
				 if (aCountArray[idx] > 0) {
					 count += aCountArray[idx];
					 countIdx.add(idx);
				 }
			 }
				 
			 int templateLength = countIdx.size();
			 if (templateLength == 0) {
				 titleAndDescription = null;
			 }
			 else {
				 // Plural forms are chosen from the summed total, not from each type: counts
				 // {1,0,0} give "photo", but {1,1,0} give "photos" and "videos".
				 boolean isSingular = (count == 1);
				 
				 String[] valueTemplates = null;
				 if (isSingular) {
					valueTemplates = templates;
				 } else {
					valueTemplates = templatePlurals;
				 }
					
				 StringBuilder description = new StringBuilder("");
				 
				 // With counts {2,0,3}, countIdx is [0,2] and the total is 5, so this builds "
				 // photos and documents"; with all three present it builds " photos, videos and
				 // documents".
				 for (int idx = 0; idx < countIdx.size(); idx++) {
					Integer choice = countIdx.get(idx);
					//add template replacement value
					String append = " ";
					if (idx == 0) {
						//only the space after the template's "new"
					}
					else if (idx == (templateLength - 1)) {
						append = " and ";
					} else if (idx < (templateLength - 1)) {
						append = ", ";
					}
					description.append(append);
					description.append(valueTemplates[choice]);
				}
				titleAndDescription[0] = context.getResources().getString(Resources2.Strings.file_count_notification_title);
				String template = context.getResources().getString(Resources2.Strings.file_count_notification_description);
				// The template gets the total count and the joined type list as its two values.
				titleAndDescription[1] = StringUtils.formatTemplate(template, new String[]{String.valueOf(count), description.toString()}); 
			 }
		 }
		 return titleAndDescription;
	 }
	
	public void updateFileCountNotification() {
		SyncStateManager mgr = SyncStateManager.getInstance(this.context);
		// No notification is built while a local sync is pending or once the full fetch has
		// completed.
		if (mgr.isLocalSyncPending() || mgr.isFullFetchComplete()) {
			return;
		}
		FileIndexStore store = new FileIndexStore(this.context);
		// update bubble notification
		Cursor fileCountCursor = store.getFilesCount(SyncStateManager.getInstance(
				this.context).getBubbleNotificationShownMillis());
		int totalImageCount = 0;
		int totalVideoCount = 0;
		int totalDocCount = 0;
		// images and videos keyed by device id
		HashMap<String, String> mediaMimeTypeMap = new HashMap<String, String>();
		// documents keyed by device id
		HashMap<String, String> docMimeTypeMap = new HashMap<String, String>();

		if (fileCountCursor != null) {
			if (fileCountCursor.moveToFirst()) {
				do {
					int index = fileCountCursor.getColumnIndex("deviceId");
					String deviceId = fileCountCursor.getString(index);

					index = fileCountCursor.getColumnIndex("fileId");
					String fileId = fileCountCursor.getString(index);

					index = fileCountCursor.getColumnIndex("mimetype");
					String mimetype = fileCountCursor.getString(index);

					// Images are tested before videos. Any other non-null mimetype counts as a
					// document, and rows with a null mimetype are skipped.
					if (MimeTypes.isImageMime(mimetype)) {
						totalImageCount++;
						// Keying by deviceId keeps one entry per device in each map. The bubble
						// count is therefore the number of distinct devices with media plus those
						// with documents, so a device with both counts twice.
						mediaMimeTypeMap.put(deviceId, mimetype);
					} else if (MimeTypes.isVideoMime(mimetype)) {
						totalVideoCount++;
						mediaMimeTypeMap.put(deviceId, mimetype);
					} else if (mimetype != null) {
						//files whose mimetype is not null are counted as documents
						totalDocCount++;
						docMimeTypeMap.put(deviceId, mimetype);
					}
				} while (fileCountCursor.moveToNext());
			}
			fileCountCursor.close();
		}

		LogRouter.debug(logTag, "inside file count notification count:totalImageCount=" + totalImageCount + ":totalVideoCount=" + totalVideoCount
				+ ":totalDocCount=" + totalDocCount);
		// The shown time advances only when something was counted, so empty checks leave the query
		// window where it was.
		if ((totalDocCount > 0) || (totalImageCount > 0) || (totalVideoCount > 0)) {
			SyncStateManager.getInstance(this.context)
					.setBubbleNotificationShownMillis(System.currentTimeMillis());
			sendNotificationBroadcast(totalImageCount, totalVideoCount, totalDocCount, 
					docMimeTypeMap.size() + mediaMimeTypeMap.size());
		}
	}

	
}
