/*
 * Handles a broadcast whose extras describe a cloud source change for a device. It records the
 * device name, then either registers a token for a newly added Dropbox or Facebook source or
 * refreshes the access token of each registered source with that device id. Once extras are
 * present, it ends by starting GetDevicesTask on the thread pool executor for any task name.
 */
package com.zenrivio.xd1ui.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.zenrivio.logging.LogRouter;
import com.zenrivio.source.ISource;
import com.zenrivio.source.PersistentDataStorage;
import com.zenrivio.source.dropbox.DropBoxFileFetcher;
import com.zenrivio.source.facebook.NetworkUtil;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.SourceToken;
import com.zenrivio.xd1ui.tasks.GetDevicesTask;

import java.util.List;

public class CloudBroadCastReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle dataBundle = null;
		if (intent != null)
		{
			dataBundle = intent.getExtras();
		}
		// An intent without extras is ignored entirely, including the device list refresh.
		if(dataBundle!=null)
		{
			LogRouter.debug("Cloud broadcast","on receive of gcmintent task name = source Added");
			String accessToken = dataBundle.getString("serviceaccesstoken");
			String userID = dataBundle.getString("ServiceUserId");
			String taskName = dataBundle.getString("TaskName");
			String sourceName = dataBundle.getString("DeviceType");
			String deviceName = dataBundle.getString("DeviceName");
			List<ISource> sourceList =  SourceFactory.getFactory(context).getSourceList();
    		String deviceID = dataBundle.getString("DeviceId");
    		SyncStateManager.getInstance(context).setDeviceNameFor(deviceID, deviceName);
			if (taskName.equalsIgnoreCase("SourceAdded"))
			{
				
				ISource iSource = null;
				// Source names are matched case-sensitively. Any other name leaves iSource null,
				// so the token is built but neither saved nor registered.
				if (sourceName != null && sourceName.equals("Dropbox")) {
					iSource = SourceFactory.getFactory(context).getSourceNewInstance("Dropbox");
				} else if (sourceName != null && sourceName.equals("Facebook")) {
					iSource = SourceFactory.getFactory(context).getSourceNewInstance("Facebook");
				}
			
				SourceToken token = new SourceToken();
				
				token.setAccessToken(accessToken);
				token.setDeviceId(deviceID);
				token.setIsAuthenticated(true);
				// The same access token fills both the access and OAuth token fields.
				token.setOAuthToken(accessToken);
				token.setUserId(userID);
				token.setSourceName(sourceName);
				token.setUserName(deviceName);
				if(iSource!=null)
				{
					iSource.setSourceToken(token);
					PersistentDataStorage  persistentDataStorage= new PersistentDataStorage(context);
					persistentDataStorage.insertSourceToken(token, false); 
					iSource.onSourceTokenRegisteration(true,deviceID);
				}
			}
			else if(taskName.equalsIgnoreCase("SourceUpdated"))
			{
				
				// Every registered source whose token carries this device id gets the new token.
				// The token object held by the existing source is changed in place, then handed to
				// a fresh instance.
				for(int i =0;i<sourceList.size();i++){
					SourceToken token = sourceList.get(i).getSourceToken();
					if(deviceID.equals(token.getDeviceId()))
					{
						ISource iSource = null;
						if (sourceName != null && sourceName.equals("Dropbox")) {
							iSource = SourceFactory.getFactory(context).getSourceNewInstance("Dropbox");
						} else if (sourceName != null && sourceName.equals("Facebook")) {
							iSource = SourceFactory.getFactory(context).getSourceNewInstance("Facebook");
						}
						
						token.setOAuthToken(accessToken);
						token.setAccessToken(accessToken);;
						if(iSource!=null){
							// Removes the id from the first of the two static password-changed
							// lists that contains it; the second list is checked only when the
							// first does not hold the id.
							if ((NetworkUtil.password_changed_userList != null)&&(NetworkUtil.password_changed_userList.contains(deviceID)))
							{
								NetworkUtil.password_changed_userList.remove(deviceID);
							} 
							else if ((DropBoxFileFetcher.password_changed_DropBox_DeviceIdList != null)&&(DropBoxFileFetcher.password_changed_DropBox_DeviceIdList.contains(deviceID)))
							{
								DropBoxFileFetcher.password_changed_DropBox_DeviceIdList.remove(deviceID);
							}
							iSource.setSourceToken(token);
							PersistentDataStorage  persistentDataStorage= new PersistentDataStorage(context);
							// Updates the stored row by the token's own id rather than inserting a
							// new one.
							persistentDataStorage.updateSourceToken(token, token.getId(), false,false);
						}
					}
				}
			}
			new GetDevicesTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
	}
	 
};
