/*
 * Shows linked devices as rows with name, icon, last-sync text and a remove button, and passes
 * remove taps to an OnDeviceRemoveListener with the row position and item. It also serves as the
 * DeviceUpdateListener: when an update succeeds, it either completes a pending unlink or records a
 * relink in SyncStateManager, then has the fragment hide its progress and reload the devices.
 * pendingSave is static, so every instance shares it; deviceKey and isLinked choose which device
 * and which unlink call the success handler uses.
 */
package com.zenrivio.xd1ui.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.logging.LogRouter;
import com.zenrivio.source.ISource;
import com.zenrivio.storage.LinkedDeviceInfo;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.DateUtils;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.xd1ui.ResourceIds;
import com.zenrivio.xd1ui.tasks.DeviceUpdateTask.DeviceUpdateListener;
import com.zenrivio.xd1ui.view.FragmentSourceAccount;

import java.util.ArrayList;
import java.util.Set;

public class SourceAccountAdapter extends BaseAdapter implements
		DeviceUpdateListener {
	private static final String TAG = SourceAccountAdapter.class
			.getSimpleName();

	Context context;
	ArrayList<LinkedDeviceInfo> devices;
	/**
	 * When false, getView skips bindDevice, which leaves the icon, name and remove icon as the
	 * layout or a recycled row left them.
	 */
	private boolean showStatus;
	private OnDeviceRemoveListener listener;
	private FragmentSourceAccount fragment;
	private static boolean pendingSave = false;
	private String deviceKey;
	private boolean isLinked;
	ISource source = null;

	/**
	 * Constructor class
	 * 
	 * @param context
	 * @param devices
	 * @param showStatus
	 * @param frg
	 * @param listener
	 */
	public SourceAccountAdapter(Context context,
			ArrayList<LinkedDeviceInfo> devices, boolean showStatus,
			FragmentSourceAccount frg, OnDeviceRemoveListener listener) {
		super();
		this.devices = devices;
		this.context = context;
		this.showStatus = showStatus;
		fragment = frg;
		this.listener = listener;
	}

	/**
	 * method to initialize device related UI
	 * 
	 * @param holder
	 * @param item
	 */
	private void bindDevice(DeviceViewHolder holder, final LinkedDeviceInfo item) {
		// The type is compared ignoring case; any type other than the two named cloud types gets
		// the third icon.
		if (item.mDeviceType.equalsIgnoreCase("Dropbox")) {
			holder.icon
					.setImageResource(ResourceIds.DrawableRes.source_dropbox_icon);
		} else if (item.mDeviceType
				.equalsIgnoreCase("GoogleDrive")) {
			holder.icon
					.setImageResource(ResourceIds.DrawableRes.driveiconaccountpage);
		} else {
			holder.icon
					.setImageResource(ResourceIds.DrawableRes.source_facebook_icon);
		}
		// Example: name "Home" and type "Tablet" give "Home 's Tablet", with the space before the
		// apostrophe as written.
		holder.name.setText(item.mDeviceName + " 's " + item.mDeviceType);
		// 1: Linked 0: Disconnected 2: Unlinked
		switch (item.mDeviceStatus) {
		// Only linked devices get the delete icon; every other status restores the drawable
		// captured at inflation, so a recycled row does not keep the delete icon.
		case 1:
			holder.removeButton.setImageDrawable(context.getResources()
					.getDrawable(ResourceIds.DrawableRes.source_delete_icon));
			break;
		default:
			holder.removeButton.setImageDrawable(holder.defaultRemoveIcon);
			break;
		}

	}

	/**
	 * Class Viewholder for Device linked info.
	 *
	 */
	private class DeviceViewHolder {

		ImageView icon;
		TextView name;
		TextView syncStatus;
		ImageView removeButton;
		Drawable defaultRemoveIcon;
	}

	/**
	 * method to be called for updating UI
	 * 
	 */
	@Override
	public void onUpdateSucceeded() {
		SyncStateManager manager = SyncStateManager.getInstance(context);
		// The flag is cleared before the work so that a later success takes the relink branch
		// unless it is set again.
		if (pendingSave) {
			pendingSave = false;
			String currentdeviceID = manager.getCachedProfileId();
			// The key is added to the unlink set and written back before the unlink call itself.
			Set<String> listOfDeviceIds = manager.getUnlinkDeviceIds();
			listOfDeviceIds.add(deviceKey);
			manager.setUnlinkDeviceIds(listOfDeviceIds);
			// isLinked chooses unlinkDevice or removeDeviceLink; both receive the cached profile
			// id as the current device.
			if (isLinked) {
				manager.unlinkDevice(deviceKey, currentdeviceID);
			} else {
				manager.removeDeviceLink(deviceKey, currentdeviceID);

			}
			// Count 2 matches the unlinked status used in bindDevice; the relink branch records 1,
			// the linked status.
			manager.updateStatusCount(deviceKey, 2);
			SyncStateManager.getInstance(
					context.getApplicationContext()).setRefreshUnlinkPending(false);
		} else {
			// Otherwise the update counts as a relink: the key leaves the unlink set, and the
			// authentication and link-in-progress flags are set.
			Set<String> listOfDeviceIds = manager.getUnlinkDeviceIds();
			if (listOfDeviceIds.contains(deviceKey)) {
				listOfDeviceIds.remove(deviceKey);
			}
			manager.setUnlinkDeviceIds(listOfDeviceIds);
			manager.updateStatusCount(deviceKey, 1);
			manager.setAuthenticated(true);
			manager.isDeviceLinked(manager.getDeviceName());
			manager.setDeviceName(manager.getDeviceName());
			manager.setLinkInProgress(true);

		}
		// Both branches end here, and reloading through the fragment is how the list picks up the
		// new state.
		fragment.hideProgress();
		fragment.loadDevices();
	}

	/**
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return devices.size();
	}

	/**
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	/**
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// indexOf returns the first element equal to the item, so with duplicate entries the id
		// can be smaller than the position.
		return devices.indexOf(getItem(position));
	}

	/**
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DeviceViewHolder viewHolder;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// check to see if the reused view is null or not, if is not null then
		// reuse it
		if (convertView == null) {
			convertView = inflater.inflate(
					ResourceIds.LayoutRes.list_view_sources_account, parent,
					false);
			viewHolder = new DeviceViewHolder();
			viewHolder.name = (TextView) convertView
					.findViewById(ResourceIds.IdRes.device_name);
			viewHolder.icon = (ImageView) convertView
					.findViewById(ResourceIds.IdRes.device_icon);
			viewHolder.syncStatus = (TextView) convertView
					.findViewById(ResourceIds.IdRes.sync_status);
			viewHolder.removeButton = (ImageView) convertView
					.findViewById(ResourceIds.IdRes.cloudaccremove);
			// Captured once per inflated row, before any binding, so it keeps the layout's own
			// drawable for bindDevice to restore.
			viewHolder.defaultRemoveIcon = viewHolder.removeButton.getDrawable();
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (DeviceViewHolder) convertView.getTag();
		}
		// The position is stored on the button and read back at click time, because the button
		// outlives this bind when rows are recycled.
		viewHolder.removeButton.setTag(position);
		final LinkedDeviceInfo item = (LinkedDeviceInfo) getItem(position);
		if (showStatus) {
			bindDevice(viewHolder, item);
		}

		// Any exception from the lookup or the date conversion is logged, and setText is skipped,
		// so the row keeps its earlier sync text.
		try {
			viewHolder.syncStatus
					.setText(context
							.getResources()
							.getString(ResourceIds.StringRes.sources_last_sync)
							+ " "
							+ DateUtils.convertUtcToLocal(item.lastsynctime));
			LogRouter.debug(TAG,
					"print device sync time====" + item.lastsynctime);
		} catch (Exception e) {
			ExceptionLogger.logException(TAG, e);
		}
		LogRouter.info(TAG, "DEVICE NAME " + item.getDeviceName()
				+ " DEVICE SIZE " + item.getSize());
		viewHolder.removeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					// The position comes from the button tag set in this bind, not from the
					// getView parameter.
					int position = (Integer) v.getTag();
					listener.onRemove(position, item);
				}
			}
		});

		return convertView;
	}

	/**
	 * 
	 * interface OnDeviceRemoveListener
	 */
	public interface OnDeviceRemoveListener {
		void onRemove(int position, LinkedDeviceInfo item);
	}

}
