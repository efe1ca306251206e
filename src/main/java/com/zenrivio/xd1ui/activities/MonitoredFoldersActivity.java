/*
 * Lists the folder ids held in sync storage and lets the user add one through
 * AddMonitoredFolderActivity. The add button starts that screen with request code 100. A
 * successful result carries the folder name, which is shown in an in-app notification. The list
 * adapter is rebuilt in onStart, so returning from the add screen shows the new folder.
 */
package com.zenrivio.xd1ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.xd1ui.ResourceIds;
import com.zenrivio.xd1ui.data.MonitoredFolderAdapter;
import com.zenrivio.xd1ui.view.HeaderView;
import com.zenrivio.xd1ui.view.NotificationInAppView;

import java.util.List;

public class MonitoredFoldersActivity extends Activity
{

	private SyncStateManager m_Storage;
	private ListView foldersList;
	private NotificationInAppView m_inAppNotification;
	/**
	 * Shows notification
	 * 
	 * @param p_Text text to show
	 */
	public void showNotification(String p_Text)
	{
		m_inAppNotification.show(p_Text, 3000);
	}

	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 100 matches the one used by the add button. data is read without a null
		// check, so the add screen must return an intent carrying folderName with RESULT_OK.
		if (requestCode == 100 && resultCode == Activity.RESULT_OK)
		{
			String folderName = data.getStringExtra("folderName");
			String message = String.format(MonitoredFoldersActivity.this.getResources().getString(ResourceIds.StringRes.msg_folders_added_successfully), folderName);
			showNotification(message);
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// requestWindowFeature has to be called before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.LayoutRes.activity_monitored_folders);
		foldersList = (ListView) findViewById(ResourceIds.IdRes.folderlist);
		m_inAppNotification = (NotificationInAppView) findViewById(ResourceIds.IdRes.notification_in_app);
		m_Storage = SyncStateManager.getInstance(getApplicationContext());
		ImageView button = (ImageView) findViewById(ResourceIds.IdRes.btn_add_folder);
		button.setOnClickListener(new View.OnClickListener()
		{


			@Override
			public void onClick(View v)
			{
				Intent launchFolderBrowser = new Intent(MonitoredFoldersActivity.this,AddMonitoredFolderActivity.class);
				startActivityForResult(launchFolderBrowser, 100);
				
			}
		});
		HeaderView mHeader = (HeaderView) findViewById(ResourceIds.IdRes.headerView);
			
		mHeader.showBackHeadingDefault(getString(ResourceIds.StringRes.title_monitored_folder));
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Loading here rather than in onCreate rebuilds the list each time the activity becomes
		// visible again.
		List<String> folders = m_Storage.getAllFileIds();
		MonitoredFolderAdapter listDataAdapter = new MonitoredFolderAdapter(this, folders);
		foldersList.setAdapter(listDataAdapter);
	}

}
