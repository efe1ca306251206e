/*
 * Gathers the paths of a public folder, such as Download or DCIM, across the storage roots the
 * device reports, and hands the set to SyncStateManager.deleteIds. Roots come from the
 * EXTERNAL_STORAGE, SECONDARY_STORAGE and EMULATED_STORAGE_TARGET environment variables. A root's
 * candidate path is kept only when both the root and the folder exist.
 */
package com.zenrivio.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.zenrivio.logging.LogRouter;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class StorageFolders {
    private static final String LOG_TAG = StorageFolders.class.getSimpleName();

    private static final Pattern SLASH_PATTERN = Pattern.compile("/");

    public final static String DCIM_DIR = File.separator +  "DCIM" ;
    public final static String DOWNLOAD_DIR = File.separator + "Download" ;

    /**
     * Adds the Download and DCIM folders of all storages
     */
    public static void syncDefaultFolders(Context context) {
        addSyncFolder(context , Environment.DIRECTORY_DOWNLOADS,DOWNLOAD_DIR);
        addSyncFolder(context, Environment.DIRECTORY_DCIM,DCIM_DIR);
     }




    public static void addSyncFolder(Context context,String defaultPath,String relativePath) {
        SyncStateManager mgr = SyncStateManager.getInstance(context);

        Set<String> paths = new HashSet<>();
        // The platform's own public folder is always included, even if it does not exist.
        paths.add(Environment.getExternalStoragePublicDirectory(defaultPath).toString());
        String[] roots = getExternalStorageRoots();
        if(roots != null){
            for (String root : roots) {
                File rootDir = new File(root);
                if (rootDir.exists()) {
                    // Example: root /storage/sdcard1 with /Download gives
                    // /storage/sdcard1/Download.
                    String downloadRoot = root + relativePath;
                    File file = new File(downloadRoot);
                    if (file.exists()) {
                        paths.add(downloadRoot);
                        LogRouter.debug(LOG_TAG,"Syncing folder = "+downloadRoot);
                    }
                }

            }
        }
        // Because paths is a set, a root that yields the same string as the public directory adds
        // no duplicate; only exact strings are compared.
        mgr.deleteIds(paths);
    }

    public static String[] getExternalStorageRoots() {
        Set<String> storagePaths = new HashSet<>();
        String externalStorage = System.getenv("EXTERNAL_STORAGE");
        String secondaryStorage = System.getenv("SECONDARY_STORAGE");
        String emulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");

        // Without an emulated target, the primary root is EXTERNAL_STORAGE, or /storage/sdcard0
        // when that variable is unset or empty.
        if (TextUtils.isEmpty(emulatedStorageTarget)) {

            if (TextUtils.isEmpty(externalStorage)) {
                storagePaths.add("/storage/sdcard0");
            } else {
                storagePaths.add(externalStorage);
            }
        } else {
            String mExternalStorageAndroidDataDir = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Keep the last path segment only if it is a number (the user id)
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                String[] folders = SLASH_PATTERN.split(path);
                String lastFolder = folders[folders.length - 1];
                boolean isDigit = false;
                try {
                    Integer.valueOf(lastFolder);
                    isDigit = true;
                } catch (NumberFormatException ignored) {}
                // Example: an external storage path of /storage/emulated/0 gives segment 0, so the
                // root becomes the emulated target plus /0; a non-numeric segment keeps the bare
                // target.
                mExternalStorageAndroidDataDir = isDigit ?
                        lastFolder :
                        "";
            }
            if (TextUtils.isEmpty(mExternalStorageAndroidDataDir)) {
                storagePaths.add(emulatedStorageTarget);
            } else {
                storagePaths.add(emulatedStorageTarget
                        + File.separator
                        + mExternalStorageAndroidDataDir);
            }
        }

        // Each entry of the path-separator list, for example /storage/sdcard1:/storage/usb,
        // becomes its own root.
        if (!TextUtils.isEmpty(secondaryStorage)) {
            // All Secondary SD-CARDs split into array
            Collections.addAll(storagePaths, secondaryStorage.split(File.pathSeparator));
        }

        // Set order is undefined, so callers get the roots in no fixed order.
        return storagePaths.toArray(new String[storagePaths.size()]);

    }


}
