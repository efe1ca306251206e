package com.zenrivio.source.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zenrivio.logging.LogRouter;
import com.zenrivio.source.FileEntity;
import com.zenrivio.storage.DataHolder;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.storage.ThumbnailviewEntity;
import com.zenrivio.utils.DateBuckets;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * <p>
 * Utility functions for creating and publishing data to gallery view.
 * </p>
 * 
 */
public class ExternalUtils {

	public static final boolean WAIT_FOR_LOCAL = false;

	/**
	 * <p>
	 * Gets collection of files and publish them to gallery view.
	 * </p>
	 * 
	 * @param context
	 *            context of application.
	 * @param fileEntities
	 *            a collection of {@link FileEntity}
	 */
	public static void notifyGalleryView(Context context,
			List<FileEntity> fileEntities) {
		List<ThumbnailviewEntity> docList = new ArrayList<ThumbnailviewEntity>();
		List<ThumbnailviewEntity> photoList = new ArrayList<ThumbnailviewEntity>();
		// fileEntities must not be null. Each entity gets its own bucket, so items with the same
		// date are not merged here.
		for (FileEntity fileEntity : fileEntities) {
			ThumbnailList fileThumb = fileEntity.toGalleryItem();
			ThumbnailviewEntity bucket = new ThumbnailviewEntity();
			// The bucket label and start time come from the entity's last modified time.
			DateBuckets.Bucket bsrc = DateBuckets.bucketForString(fileEntity
					.getLastModifiedTime());
			bucket.date = bsrc.label;
			bucket.startDate = bsrc.startMillis;

			bucket.getThumbnailList().add(fileThumb);
			fileThumb.operation = "update";
			LogRouter.verbose("GoogleDrive", "Adding file " + fileThumb.fileName
					+ " databucket:" + bucket.date);
			if (fileThumb.isDoc) {
				docList.add(bucket);
			} else {
				photoList.add(bucket);
			}
		}

		Intent intent = new Intent("update_gallery_view");
		intent.putExtra("action_type", 3);
		// The list is kept in DataHolder and only its key goes in the intent, so receivers must
		// look it up there.
		intent.putExtra("data_key", DataHolder.put(photoList));
		// LocalBroadcastManager delivers only to receivers registered in this process.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * <p>
	 * Asks gallery view to reload local data.
	 * </p>
	 * 
	 * @param context
	 *            context of application.
	 */
	public static void notifyGalleryView(Context context) {
		LogRouter.debug("ExternalUtils", "notifyGalleryView");
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				new Intent("reload_local_data"));
	}

	/**
	 * <p>
	 * Gets cacheKey.
	 * </p>
	 * 
	 * @param cloudObject
	 *            {@link FileEntity}
	 * @param idPrefix
	 *            file id prefix.
	 * @return cache key.
	 */
	public static String getCacheFileName(FileEntity cloudObject, String idPrefix) {
		// The name joins the prefix and the file id, as the fetchers name their cache files.
		String fileId = idPrefix + "_" + cloudObject.getFileId();
		return fileId;
	}

	/**
	 * <p>
	 * get current user name.
	 * </p>
	 * 
	 * @param context
	 *            context of application
	 * @return user name.
	 */
	public static String getUserContext(Context context) {
		return SyncStateManager.getExistingInstance(context).getOwnerName();
	}

	/**
	 * <p>
	 * Sends broadcast to do file sync with server.
	 * </p>
	 * 
	 * @param context
	 *            context of application.
	 */
	public static void sendBroadCastToSyncFilesWithServer(Context context) {
		Intent intent = new Intent("Sync_RESULT");
		intent.putExtra("LocalSyncOperationType", 1);

		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * <p>
	 * Local source sync is not waited for.
	 * </p>
	 * 
	 * @param context
	 *            context of application.
	 * @return always true.
	 */
	public static boolean isLocalSourceSyncCompleted(Context context) {
		return true;
	}

	private static final String DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * Returns null for empty or unparseable input, and otherwise only the date part in yyyy-MM-dd
	 * form.
	 */
	public static String getCommonDateFormat(String lastModifiedTime) {
		String commonDateFormat = null;
		if (!TextUtils.isEmpty(lastModifiedTime)) {
			Date lmtDate = DateBuckets.parseDate(lastModifiedTime);
			if (lmtDate != null) {
				// A new SimpleDateFormat is made on each call because instances are not
				// thread-safe.
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT,
						Locale.getDefault());

				commonDateFormat = sdf.format(lmtDate);
			}
		}

		return commonDateFormat;
	}
}
