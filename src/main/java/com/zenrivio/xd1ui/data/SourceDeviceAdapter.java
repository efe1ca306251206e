/*
 * Backs a list of linked devices or accounts. Each row shows a name, an icon, a last-sync line and
 * a toggle, and tapping the toggle starts an unlink or re-link request rather than changing the
 * toggle directly. The toggle listener stores the chosen device, its id and whether it is this
 * device in fields. It then shows a dialog or progress and starts a DeviceUpdateTask with this
 * adapter as listener. On success, onUpdateSucceeded reads those same fields and the static
 * unlinking flag to record an unlink or a re-link, then asks the fragment to reload the list.
 */
package com.zenrivio.xd1ui.data;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.core.services.DeviceSyncService;
import com.zenrivio.core.services.FoldersMonitorService;
import com.zenrivio.core.services.ServiceMgr;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.storage.LinkedDeviceInfo;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.DateUtils;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.StringUtils;
import com.zenrivio.xd1Base.AlertDialogView;
import com.zenrivio.xd1Base.BaseActivity;
import com.zenrivio.xd1Base.DialogButtonListener;
import com.zenrivio.xd1ui.ResourceIds;
import com.zenrivio.xd1ui.tasks.DeviceUpdateTask;
import com.zenrivio.xd1ui.tasks.DeviceUpdateTask.DeviceUpdateListener;
import com.zenrivio.xd1ui.view.FragmentSourceDevice;

import java.util.ArrayList;
import java.util.Set;

public class SourceDeviceAdapter extends BaseAdapter implements DeviceUpdateListener{
	Context context;
	ArrayList<LinkedDeviceInfo> devices;
	private FragmentSourceDevice fragment;
	private static final String TAG= SourceDeviceAdapter.class.getSimpleName();
	private boolean isSourceView;
	private BaseActivity host;
	private String pendingDeviceName;
	/**
	 * Static, so every instance of the adapter shares it. It is set only when the user confirms an
	 * unlink and cleared in onUpdateSucceeded, and it decides which branch that callback takes.
	 */
	private static boolean unlinking = false;
	/**
	 * These fields and deviceId are set by the toggle listener and read later by unlinkDevice and
	 * onUpdateSucceeded, so they refer to the device whose toggle was tapped most recently.
	 */
	private boolean isCurrentDevice;
	private String deviceId;
	
	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	private class ViewHolder{
	        TextView name;
	        ToggleButton status;
	        ImageView icon;
	        TextView syncStatus;
	    }
	/**
	 * The context must be a BaseActivity, because it is cast to one here for showing and hiding
	 * progress.
	 */
	public SourceDeviceAdapter(Context context, ArrayList<LinkedDeviceInfo> devices, boolean isSourceView, FragmentSourceDevice frgmnt) {
		this.devices = devices;
		this.context = context;
		this.isSourceView= isSourceView;
		this.fragment=frgmnt;
		this.host=(BaseActivity) context;
	}
	/**
	 * Used when isSourceView is true. Any type other than Dropbox gets the Facebook icon, and the
	 * label joins name and type, so name A and type Dropbox gives "A 's Dropbox".
	 */
	private void bindAccountRow(ViewHolder holder, LinkedDeviceInfo tempDeviceInfo) {
		if(tempDeviceInfo.mDeviceType.equalsIgnoreCase("Dropbox")){
			holder.icon.setImageResource(ResourceIds.DrawableRes.dropboxiconaccountpage);
		}
		else{
			holder.icon.setImageResource(ResourceIds.DrawableRes.facebookiconunlink);
		}
		holder.name.setText(tempDeviceInfo.mDeviceName + " 's " +tempDeviceInfo.mDeviceType);
		// Only status 1 shows the toggle on and 0 and 2 show it off; any other value leaves
		// whatever state the recycled row had.
		switch (tempDeviceInfo.mDeviceStatus) {
        case 0:
        	holder.status.setChecked(false);
            break;
        case 1:
        	holder.status.setChecked(true);
            break;
        case 2:
        	holder.status.setChecked(false);
            break;

        }
	}
	/**
	 * Sends operation 0 for the given device. Because unlinking stays false on this path, success
	 * runs the re-link branch of onUpdateSucceeded.
	 */
	private void unlinkLocalDevice(LinkedDeviceInfo tempDeviceInfo) {
		final String xdeviceId = tempDeviceInfo.getDeviceId();
		String jsonRequest = RequestJsonBuilder.buildOperationRequest(context.getApplicationContext(),
				0, "XD1", xdeviceId);
		LogRouter.debug("inside local", "inside local"+jsonRequest);
		new DeviceUpdateTask(context.getApplicationContext(), this, jsonRequest).execute(jsonRequest);
		// The task runs asynchronously, so the host's progress is hidden right after it starts,
		// while the fragment's progress stays up until onUpdateSucceeded.
		host.hideProgress();
	}
	/**
	 * Used when isSourceView is false; a null device leaves the row untouched.
	 */
	private void bindSourceRow(ViewHolder holder, LinkedDeviceInfo tempDeviceInfo) {
		if (tempDeviceInfo != null) {
			holder.name.setText(tempDeviceInfo.getDeviceName());
			// Here 0 and 1 show the toggle on and only 2 shows it off, so status 0 displays the
			// opposite of an account row.
			switch (tempDeviceInfo.mDeviceStatus) {
            case 0:
            	holder.status.setChecked(true);
                break;
            case 1:
            	holder.status.setChecked(true);
                break;
            case 2:
            	holder.status.setChecked(false);
                break;

            }
			// Tablet, Mobile, DeskTop and LapTop are matched ignoring case, and desktop and laptop
			// share one icon. Other types keep the recycled row's icon.
			if (tempDeviceInfo.mDeviceType != null) {
				if (tempDeviceInfo.mDeviceType.equalsIgnoreCase("Tablet")) {

					holder.icon.setImageResource(ResourceIds.DrawableRes.source_tab_icon);

				} else if (tempDeviceInfo.mDeviceType.equalsIgnoreCase("Mobile")) {
					holder.icon.setImageResource(ResourceIds.DrawableRes.source_phone_icon);
				} else if (tempDeviceInfo.mDeviceType.equalsIgnoreCase("DeskTop")) {
					holder.icon.setImageResource(ResourceIds.DrawableRes.source_windows_icon);
				} else if ( tempDeviceInfo.mDeviceType.equalsIgnoreCase("LapTop")) {
					holder.icon.setImageResource(ResourceIds.DrawableRes.source_windows_icon);
				}
			}
		}
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the index of the first element equal to this item, which is position unless an
		// earlier entry is equal to it.
		return devices.indexOf(getItem(position));
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated only when none is offered for reuse; otherwise the holder stored
		// in its tag is reused.
		if(convertView == null){
			convertView = inflater.inflate(ResourceIds.LayoutRes.list_view_sources_device, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(ResourceIds.IdRes.device_name);
			holder.status = (ToggleButton) convertView.findViewById(ResourceIds.IdRes.status);
			holder.icon = (ImageView) convertView.findViewById(ResourceIds.IdRes.device_icon);
			convertView.setTag(holder);
			holder.syncStatus= (TextView) convertView.findViewById(ResourceIds.IdRes.sync_status);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		LinkedDeviceInfo tempDeviceInfo= (LinkedDeviceInfo) getItem(position);
		// Removes the listener a recycled row still holds from its previous position, so the
		// setChecked calls during binding don't open an unlink or link dialog for the wrong
		// device.
		holder.status.setOnCheckedChangeListener(null);
		if(isSourceView)
			bindAccountRow(holder, tempDeviceInfo);
		else
			bindSourceRow(holder, tempDeviceInfo);
		// If the string lookup or time conversion throws, the error is logged and the row keeps
		// its previous sync text.
		try {
			holder.syncStatus.setText(context.getResources().getString(ResourceIds.StringRes.sources_last_sync)+" "+ DateUtils.convertUtcToLocal(tempDeviceInfo.lastsynctime));
			LogRouter.debug(TAG, "print device sync time===="+tempDeviceInfo.lastsynctime);
       }
       catch(Exception ex){
    	   ExceptionLogger.logException(TAG, ex);
       }
		LogRouter.info(TAG,"DEVICE NAME "+tempDeviceInfo.getDeviceName() +" DEVICE SIZE "+tempDeviceInfo.getSize());
		
		holder.status.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Puts the toggle back to its state before the tap. CompoundButton does not notify
				// listeners again while it is already notifying, so this doesn't recurse, and the
				// toggle changes only once the list reloads after success.
				buttonView.setChecked(!isChecked);
				selectedDevice= (LinkedDeviceInfo) getItem(position);
				deviceId =selectedDevice.getDeviceId();
				// Compares the row's device id with the cached one to choose between the local and
				// remote paths below.
				isCurrentDevice = selectedDevice.getDeviceId().equals(
						SyncStateManager.getInstance(context
								.getApplicationContext()).getCachedDeviceId());
				// Status 2 is the value written after a successful unlink, so this branch handles
				// re-linking. Only the current device sends a request; any other device just gets
				// an informational dialog with its name filled into the template.
				if(selectedDevice.mDeviceStatus == 2){
					if (isCurrentDevice) {
						fragment.showProgress();
						unlinkLocalDevice(selectedDevice);
						
					} else {
						
						pendingDeviceName = selectedDevice.mDeviceName;
						String content = context.getApplicationContext().getResources().getString(ResourceIds.StringRes.link_device_content);
						String discriptiontemp = StringUtils.formatTemplate(content,new String[] { pendingDeviceName });
						new AlertDialogView(context, -1, null, discriptiontemp, new String[] { "OK" },
								new DialogButtonListener() {
									@Override
									public void onButtonClick(final Dialog dialog, final int whichButton) {
										dialog.cancel();
									}
								}).show();
						
					}
					
					
				}
				else if(selectedDevice.mDeviceStatus == 1 || selectedDevice.mDeviceStatus == 0){
					// Statuses 0 and 1 ask for confirmation. Button 0 cancels, and button 1 sets
					// the unlinking flag before sending, so the success callback records an
					// unlink.
					new AlertDialogView(context, -1, null, context.getResources().getString(ResourceIds.StringRes.delete_conformation),
							new String[] {context.getResources().getString(ResourceIds.StringRes.cancel), 
					context.getResources().getString(ResourceIds.StringRes.unlink) },
							new DialogButtonListener() {
								@Override
								public void onButtonClick(final Dialog dialog, final int whichButton) {

									switch (whichButton) {
									case 0:
										dialog.cancel();
										break;
									case 1:
										dialog.cancel();
										unlinking =true;  // to handle response of unlink(server confirmation)
										host.showProgress(" ");
										unlinkDevice(selectedDevice);
										break;
									}
								}
							}).show();
				}
				
		    }
		
		});
		
		return convertView;
	}

	
	/**
	 * Builds an operation 1 request from the deviceId field set by the toggle listener. For the
	 * current device, the sync, folder-monitor and service-manager services are stopped before the
	 * request goes out.
	 */
	public void unlinkDevice(LinkedDeviceInfo devices){
		
		String jsonRequest = RequestJsonBuilder.buildOperationRequest(context.getApplicationContext(),
				1, "XD1", deviceId);
		if (isCurrentDevice) {
			Intent unlinkServiceIntent = new Intent(context,
					DeviceSyncService.class);
			context.stopService(unlinkServiceIntent);
			context.stopService(new Intent(context,
					FoldersMonitorService.class));
			context.stopService(new Intent(context, ServiceMgr.class));
		}
		
		LogRouter.debug("inside local", "inside local"+jsonRequest);
		new DeviceUpdateTask(context.getApplicationContext(), this, jsonRequest).execute(jsonRequest);
	}
	private LinkedDeviceInfo selectedDevice;
	
	/**
	 * Called by DeviceUpdateTask when the request succeeds. The static unlinking flag selects
	 * between recording an unlink and completing a re-link.
	 */
	@Override
	public void onUpdateSucceeded() {
		SyncStateManager syncStateManager=SyncStateManager.getInstance(context);
		host.hideProgress();
		// Clearing the flag first means the next success without a confirmed unlink, such as a
		// re-link of the current device, takes the else branch.
		if (unlinking) {
			unlinking = false; // reset unlinking boolean value
			AnalyticsManager.getInstance(context).trackEvent(
					"Sources", "Sources - Unlinked",
					"Source - Unlinked Successfully", 1L);
			String cachedProfileId = syncStateManager.getCachedProfileId();
			// The stored set is read, changed and written back, so the added id persists only
			// through setUnlinkDeviceIds.
			Set<String> list = syncStateManager.getUnlinkDeviceIds();
			list.add(deviceId);
			syncStateManager.setUnlinkDeviceIds(list);
			// The current device drops its own link with unlinkDevice, while another device only
			// has its link removed from the cached profile.
			if (isCurrentDevice) {
				syncStateManager.unlinkDevice(deviceId, cachedProfileId);

			} else {
				
				syncStateManager.removeDeviceLink(
						deviceId, cachedProfileId);

			}
			
			// Status 2 makes the row's toggle show off and its next tap offer a re-link.
			syncStateManager.updateStatusCount(deviceId, 2);
			SyncStateManager.getInstance(context.getApplicationContext()).setRefreshUnlinkPending(false);
		} else {
			Set<String> list = syncStateManager.getUnlinkDeviceIds();
			if (list.contains(deviceId)) {
				list.remove(deviceId);
			}
			syncStateManager.setUnlinkDeviceIds(list);
			// Status 1 returns the row to the linked state, so its next tap asks for unlink
			// confirmation.
			syncStateManager.updateStatusCount(deviceId, 1);
			syncStateManager.setAuthenticated(true);
			syncStateManager.setDeviceName(syncStateManager.getDeviceName());
			syncStateManager.isDeviceLinked(syncStateManager
					.getDeviceName());
			syncStateManager.setLinkInProgress(true);
			// Start Sync for the re-linked account..
			Intent syncServiceIntent = new Intent(context, DeviceSyncService.class);
			syncServiceIntent.putExtra("Auth", "Xd1-secret-intent");
			context.startService(syncServiceIntent);
			
		}
		// Both paths end by hiding the fragment's progress and reloading, which is how the
		// reverted toggle picks up the new status.
		fragment.hideProgress();
		fragment.loadDevices();
	}

}
