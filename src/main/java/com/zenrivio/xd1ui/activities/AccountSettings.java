/*
 * Shows an account screen with the owner name from SyncStateManager in a text view and closes when
 * the back image is tapped. The start and end of the activity are reported to AnalyticsManager in
 * onCreate and onDestroy.
 */
package com.zenrivio.xd1ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.xd1Base.MenuBaseActivity;
import com.zenrivio.xd1ui.ResourceIds;

public class AccountSettings extends MenuBaseActivity implements View.OnClickListener{

    ImageView backButton;
    TextView emailView;

    @Override
    public int getSelectedPosition() {
        return -2;
    }

    @Override
    public void onClick(View view) {
        // Only the back image registers this listener, so every click here finishes the activity.
        finish();
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        /*
		 * Google Analytics changes START
		 */
		AnalyticsManager.getInstance(getApplicationContext()).trackActivityStart(this);
		/*
		 * Google Analytics changes END
		 */
		setContentView(ResourceIds.LayoutRes.account_settings);

        backButton = (ImageView) findViewById(ResourceIds.IdRes.back);
        emailView = (TextView) findViewById(ResourceIds.IdRes.email_id);
        // Runs after setContentView, because emailView is looked up in the account_settings
        // layout.
        emailView.setText(SyncStateManager.getInstance(getApplicationContext()).getOwnerName());
        backButton.setOnClickListener(this);

	}

	@Override
	protected void onDestroy() {
		/*
		 * Google Analytics changes START
		 */	
		AnalyticsManager.getInstance(getApplicationContext()).trackActivityEnd(this);
		/*
		 * Google Analytics changes END
		 */
		super.onDestroy();
	}

}
