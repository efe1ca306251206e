/*
 * Shows devices as list rows in one of two modes fixed at construction. Account mode labels each
 * row with owner name and type, a type icon and a plain status word. Source mode shows the device
 * name, a status string from resources and a form-factor icon. Both modes then set the last-sync
 * line from the item's UTC time converted to local time.
 */
package com.zenrivio.xd1ui.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.logging.LogRouter;
import com.zenrivio.storage.LinkedDeviceInfo;
import com.zenrivio.utils.DateUtils;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.xd1ui.ResourceIds;

import java.util.ArrayList;

public class SourceAdapter extends BaseAdapter {
	private static final String TAG = SourceAdapter.class.getSimpleName();

	Context context;
	ArrayList<LinkedDeviceInfo> devices;
	/**
	 * Set only in the constructor, so every row of one adapter binds the same way.
	 */
	private boolean accountMode;

	/**
	 * Constructor class
	 * 
	 * @param context
	 * @param devices
	 * @param accountMode
	 */
	public SourceAdapter(Context context, ArrayList<LinkedDeviceInfo> devices,
			boolean accountMode) {
		super();
		this.devices = devices;
		this.context = context;
		this.accountMode = accountMode;
	}

	/**
	 * Method to bind layout for account (cloud)
	 * 
	 * @param holder
	 * @param item
	 */
	private void bindAccountItem(SourceViewHolder holder,
			final LinkedDeviceInfo item) {
		// The type is compared ignoring case; any type other than the two named cloud types gets
		// the third icon.
		if (item.mDeviceType.equalsIgnoreCase("Dropbox")) {
			holder.icon
					.setImageResource(ResourceIds.DrawableRes.dropboxiconaccountpage);
		} else if (item.mDeviceType
				.equalsIgnoreCase("GoogleDrive")) {
			holder.icon
					.setImageResource(ResourceIds.DrawableRes.driveiconaccountpage);
		} else {
			holder.icon
					.setImageResource(ResourceIds.DrawableRes.facebookiconunlink);
		}
		// Example: name "Home" and type "Tablet" give "Home 's Tablet".
		holder.name.setText(item.mDeviceName + " 's " + item.mDeviceType);
		// 1: Linked 0: Disconnected 2: Unlinked
		switch (item.mDeviceStatus) {
		// Statuses 0 and 2 both show "Disconnected" in grey; any value other than 0, 1 or 2 leaves
		// the status text and colour from a recycled row.
		case 0:
			holder.status.setText("Disconnected");
			holder.status.setTextColor(context.getResources().getColor(
					ResourceIds.ColorRes.offline_grey));
			break;
		case 1:
			holder.status.setText("Linked");
			holder.status.setTextColor(context.getResources().getColor(
					ResourceIds.ColorRes.online_green));
			break;
		case 2:
			holder.status.setText("Disconnected");
			holder.status.setTextColor(context.getResources().getColor(
					ResourceIds.ColorRes.offline_grey));
			break;
		}
	}

	/**
	 * method to bind source ui for Linked device info.
	 * 
	 * @param holder
	 * @param item
	 */
	private void bindSourceItem(SourceViewHolder holder,
			final LinkedDeviceInfo item) {

		// A null item leaves the row unbound by this method.
		if (item != null) {
			holder.name.setText(item.getDeviceName());
			switch (item.mDeviceStatus) {
			// In source mode, statuses 0 and 1 both show the online string in green; only 2 shows
			// the unlinked string in grey.
			case 0:
				holder.status.setText(context.getResources().getString(
						ResourceIds.StringRes.linked_online));
				holder.status.setTextColor(context.getResources().getColor(
						ResourceIds.ColorRes.online_green));
				break;
			case 1:
				holder.status.setText(context.getResources().getString(
						ResourceIds.StringRes.linked_online));
				holder.status.setTextColor(context.getResources().getColor(
						ResourceIds.ColorRes.online_green));
				break;
			case 2:
				holder.status.setText(context.getResources().getString(
						ResourceIds.StringRes.sources_unlinked));
				holder.status.setTextColor(context.getResources().getColor(
						ResourceIds.ColorRes.offline_grey));
				break;

			}
			// The type is compared ignoring case, and desktop and laptop share the computer icon;
			// a null or unmatched type leaves the icon the row already had.
			if (null != item.mDeviceType) {
				if (item.mDeviceType.equalsIgnoreCase("Tablet")) {
					holder.icon
							.setImageResource(ResourceIds.DrawableRes.tableticon);
				} else if (item.mDeviceType.equalsIgnoreCase("Mobile")) {
					holder.icon
							.setImageResource(ResourceIds.DrawableRes.mobileicon);
				}

				else if (item.mDeviceType.equalsIgnoreCase("DeskTop")) {
					holder.icon
							.setImageResource(ResourceIds.DrawableRes.computericon);
				} else if (item.mDeviceType.equalsIgnoreCase("LapTop")) {
					holder.icon
							.setImageResource(ResourceIds.DrawableRes.computericon);
				}
			}

		}
	}

	/**
	 * Wrapper class
	 * 
	 */
	private class SourceViewHolder {

		ImageView icon;
		TextView name;
		TextView status;
		TextView syncStatus;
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
		SourceViewHolder viewHolder;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// check to see if the reused view is null or not, if is not null then
		// reuse it
		if (convertView == null) {
			// Inflated with attachToRoot false; the holder caches the four child views so recycled
			// rows skip findViewById.
			convertView = inflater.inflate(
					ResourceIds.LayoutRes.list_view_sources, parent, false);
			viewHolder = new SourceViewHolder();
			viewHolder.name = (TextView) convertView
					.findViewById(ResourceIds.IdRes.device_name);
			viewHolder.status = (TextView) convertView
					.findViewById(ResourceIds.IdRes.status);
			viewHolder.icon = (ImageView) convertView
					.findViewById(ResourceIds.IdRes.device_icon);
			viewHolder.syncStatus = (TextView) convertView
					.findViewById(ResourceIds.IdRes.sync_status);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (SourceViewHolder) convertView.getTag();
		}
		final LinkedDeviceInfo item = (LinkedDeviceInfo) getItem(position);
		// Only the name, status and icon depend on the mode; the sync line below is shared by both
		// modes.
		if (accountMode) {
			bindAccountItem(viewHolder, item);
		} else {
			bindSourceItem(viewHolder, item);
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

		return convertView;
	}
}
