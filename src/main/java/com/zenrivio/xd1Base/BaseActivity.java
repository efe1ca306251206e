/*
 * Base for activities: sets orientation by device type, installs a crash handler and keeps one
 * reusable progress dialog. While the activity is started, it also listens for a local
 * force-upgrade broadcast that opens ForceUpgradeActivity. The receiver is registered in onStart
 * and removed in onStop, so only started activities react to it.
 */
package com.zenrivio.xd1Base;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;

import com.zenrivio.logging.CrashLogHandler;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.resources.Resources2.Bools;
import com.zenrivio.resources.Resources2.Layouts;

public abstract class BaseActivity extends FragmentActivity {
    private static final String TAG = BaseActivity.class.getSimpleName();
    private ProgressDialog progressDialog = null;
    protected Resources resources;
    /**
     * Passes on the broadcast's isForceUpgrade flag (false when absent) and its newVersion string
     * to ForceUpgradeActivity.
     */
    private BroadcastReceiver upgradeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context mContext, Intent mIntent) {
            Intent intent = new Intent(mContext, ForceUpgradeActivity.class);
            intent.putExtra("isForceUpgrade", mIntent.getBooleanExtra("isForceUpgrade", false));
            intent.putExtra("newVersion", mIntent.getStringExtra("newVersion"));
            startActivity(intent);
        }
    };

    private void registerUpgradeReceiver() {
        // Registration errors are caught and logged rather than thrown, so onStart still
        // completes.
        try {
            LocalBroadcastManager.getInstance(this).registerReceiver(upgradeReceiver,
                    new IntentFilter("com.xd1.force.upgrade.receiver"));
        } catch (Exception ex) {
            LogRouter.info(TAG, "Error while registering mReceiver" + ex);
        }
    }

    private void unregisterUpgradeReceiver() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(upgradeReceiver);
        } catch (Exception ex) {
            LogRouter.info(TAG, "Error while unregistering mReceiver" + ex);
        }
    }

	/**
	 * resources is assigned in onCreate, so this only works after onCreate has run.
	 */
	protected Drawable loadDrawable(int resourceId) {
		return resources.getDrawable(resourceId);
	}

	public void hideProgress() {
		if (progressDialog != null) {

			// hide keeps the dialog object, so showProgress can show it again; the dialog is only
			// released in onDestroy.
			progressDialog.hide();
		}

	}

	public void showProgress(String msg) {
		// The dialog is created and given its custom layout once; later calls reuse it and only
		// change the message. It is made non-cancelable on every call, so it has to be closed
		// through hideProgress or by destroying the activity.
		if (this.progressDialog == null) {
			this.progressDialog = new ProgressDialog(this);
			progressDialog.show();
			progressDialog.setContentView(Layouts.progress_dialog_layout);
		}

		progressDialog.setCancelable(false);
		progressDialog.setMessage(msg);
		progressDialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content view is set, and doing it first
		// covers that.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		resources = getResources();

        // Replaces the process-wide default handler each time any subclass is created.
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler());
		if (getResources().getBoolean(Bools.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

	}

    @Override
    protected void onStart() {
        super.onStart();
        registerUpgradeReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterUpgradeReceiver();
    }

}
