/*
 * Shows an about screen. It fills a version label from the installed package's versionName. A tap
 * on either of two rows opens WebViewActivity with a header title and a URL, and a tap on the back
 * image finishes the activity. onCreate reports the start to AnalyticsManager, inflates the layout
 * and only then calls initViews, because the view lookups need that layout. onDestroy reports the
 * end before the superclass teardown. The activity is the click listener for all three views, and
 * onClick tells them apart by view id.
 */
package com.zenrivio.xd1ui.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.xd1Base.MenuBaseActivity;
import com.zenrivio.xd1ui.ResourceIds;

public class AboutSettings extends MenuBaseActivity implements View.OnClickListener{

    /**
     * Tag passed to ExceptionLogger when the package lookup below fails.
     */
    private static final String TAG2 = AboutSettings.class.getSimpleName();

    private TextView buildVersionView;
    private RelativeLayout termsOfUseWrap, openSourceWrap;
    private ToggleButton anonymousUsageToggle;
    private ImageView backButton;


    @Override
    public int getSelectedPosition() {
        // Fixed position value handed to MenuBaseActivity; the other activities here return -2, 2
        // and 3.
        return -3;
    }

    /**
     * initialize your views.
     */
    public void initViews () {
        buildVersionView = (TextView) findViewById(ResourceIds.IdRes.build_version);
        termsOfUseWrap = (RelativeLayout) findViewById(ResourceIds.IdRes.TermsOfUse_wrap);
        openSourceWrap =  (RelativeLayout) findViewById(ResourceIds.IdRes.openSource_wrap);
        anonymousUsageToggle =  (ToggleButton) findViewById(ResourceIds.IdRes.anonymous_usage_info_toggler);
        backButton = (ImageView) findViewById(ResourceIds.IdRes.back);
        // Looks up the app's own package with flags 0; on NameNotFoundException the label keeps
        // its layout text and the failure is only logged.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            String  version = pInfo.versionName;

            buildVersionView.setText(String.valueOf(version));
        } catch (PackageManager.NameNotFoundException e) {
            ExceptionLogger.logException(TAG2, e);
        }

        // Reached whether or not the version lookup threw, because the catch above handles the
        // exception, so the three views always get their click listener.
        backButton.setOnClickListener(this);
        termsOfUseWrap.setOnClickListener(this);
        openSourceWrap.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Both web branches send the same two extras, "header" and "url", to WebViewActivity; a
        // click from any other id not matched here, apart from back, does nothing.
        if(view.getId() == ResourceIds.IdRes.TermsOfUse_wrap) {
            Intent webIntent = new Intent(this, WebViewActivity.class);
            webIntent.putExtra("header" ,getResources().getString(ResourceIds.StringRes.Settings_about_Terms_of_Use));
            webIntent.putExtra("url" ,"http://home.vendor.example/root/campaign.aspx?cid=151727");
            startActivity(webIntent);
        } else if(view.getId() == ResourceIds.IdRes.openSource_wrap) {
            Intent webIntent = new Intent(this, WebViewActivity.class);
            webIntent.putExtra("header" ,getResources().getString(ResourceIds.StringRes.Settings_about_open_source));
            webIntent.putExtra("url" ,"http://www.vendor.example/common/privacy/english/index.htm");
            startActivity(webIntent);
        } else if(view.getId() == ResourceIds.IdRes.back) {
            finish();
        }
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
		setContentView(ResourceIds.LayoutRes.about_settings);

        // Must follow setContentView, since findViewById only finds views of the inflated
        // about_settings layout.
        initViews();

        // anonymousUsageToggle is only assigned inside initViews, so this listener must be
        // attached after that call.
        anonymousUsageToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

            }

        });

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
