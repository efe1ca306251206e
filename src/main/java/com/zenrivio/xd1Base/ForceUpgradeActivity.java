/*
 * Shows an upgrade prompt driven by the intent extras isForceUpgrade, newVersion and exitApp. A
 * non-forced prompt is skipped when the installed version is already at least the advertised one,
 * or when that advertised version was shown before. The last shown version is kept as a number in
 * the "forceUpgrade" preferences. A forced prompt ignores back and outside touches, stays open
 * after opening the store, and on cancel restarts itself in a cleared task flagged exitApp so that
 * the new instance finishes at once.
 */
package com.zenrivio.xd1Base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.logging.LogRouter;
import com.zenrivio.resources.R;

/***
 * Shows the upgrade dialog. Checks the last displayed version before
 * displaying the dialog again
 * 
 */
public class ForceUpgradeActivity extends Activity {
    /**
     * Read from the intent in onCreate and used by both listeners and onBackPressed.
     */
    private boolean isForced = false;
    private static final String logTag = ForceUpgradeActivity.class
            .getSimpleName();

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            if (isForced) {
                Intent intent = new Intent(ForceUpgradeActivity.this,
                        ForceUpgradeActivity.class);
                // CLEAR_TASK with NEW_TASK removes every activity in the task, and the new
                // instance finishes immediately because exitApp is set, so the app closes.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                ForceUpgradeActivity.this.finish();
                intent.putExtra("exitApp", true);
                startActivity(intent);
            } else {
                ForceUpgradeActivity.this.finish();
            }
        }
    };

    private View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            AppUtils.openAppStore(ForceUpgradeActivity.this.getApplicationContext());
            // A forced prompt stays open, so a user returning from the store without upgrading
            // sees it again.
            if (!isForced) {
                ForceUpgradeActivity.this.finish();
            }
        }
    };

    private long getLastShownVersion() {
        SharedPreferences pref = getSharedPreferences("forceUpgrade",
                Context.MODE_PRIVATE);
        // Returns -1 when nothing was saved, which never equals a parsed version, so the first
        // non-forced prompt is not suppressed by this check.
        return pref.getLong("lastShown", -1);
    }

    private long parseVersion(String version) {
        // Dots and any other non-digit characters are removed and the digits read as one number:
        // "2.10.1" becomes 2101.
        return Long.parseLong(version.replaceAll("[^0-9]", ""));
    }

    private void saveLastShownVersion(long lastShown) {
        SharedPreferences pref = getSharedPreferences("forceUpgrade",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putLong("lastShown", lastShown);
        // commit writes synchronously, so the value is stored before the layout is shown.
        edit.commit();
    }

    @Override
    public void onBackPressed() {
        if (!isForced) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Handles the restart made by a forced cancel: the activity closes without showing
        // anything.
        if (getIntent().getBooleanExtra("exitApp", false)) {
            finish();
            return;
        }

        LogRouter.debug(logTag, "inside forceupgrade activity on create");
        isForced = getIntent().getBooleanExtra("isForceUpgrade", false);

        String centralForceVersion = getIntent().getStringExtra("newVersion");

        // The installed version name is read only when a version was advertised.
        String currentManifestVersion = centralForceVersion != null ? AppUtils
                .getVersionName(getApplicationContext()) : null;

        // Without a newVersion extra the checks and the save are skipped and the prompt is always
        // shown.
        if (centralForceVersion != null && currentManifestVersion != null) {
            long force = parseVersion(centralForceVersion);
            // A non-forced dialog is skipped when the installed version is already at least
            // the advertised one or that advertised version was shown before.
            if (!isForced && (AppUtils.compareVersions(centralForceVersion, currentManifestVersion) <= 0
                    || getLastShownVersion() == force)) {
                finish();
                LogRouter.debug(logTag,
                        "inside force upgrade not showing dialog : newVersion="
                                + centralForceVersion
                                + " : currentManifestVersion="
                                + currentManifestVersion);
                return;
            }
            // Saved for forced prompts too, so a later non-forced prompt for the same version (for
            // example 2101 from "2.10.1") is skipped.
            saveLastShownVersion(force);

        }

        setContentView(R.layout.force_upgrade_dialog);
        TextView title = (TextView) findViewById(R.id.tvTitle);
        if (isForced) {
            // Together with the onBackPressed override this leaves the two buttons as the only way
            // out of a forced prompt.
            setFinishOnTouchOutside(false);
            title.setText(getString(R.string.upgrade_content_force_upgrade));
        } else {
            title.setText(getString(R.string.upgrade_content_new_version));
        }

        findViewById(R.id.buttonYes).setOnClickListener(confirmListener);
        findViewById(R.id.buttonCancel).setOnClickListener(cancelListener);

    }
}
