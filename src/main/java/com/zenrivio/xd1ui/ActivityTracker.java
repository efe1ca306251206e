/*
 * Watches activity lifecycle callbacks to find when the app as a whole comes to the foreground or
 * goes to the background. Start, stop, resume and pause events are counted in static counters that
 * the static isStarted and isResumed queries compare. On the first start with no activity resumed
 * it opens an analytics session, requests a "sessionStarts" update, registers CSP receivers and
 * sends a local broadcast. When the last activity stops outside a configuration change it closes
 * the session with "sessionEnds". The inForeground flag is true while a foreground report is still
 * due, and false after one has been sent.
 */
package com.zenrivio.xd1ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.core.csp.CspManager;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.telemetry.services.UpdateDeviceSession;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks{
	/**
	 * The counters are static so the static queries can read them; the constructor sets them back
	 * to zero.
	 */
	private static int resumedCount;
	private static int pausedCount;
	private static int startedCount;
	private static int stoppedCount;
    /**
     * Starts true so the first qualifying start reports the foreground, and is set true again when
     * the app goes to the background.
     */
    private static boolean inForeground;
    private static final String TAG = ActivityTracker.class.getSimpleName();

	public static boolean isStarted(){
		// An activity counts as visible while starts outnumber stops: for example 3 starts and 2
		// stops gives true.
		return startedCount>stoppedCount;
	}
	public static boolean isResumed(){
		return resumedCount>pausedCount;
	}
	public ActivityTracker() {
		resumedCount = 0;
		pausedCount = 0;
		startedCount = 0;
		stoppedCount = 0;
        inForeground = true;
	}
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}
	@Override
	public void onActivityDestroyed(Activity activity) {
	}
	@Override
	public void onActivityPaused(Activity activity) {
		pausedCount++;
	}
	@Override
	public void onActivityResumed(Activity activity) {
		resumedCount++;
	}
	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}
	@Override
	public void onActivityStarted(Activity activity) {
		startedCount++;
		// On launch the counts are started 1, stopped 0, resumed 0 and paused 0, so this fires.
		// When activity A opens B, A has paused, so resumed equals paused when B starts, but the
		// flag is already false, so nothing is reported a second time.
		if((resumedCount == pausedCount) && isStarted() && inForeground) {
			LogRouter.info(TAG, "Application is coming to Foreground " + activity );
			inForeground = false;
            AnalyticsManager.getInstance(activity).trackSession(true);
			UpdateDeviceSession.requestSessionUpdate(activity.getApplicationContext(),"sessionStarts");
            CspManager.getInstance(activity).registerReceivers();
			Intent intent = new Intent("com.zenrivio.xd1ui.appforeground");
			intent.putExtra("action_type",4);
			LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
		}
	}
	@Override
	public void onActivityStopped(Activity activity) {
		stoppedCount++;
		// Fires once no activity is resumed or started, unless the activity is being recreated for a
		// configuration change, and reports the end of the session.
		if(!isResumed() && !isStarted() && !activity.isChangingConfigurations()){
			LogRouter.info(TAG, "Application is going to Background");
			// Arms the flag so the next qualifying start reports a return to the foreground.
			inForeground = true;
            AnalyticsManager.getInstance(activity).trackSession(false);
			UpdateDeviceSession.requestSessionUpdate(activity.getApplicationContext(),"sessionEnds");
		}
	}
}
