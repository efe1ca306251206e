/*
 * Keeps one CacheBase instance, created on the first getInstance call, whose root folder is mCloud
 * inside the app's internal files directory; the local folder and all device subfolders live under
 * it.
 */
package com.zenrivio.storage;

import android.content.Context;

import com.zenrivio.logging.LogRouter;

import java.io.File;

/**
 * Cloud Cache Manager 
 * 
 */
public class CloudCacheManager extends CacheBase{

	private static final String LOG_TAG2 = CacheManager.class.getSimpleName();
	private static CloudCacheManager instance = null;
	protected static Object lock = new Object();

	private CloudCacheManager(Context context) {
		this.context = context;
	}

	public synchronized static CloudCacheManager getInstance(Context context) {
		if (instance == null) {
			LogRouter.debug(LOG_TAG2, " mInstance is null");
			// Keeping the application context stops the singleton from holding the caller's
			// short-lived context, and init must run before the root is used.
			instance = new CloudCacheManager(context.getApplicationContext());
			instance.init();
		} else if (instance.context == null) {
			instance.context = context;
		}
		return instance;
	}

	@Override
	protected void init() {
		LogRouter.debug(LOG_TAG2, "init CloudCacheMgr");
		String dirPath = context.getFilesDir().getAbsolutePath() + "/mCloud";

		rootDir = new File(dirPath);
		if (!rootDir.exists()) {
			rootDir.mkdir();

		}
	}
}
