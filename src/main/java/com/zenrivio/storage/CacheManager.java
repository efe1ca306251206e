/*
 * Keeps a single process-wide cache manager: getInstance builds it once and runs init(), which
 * creates a "remote" folder under the app's internal files directory. getCachePath joins a file
 * name onto the base class's local directory.
 */
package com.zenrivio.storage;

import android.content.Context;

import com.zenrivio.logging.LogRouter;

import java.io.File;

public class CacheManager extends CacheBase {

    private static final String TAG = CacheManager.class.getSimpleName();

    private static CacheManager instance = null;
    protected static Object lock = new Object();

    private CacheManager(Context ctx) {
        context = ctx;
    }

    /**
     * Synchronized so that two first calls cannot each build and initialise an instance. Later
     * calls only fill in context again when it has become null.
     */
    public synchronized static CacheManager getInstance(Context ctx) {

        if (instance == null) {
            LogRouter.debug(TAG, " mInstance is null");
            instance = new CacheManager(ctx.getApplicationContext());
            instance.init();
        } else if (instance.context == null) {
            instance.context = ctx;
        }
        return instance;
    }

    public String getCachePath(String fileName) {
        return getLocalDir().getAbsolutePath() + File.separator + fileName;
    }

    @Override
    protected void init() {

        LogRouter.debug(TAG, "init CacheMgr");
        // setup root dir
        String path = context.getFilesDir().getAbsolutePath() + "/remote";
        rootDir = new File(path);
        if (!rootDir.exists()) {
            rootDir.mkdir();
        }
    }

    public File getRemoteDir() {
        File cacheDir = new File(context.getFilesDir().getAbsolutePath()
             + "/remote/");
        return cacheDir;
    }
}
