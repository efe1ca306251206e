/*
 * Sets up the process at startup: installs a crash handler, picks a logger according to the stored
 * logging setting, registers ActivityTracker and starts two services. Then it logs the app version
 * and creates the SourceFactory on a background thread. onTerminate shuts that factory down.
 */
package com.zenrivio.xd1ui;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zenrivio.core.services.ServiceMgr;
import com.zenrivio.csplogging.CspEventLogger;
import com.zenrivio.logging.CrashLogHandler;
import com.zenrivio.logging.FileLogger;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.xd1.ui.services.XD1UIService;

/**
 *	Application class for XD1.
 */
public class XD1Application extends Application {


	@Override
	public void onCreate() {
		SyncStateManager syncStateManager = SyncStateManager.getInstance(getApplicationContext());
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler());
        // With logging on, the logger is built and set on a new thread, so it is not sure to be in
        // place when the version line below is logged.
        if(syncStateManager.isLoggingEnabled()){
        	new Thread(new Runnable() {
					@Override
					public void run() {
						LogRouter.setLogger(new CspEventLogger(new FileLogger(getApplicationContext()),getApplicationContext()));
						
					}
				}).start();
        }else{
        	LogRouter.setLogger(new FileLogger(this));
        }
        // Registered here, before any activity is created, so the tracker's counters begin at
        // zero.
        registerActivityLifecycleCallbacks(new ActivityTracker());	
        syncStateManager.getNativeUdt(); 
        startService(new Intent(this,XD1UIService.class));
        startService(new Intent(this,ServiceMgr.class));
		super.onCreate();
		try {
			// Flags of 0 ask for no extra package details; only the version fields are read.
			int flags = 0;
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(),
					flags);
			int version = info.versionCode;
			String versionName = info.versionName;
			// Version code and name are joined by a dot: code 12 with name "1.2" logs "[12.1.2]".
			LogRouter.warn("AppVersion", "Application version = [" + version
					+ "." + versionName + "]");
		} catch (PackageManager.NameNotFoundException e) {
			ExceptionLogger.logException("AppVersion", e);
		}
		// The factory is created off the main thread so its setup does not delay startup.
		new Thread(new Runnable() {
			@Override
			public void run() {
				SourceFactory.getFactory(getApplicationContext());
			}
		}).start();
		
	}
	

	@Override
	public void onTerminate() {
			super.onTerminate();
			SourceFactory.getFactory(this.getApplicationContext()).shutdown();
	}
	
}
