/*
 * Shows the signed-in owner's name with a sign-out button. On creation it starts the folder
 * monitor and, conditionally, the device sync service. Signing out marks the state as
 * unauthenticated, stops that monitor, opens SignInSignUPScreen and finishes this activity so it
 * is left off the back stack.
 */
package com.zenrivio.xd1ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.core.services.DeviceSyncService;
import com.zenrivio.core.services.FoldersMonitorService;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.xd1Base.BaseActivity;
import com.zenrivio.xd1ui.ResourceIds;

public class SignOutScreen extends BaseActivity implements View.OnClickListener {
    TextView userLabel;
    Button signOutButton;
    private static final String logTag = SignOutScreen.class.getSimpleName();
    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceIds.IdRes.btnsignout) {
            // Authentication is cleared before the monitor stops and navigation starts.
            SyncStateManager.getInstance(getApplicationContext()).setAuthenticated(false);
            Intent signinIntent = new Intent(SignOutScreen.this, SignInSignUPScreen.class);
            stopService(new Intent(this, FoldersMonitorService.class));
            startActivity(signinIntent);
            SignOutScreen.this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsManager.getInstance(getApplicationContext()).trackActivityStart(this);
        setContentView(ResourceIds.LayoutRes.signout);
        userLabel = (TextView) findViewById(ResourceIds.IdRes.txtuser);
        userLabel.setText("User: "+ SyncStateManager.getInstance(this).getOwnerName());
        signOutButton = (Button) findViewById(ResourceIds.IdRes.btnsignout);
        signOutButton.setOnClickListener(this);
        // The entry keyed by the external storage path is removed before the folder monitor
        // service is started.
        SyncStateManager.getInstance(getApplicationContext()).removeEntryById(Environment.getExternalStorageDirectory().toString());
        this.startService(new Intent(this, FoldersMonitorService.class));
        LogRouter.debug(logTag, "Sync folder ="+ Environment.getExternalStorageDirectory().toString());

        // DeviceSyncService starts only while feedback has not been promoted, and its intent
        // carries an Auth extra.
        if(!SyncStateManager.getInstance(this).isFeedbackPromoted()) {
             this.startService(new Intent(this, DeviceSyncService.class).putExtra("Auth", "Xd1-secret-intent"));
        }
    }

    @Override
    protected void onDestroy() {
        // Ends the analytics tracking that was begun in onCreate.
        AnalyticsManager.getInstance(getApplicationContext()).trackActivityEnd(this);
        super.onDestroy();

    }

}
