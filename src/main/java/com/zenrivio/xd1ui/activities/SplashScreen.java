/*
 * Shows the splash and records the installed version. In parallel, it asks the server whether an
 * upgrade is needed and passes the answer on as a local broadcast. Once the screen has stayed
 * resumed for one second, it routes to the gallery, device management or sign-in according to
 * stored sync state, then finishes. The route is posted in onResume and removed in onPause, so it
 * only fires while the splash is in front.
 */
package com.zenrivio.xd1ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;

import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.core.notification.NotificationHelper;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.xd1Base.AppUtils;
import com.zenrivio.xd1Base.BaseActivity;
import com.zenrivio.xd1ui.R;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends BaseActivity {
    private static final String TAG = SplashScreen.class.getSimpleName();
    /**
     * This handler and the route field are shared by onResume and onPause, so the same callback
     * instance can be posted and then cancelled.
     */
    private final Handler handler = new Handler();
    private Runnable route;
    /**
     * Fetches the version-check answer off the main thread and broadcasts it from onPostExecute on
     * the main thread. The broadcast is local, so only receivers registered with
     * LocalBroadcastManager in this process get it.
     */
    private class ForceUpgradeTask extends AsyncTask<Void, Void, String> {
        private Context mContext;
        public ForceUpgradeTask () {
            mContext = getApplicationContext();
        }
        @Override
        protected String doInBackground(Void... params) {
            String request = RequestJsonBuilder.getAppVersionInfo(mContext);
            String responseString = null;
            // A null or empty request makes no network call and leaves the response null, which
            // onPostExecute ignores.
            if (request != null && !request.isEmpty()) {
                LogRouter.debug(TAG, "inside splash forceupgrade request = "+request);
                responseString = NetworkHelper.postBytes(getApplicationContext(), NetworkUrlMgr.FORCE_UPGRADE.getUrl(), EncodingUtils.getBytes(request, "UTF-8"), false, false);

            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            LogRouter.debug(TAG,"inside splash forceupgrade response = "+response);
            if(response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Code arrives as a string field and is parsed to an int; any code other than
                    // 0 or 1052 sends no broadcast.
                    int code = Integer.parseInt(jsonObject.getString("Code"));
                    switch (code) {
                        case 0: {
                                String newVersion = jsonObject.getString("NewVersion");
                                String isNewVersionRequired = jsonObject.getString("IsForced");
                                Intent forceUpgradeIntent =new Intent("com.xd1.force.upgrade.receiver");
                                // IsForced is compared case-insensitively, so "TRUE" or "True"
                                // marks the upgrade as forced and any other text gives false.
                                forceUpgradeIntent.putExtra("isForceUpgrade",isNewVersionRequired.equalsIgnoreCase("true")?true:false);
                                forceUpgradeIntent.putExtra("newVersion",newVersion);
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(forceUpgradeIntent);
                            break;
                        }
                        case 1052: {
                            // This answer always forces the upgrade but carries no newVersion
                            // extra.
                            Intent forceUpgradeIntent =new Intent("com.xd1.force.upgrade.receiver");
                            forceUpgradeIntent.putExtra("isForceUpgrade",true);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(forceUpgradeIntent);
                            break;
                        }
                    }
                }catch (JSONException e) {
                    ExceptionLogger.logException("SplashScreen",e);
                }
            }
        }
    }
    /**
     * When the installed version is newer than the stored one, resets the counters and stores the
     * new version. With no version stored yet, the installed one is stored.
     */
    private void unregisterUpgradeReceiver() {
        String appVersion = AppUtils.getVersionName(getApplicationContext());
        String prevVersion = SyncStateManager.getInstance(getApplicationContext()).getStringPref("app.version.previous", null);

        // The first-run case is checked before the comparison, so compareVersions never gets a
        // null stored version. An installed version that is equal to or older than the stored one
        // changes nothing.
        if ((appVersion != null) && (prevVersion == null)) {
            SyncStateManager.getInstance(getApplicationContext()).setStringPref("app.version.previous", appVersion);
        } else if ((appVersion != null) && AppUtils.compareVersions(appVersion, prevVersion) > 0){
            LogRouter.verbose(TAG, "Resetting Feedback trigger points");
            SyncStateManager.getInstance(getApplicationContext()).resetCounters();
            SyncStateManager.getInstance(getApplicationContext()).setStringPref("app.version.previous", appVersion);
        }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        unregisterUpgradeReceiver();

        // THREAD_POOL_EXECUTOR lets the check run alongside other AsyncTasks instead of queuing
        // behind them on the serial default.
        new ForceUpgradeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Runs on the main thread 1000 ms after the splash is resumed, and not while the upgrade
        // screen covers it. finish() follows every branch, so the splash never stays in the back
        // stack.
        route = new Runnable() {
            public void run() {
                // An authenticated user goes to the gallery even when the device-management flag
                // is also set.
                if(SyncStateManager.getInstance(getApplicationContext()).isAuthenticated()){
                    ActivityLauncher.startGalleryFromSplash(SplashScreen.this,
                            0, false, true);
                }else {
                    if(SyncStateManager.getInstance(getApplicationContext()).isInDeviceMgmtScreen() ){
                        ActivityLauncher.startDeviceManagement(SplashScreen.this, 10001);
                    }else {
                        Intent mainIntent = new Intent(SplashScreen.this, SignInSignUPScreen.class);
                        startActivity(mainIntent);
                    }
                }
                finish();
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.splash_screen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        //ignore back press button from splash screen
    }

    @Override
    protected void onResume() {
        super.onResume();
        NotificationHelper.getInstance(getApplicationContext()).cancel(501);
        // Each resume restarts the full delay: a splash paused 600 ms after resuming waits another
        // 1000 ms when it returns.
        handler.postDelayed(route, 1000L);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling here keeps the route from starting screens and finishing the splash while
        // another screen is in front.
        handler.removeCallbacks(route);
    }

}
