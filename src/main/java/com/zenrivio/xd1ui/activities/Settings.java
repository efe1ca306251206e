/*
 * Shows and saves sync settings inside the side-menu layout. It reads the device name, owner name,
 * mobile-data flag and low-battery flag from SyncStateManager into the views. On save it writes
 * the radio and checkbox state back, broadcasts a local sync request when a network is available,
 * and opens the gallery. Menu selections other than gallery and sources only close the menu.
 * initMenu is given the layout id, and the views are looked up only after that call.
 */
package com.zenrivio.xd1ui.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.FontLoader;
import com.zenrivio.xd1Base.MenuBaseActivity;
import com.zenrivio.xd1ui.ResourceIds;

public class Settings extends MenuBaseActivity implements MenuBaseActivity.MenuItemListener
{

	private TextView deviceNameView;
	private ImageView mainMenuButton;
	private TextView shareFeedbackView;
	private RadioGroup connectionRadioGroup;
	private RadioButton mobileRadioButton;
	private RadioButton wifiRadioButton;
	private CheckBox batteryCheckBox;
	private TextView sharingStatusView;
	private TextView guideView;
	private TextView aboutView;
	private TextView appVersionView;
	private TextView versionView;
	private TextView settingsHeadingView;
	private Button saveButton;
	/**
	 * Copy of the stored low-battery flag used only to seed the checkbox; saving reads the
	 * checkbox, not this field.
	 */
	private boolean batteryOptimizationEnabled;
	
	
	private void applyFonts()
	{
		Typeface customFont = FontLoader.loadFont(this, ResourceIds.StyleRes.intelclear_rg);
		if (customFont != null)
		{
			deviceNameView.setTypeface(customFont);
			shareFeedbackView.setTypeface(customFont);
			wifiRadioButton.setTypeface(customFont);
			mobileRadioButton.setTypeface(customFont);
			batteryCheckBox.setTypeface(customFont);
			saveButton.setTypeface(customFont);
			settingsHeadingView.setTypeface(customFont);
			sharingStatusView.setTypeface(customFont);
			guideView.setTypeface(customFont);
			// Only the about heading gets the bold style.
			aboutView.setTypeface(customFont, Typeface.BOLD);
			appVersionView.setTypeface(customFont);
			versionView.setTypeface(customFont);
		}
	}

	@Override
	public int getSelectedPosition()
	{
		// Fixed menu position reported to MenuBaseActivity for this screen.
		return 4;
	}

	@Override
	public void onMenuItemSelected(String item)
	{
		// Items are matched by their displayed text, so each comparison loads the string resource;
		// an unmatched string does nothing.
		if (item.equals(getResources().getString(ResourceIds.StringRes.GALLERY)))
		{
			ActivityLauncher.startGallery(getApplicationContext(), 0, false);
		}
		else if (item.equals(getResources().getString(ResourceIds.StringRes.SOURCES)))
		{
			// Sources replaces this screen, while the gallery is launched without finishing it.
			startActivity(new Intent(getApplicationContext(), SourcesTab.class));
			finish();
		}
		else if (item.equals(getResources().getString(ResourceIds.StringRes.SETTINGS)))
		{
			closeMenu();
		}
		else if (item.equals(getResources().getString(ResourceIds.StringRes.DOCS)))
		{
			closeMenu();
		}
		else if (item.equals(getResources().getString(ResourceIds.StringRes.FAVORITES)))
		{
			closeMenu();
		}
	}



	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AnalyticsManager.getInstance(getApplicationContext()).trackActivityStart(this);	
		super.initMenu(ResourceIds.LayoutRes.settings, this);
		// Declared final so that the save listener below can use it.
		final SyncStateManager syncState = SyncStateManager.getInstance(getApplicationContext());
		
		batteryOptimizationEnabled = syncState.isDonotSyncLowBattery();

	
		shareFeedbackView = (TextView) findViewById(ResourceIds.IdRes.share_feedback);
		mainMenuButton = (ImageView) findViewById(ResourceIds.IdRes.MainMenu);
		shareFeedbackView.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(Settings.this, FeedBackScreen.class));
			}
		});
		mainMenuButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openMenu();
			}
		});
		deviceNameView = (TextView) findViewById(ResourceIds.IdRes.devicename);
		deviceNameView.setText(syncState.getDeviceName());
		
		connectionRadioGroup = (RadioGroup) findViewById(ResourceIds.IdRes.wifi_mob);
		wifiRadioButton	  = (RadioButton) findViewById(ResourceIds.IdRes.setting_wifi_section);
		mobileRadioButton	= (RadioButton) findViewById(ResourceIds.IdRes.setting_wifi_or_mob);
		// When mobile-data download is enabled the setting_wifi_section button is checked,
		// otherwise setting_wifi_or_mob. The save handler maps them back the same way, so a stored
		// true comes back as true.
		if (syncState.isDownloadOnMobileDataEnabled())
		{
			wifiRadioButton.setChecked(true);
		}
		else
		{
			mobileRadioButton.setChecked(true);
		}
		
		batteryCheckBox	= (CheckBox) findViewById(ResourceIds.IdRes.setting_battery_section);
		batteryCheckBox.setChecked(batteryOptimizationEnabled);
		
		sharingStatusView = (TextView) findViewById(ResourceIds.IdRes.sharingstatus);
		sharingStatusView.setText(syncState.getOwnerName());
		guideView = (TextView) findViewById(ResourceIds.IdRes.guide);
		aboutView = (TextView) findViewById(ResourceIds.IdRes.about);
		appVersionView = (TextView) findViewById(ResourceIds.IdRes.appversion);
		versionView = (TextView) findViewById(ResourceIds.IdRes.version);
		settingsHeadingView = (TextView) findViewById(ResourceIds.IdRes.settings_heading);
		
		saveButton = (Button) findViewById(ResourceIds.IdRes.saveSettings);
		
		saveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// If neither button is checked, the stored mobile-data flag is left unchanged.
				if(connectionRadioGroup.getCheckedRadioButtonId() == ResourceIds.IdRes.setting_wifi_section)
				{
					syncState.setDownloadOnMobileData(true);
				}
				else if(connectionRadioGroup.getCheckedRadioButtonId() == ResourceIds.IdRes.setting_wifi_or_mob)
				{
					syncState.setDownloadOnMobileData(false);
				}
				syncState.setDonotSyncLowBattery(batteryCheckBox.isChecked());
				// Without a network the settings are still saved, but no broadcast is sent.
				if (NetworkHelper.isNetworkAvailable(getApplicationContext(), false))
				{
					// ask the sync service to apply the new settings
					Intent requestSyncIntent = new Intent("Sync_RESULT");
					requestSyncIntent.putExtra("LocalSyncOperationType", 4);
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(requestSyncIntent);
				}
				
				// The gallery opens after every save, whether or not the broadcast was sent.
				ActivityLauncher.startGallery(getBaseContext(), 0, false);
			}
		});
		applyFonts();
		// If the package lookup throws, versionView keeps its layout text and the error is logged.
		try
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionView.setText(pInfo.versionName);

		}
		catch (PackageManager.NameNotFoundException e1)
		{
			ExceptionLogger.logException("PackageInfo", e1);
		}
	}
	@Override
	protected void onDestroy()
	{
		AnalyticsManager.getInstance(getApplicationContext()).trackActivityEnd(this);
		super.onDestroy();
	}
}
