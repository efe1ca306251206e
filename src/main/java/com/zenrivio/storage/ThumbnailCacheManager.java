package com.zenrivio.storage;

import android.content.Context;

import com.zenrivio.logging.LogRouter;

import java.io.File;

/**
 * Cached Thumbnail List
 * 
 */
public class ThumbnailCacheManager extends CacheBase {

	private static final String LOG_TAG3 = ThumbnailCacheManager.class
			.getSimpleName();
	private static volatile ThumbnailCacheManager instance = null;
	protected static Object lock = new Object();

	private ThumbnailCacheManager(Context context) {
		this.context = context;
	}

	/**
	 * Returns the shared instance, creating it when needed
	 * 
	 * @param context
	 *            context
	 * @return the thumbnail cache manager
	 */
	public synchronized static ThumbnailCacheManager getInstance(Context context) {
		// The first call keeps the application context and creates the root folder. Later calls
		// ignore the argument unless the stored context is null.
		if (instance == null) {
			LogRouter.debug(LOG_TAG3, " mInstance is null");
			ThumbnailCacheManager created = new ThumbnailCacheManager(context.getApplicationContext());
			created.init();
			instance = created;
		} else if (instance.context == null) {
			instance.context = context;
		}
		return instance;
	}

	/**
	 * Returns the shared instance if it was already created
	 * 
	 * @param context
	 *            context
	 * @return the thumbnail cache manager or null
	 */
	public static ThumbnailCacheManager getInstanceIfPresent(Context context) {
		// Never creates the instance; returns null before the first getInstance call. This method
		// is not synchronized.
		if (instance != null && instance.context == null) {
			instance.context = context;
		}
		return instance;
	}

	/**
	 * Creates the thumbnail folder
	 */
	@Override
	protected void init() {
		LogRouter.debug(LOG_TAG3, "init CacheMgr");
		// Root is <files dir>/thumb; mkdir needs the files dir to exist.
		String dirPath = context.getFilesDir().getAbsolutePath() + "/thumb";
		rootDir = new File(dirPath);
		if (!rootDir.exists()) {
			rootDir.mkdir();

		}
	}
}
