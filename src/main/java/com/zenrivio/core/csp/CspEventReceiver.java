package com.zenrivio.core.csp;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.zenrivio.core.CoreConfig;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.utils.ExceptionLogger;

/**
 * Broadcast Receiver for csp core events,
 * this receiver starts a new thread that initializes the core.
 * 
 */
public class CspEventReceiver extends WakefulBroadcastReceiver {
	private static final String TAG = CspEventReceiver.class.getSimpleName();
	
	private static final CspEventReceiver INSTANCE = new CspEventReceiver();
	
	/**
	 * private constructor of CspEventReceiver
	 */
	private CspEventReceiver() {
		
	}
	
	/**
	 * get the singleton instance of CspEventReceiver
	 * @return
	 */
	public static CspEventReceiver getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Initialization runs on a new thread so onReceive returns at once, and every broadcast starts
	 * another thread. The catch covers only starting the thread, not failures inside run.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		try {
			LogRouter.debug(TAG, "CSP event broadcast receiver");
			new Thread(new Runnable() {				
				@Override
				public void run() {
					CoreConfig coreConfig = CoreConfig.getInitializedInstance(context);					
					coreConfig.initialize();
				}
			}).start();
			
		} catch (final Exception e) {
			ExceptionLogger.logException(TAG, e);
		}
	}
}
