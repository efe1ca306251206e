package com.zenrivio.utils;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.logging.LogRouter;
import com.zenrivio.storage.CacheManager;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailCacheManager;

public class StorageUtils {
	static final String TAG = "StorageUtils";

	/**
	 * The thumbnail cache, file cache and sync state are always cleared. Only the per-profile
	 * database reset depends on strProfileID being non-empty.
	 */
	public static void resetFileCacheData(Context context, String strProfileID) {
		LogRouter.debug(TAG, "resetFileCacheData profileID=" + strProfileID);

		// reset the thumbnail cache
		ThumbnailCacheManager.getInstance(context).reset();

		// reset the cache
		CacheManager.getInstance(context).reset();

		// the sync state should by reset as well
		SyncStateManager ssm = SyncStateManager.getInstance(context);
		
		// only reset the table when the profile ID is known
		if(!TextUtils.isEmpty(strProfileID)) {
			ssm.resetDatabase(strProfileID);
		}
		
		// clear the full fetch state
		ssm.clearSyncState();
		// Both full-fetch counters go back to zero even when the profile ID is null or empty.
		ssm.setFullFetchIndex(0);
		ssm.setFullFetchState(0);
	}
}
