/*
 * Prepares the SDK core at startup. It checks csp.db and migrates it when the SDK version changed
 * or only a legacy copy exists. It then sets the environment and starts the core client, keeping
 * the result in initialized. A numeric version code built from the version name is saved to shared
 * preferences after a plain start or after a successful migration.
 */
package com.zenrivio.csp.utils;

import android.content.Context;

import com.zenrivio.csp.common.Constants;
import com.zenrivio.csp.common.database.CspDatabase;
import com.zenrivio.csp.common.database.DBUtils;
import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.core.McCSPClientImpl;

import java.io.File;

public class CoreUtils {
	
	private static final String TAG = "CoreUtils";
	
	public static boolean initialized = false;
	
	public static boolean InitializeCore(Context context) {
		
		// Both steps open or rename csp.db, so they share one class-wide lock; the nested lock in
		// the integrity check re-enters it without blocking.
		synchronized(CoreUtils.class) {
			performDBIntegrityCheck(context);
		
			performDbUpdgradeIfNeeded(context);
		}
		
		setEnvironment(context);
		
		initialized = McCSPClientImpl.getInstance(context).InitializeCore();
		
		return initialized;
	}
	
	private static boolean UpdateCore(Context context, String oldDBPath, String tempDBPath) {
		
		boolean status = false;
		
		// Returns true only if both the upgrade and the deletion of the temp file succeed; a
		// failed upgrade moves the temp file back to oldDBPath.
		if(McCSPClientImpl.getInstance(context).UpgradeDB(tempDBPath)) {
			Tracer.d(TAG, "DB Upgraded successfully");
			status = FileUtils.deleteFile(tempDBPath);
		} else {
			Tracer.d(TAG, "DB Upgradation fails, so renaming back");
			FileUtils.renameFile(tempDBPath, oldDBPath);
		}
		
		return status;
	}
	
	private static String getTempDBPath(Context context) {
		
		String path = null;
		
		// The temp database is made only to resolve its absolute path in the databases directory;
		// the file is deleted at once, leaving the path as a rename target.
		DBUtils.createTempDB(context, "csptemp.db",
				new String[]{"CREATE TABLE tb_servicediscovery(appid TEXT, routing_params TEXT, sdjson TEXT, ttl TEXT);"});
		File file = context.getDatabasePath("csptemp.db");
		path = file.getAbsolutePath();
		file.delete();
		
		return path;
	}
	
	public static int getVersionCode(final Context context) {
		int version = -1;
		
		try {
			String versionName = CoreUtils.getVersionName();
			
			String[] split = versionName.split("\\.");
			version = Integer.valueOf(split[0]) * 1000 
					+ Integer.valueOf(split[1]) * 100
					+ Integer.valueOf(split[2]) * 10
					+ Integer.valueOf(split[3]) * 1;
		} catch (Exception e) {
			Tracer.e("Constants", "Exception while forming version code for version name " + Constants.SDK_VERSION_NAME + ":" + e.getMessage());
		}
		
		return version;
	}

    public static String getVersionName() {
    	
    	// When the constant still equals this bracketed pattern, a fixed name is stored into it
    	// for every later call.
    	if (Constants.SDK_VERSION_NAME.compareTo("[MAJORVERSION].[MINORVERSION].[BUILDNUMBER].0") == 0) {
    		Constants.SDK_VERSION_NAME = "1.6.0.0";
        }
    	
    	return Constants.SDK_VERSION_NAME;
    }
	
	public static boolean isCoreInitialized(Context context) {
		
		File file = context.getDatabasePath("csp.db");
		
		return (initialized && FileUtils.isFileExist(context, file) && (!SharedPrefUtils.isNewVersion(context)));
	}
	
	private static void performDBIntegrityCheck(Context context) {

		Tracer.i(TAG, "performDBIntegrityCheck() called");
		
		File dbFile = context.getDatabasePath("csp.db");
		if(FileUtils.isFileExist(context, dbFile)) {
			
			CspDatabase db = new CspDatabase();

			try {
				db.openDB(context);
				synchronized(CoreUtils.class) {
					db.doIntegrityCheck(context);
				}
			} catch (Exception e) {
				Tracer.e(TAG, "Exception during DB integrity check : " + e.getMessage());
			} finally {
				db.closeDB();
			}
		}
	}
	
	private static void performDbUpdgradeIfNeeded(Context context) {
		
		String oldDBPath = null, tempDBPath = null;
		
		File oldFile = context.getFileStreamPath("csp.db");
		File newFile = context.getDatabasePath("csp.db");
		
		// After a version change, csp.db in the databases directory is renamed to csptemp.db
		// beside it. Otherwise a legacy csp.db in the files directory is moved to
		// databases/csptemp.db.
		if(FileUtils.isFileExist(context, newFile)) {
			if(SharedPrefUtils.isNewVersion(context)) {
				
				oldDBPath = newFile.getAbsolutePath();
				tempDBPath = oldDBPath.replace("csp.db", "csptemp.db");
				
				FileUtils.renameFile(oldDBPath, tempDBPath);
			}
		} else
		if(FileUtils.isFileExist(context, oldFile)) {
			
			tempDBPath = getTempDBPath(context);
			oldDBPath = tempDBPath.replace("csptemp.db", "csp.db");

			FileUtils.renameFile(oldFile.getAbsolutePath(), tempDBPath);
		}
		
		// After a migration the version code is saved only when UpdateCore returns true.
		if(oldDBPath == null || tempDBPath == null) {
			SharedPrefUtils.setSDKVersion(context, getVersionCode(context));
		} else {
			Tracer.d(TAG, "New Version Detected");
			if(UpdateCore(context, oldDBPath, tempDBPath)) {
				SharedPrefUtils.setSDKVersion(context, getVersionCode(context));
			}
		}
	}
	
	private static boolean setEnvironment(Context context) {
		String mode = EnvUtils.getEnvironment(context);
		return McCSPClientImpl.getInstance(context).SetEnvironment(mode);
	}
}
