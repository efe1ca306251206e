/*
 * Shows an expandable list of grouped device entries as a filter and tracks one checked child
 * through groupPosition and childPosition. Group clicks and group expansion keep one group open
 * and move the check mark. Applying saves the chosen device id through SyncStateManager, under the
 * docs key for an account filter and the device names key otherwise, then reports a label to
 * OnFilterListener; cancelling reports no change. setData must run before the cancel or apply
 * controls are used, because it supplies the listener and the adapter and restores the saved
 * selection.
 */
package com.zenrivio.xd1ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.storage.LinkedDeviceInfo;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.xd1ui.data.LinkedDeviceFilterAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * FilterCustomView is custom view for Filter.It will copies data from data
 * source to layout
 * 
 */
public class FilterCustomView extends RelativeLayout implements
		ExpandableListView.OnChildClickListener {
	OnFilterListener listener;
	LinkedHashMap<String, List<LinkedDeviceInfo>> groupedDevices;
	LinkedDeviceFilterAdapter adapter;
	Context context;
	/**
	 * Coordinates of the checked child, set by onChildClick, by group clicks (child 0) and by
	 * setData when it restores a saved choice.
	 */
	int groupPosition;
	int childPosition;
	String selectedDeviceId;
	boolean isAccountFilter;
	/**
	 * Value saved when group 0 is applied; a group click resets it to empty.
	 */
	String selectedLabel;
	ArrayList<String> groupNames;
	private static final String TAG = FilterCustomView.class.getSimpleName();
	View rootView;
	ExpandableListView list;
	TextView cancelView;
	TextView applyView;
	Button cancelButton;
	Button applyButton;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the view.
	 */
	public FilterCustomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		final LayoutInflater inflator = LayoutInflater.from(context);
		rootView = inflator.inflate(ResourceIds.LayoutRes.filter, this);
		list = (ExpandableListView) rootView
				.findViewById(ResourceIds.IdRes.filter_list);
		cancelView = (TextView) rootView.findViewById(ResourceIds.IdRes.cancel);
		applyView = (TextView) rootView.findViewById(ResourceIds.IdRes.apply);
		cancelButton = (Button) rootView
				.findViewById(ResourceIds.IdRes.cancel_button);
		applyButton = (Button) rootView
				.findViewById(ResourceIds.IdRes.apply_botton);
		// The text views and the buttons both route to the same cancel and apply handlers.
		list.setOnChildClickListener(this);
		cancelView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancel();
			}
		});
		applyView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onApply();
			}
		});
		applyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onApply();
			}
		});
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancel();
			}
		});

		list.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {
				// Collapses the group that was open before, so only one group stays expanded, then
				// checks the new group's header. For any group past 0 its first child is checked
				// as well, matching the child 0 that the group click handler selects.
				if (lastExpandedGroup != -1 && lastExpandedGroup != groupPosition) {
					list.collapseGroup(lastExpandedGroup);
					list.setItemChecked(
							list.getFlatListPosition(ExpandableListView
									.getPackedPositionForGroup(groupPosition)),
							true);
					if (groupPosition > 0) {
						list.setItemChecked(
								list.getFlatListPosition(ExpandableListView
										.getPackedPositionForChild(
												groupPosition, 0)),
								true);
					}
				}
				lastExpandedGroup = groupPosition;
			}
		});
		list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning true consumes a click on the group that is already open, so it cannot
				// be collapsed.
				if (groupPosition == lastExpandedGroup) {
					return true;
				} else {
					// Unchecks the old child; a NullPointerException here is logged and the switch
					// goes on.
					try {
						list.setItemChecked(
								list.getFlatListPosition(ExpandableListView
										.getPackedPositionForChild(
												FilterCustomView.this.groupPosition,
												childPosition)), false);
					} catch (NullPointerException ex) {
						ExceptionLogger.logException(TAG, ex);
					}
					FilterCustomView.this.groupPosition = groupPosition;
					childPosition = 0;
					selectedLabel = "";
					// Unchecks the old header. Returning false lets the list expand the clicked
					// group, which then runs onGroupExpand.
					list.setItemChecked(parent.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(lastExpandedGroup)),false);
				}
				return false;
			}
		});
	}
	/**
	 * -1 means no group has been expanded yet. Field initializers run before the constructor body,
	 * so the listeners see -1.
	 */
	int lastExpandedGroup = -1;
	private void saveSelection(String selectedLabel) {
		if (isAccountFilter) {
			SyncStateManager.getInstance(context).setFilterDocs(selectedLabel);
		} else {
			SyncStateManager.getInstance(context).setFilterDeviceNames(selectedLabel);
		}
	}

	private void onCancel() {
		listener.onFilterChosen(false, "");
	}

	private void onApply() {
		try {
			 // Group 0 stands for all sources: the current selectedLabel is saved and the
			 // All_Sources text is reported. Any later group saves the chosen child's device id
			 // and reports its device name, and groups 1 and 2 also send an analytics event.
			 if(groupPosition>0)
    	 	{
			 	if(groupPosition == 1)
				 {
					 AnalyticsManager.getInstance(context).trackEvent("Unified Gallery - All","Filter by Accounts","Filter by Accounts initiated from Unified Gallery",1L);
				 }
				else if(groupPosition == 2)
				 {
					 AnalyticsManager.getInstance(context).trackEvent("Unified Gallery - All","Filter by Devices","Filter by Devices initiated from Unified Gallery",1L);
				 }
				// Right after a group click childPosition is 0, so applying picks that group's
				// first child.
				LinkedDeviceInfo child = (LinkedDeviceInfo) adapter.getChild(groupPosition, childPosition);
				selectedLabel = child.getDeviceId();
				saveSelection(selectedLabel);
				listener.onFilterChosen(true, child.mDeviceName);
    	 	} else{
    	 		saveSelection(selectedLabel);
				listener.onFilterChosen(true,getResources().getString(ResourceIds.StringRes.All_Sources));
    	 	}
		} catch (Exception e) {
			LogRouter.error(TAG, "Error in applying filter: " + e.getMessage());
		}
	}


	/**
	 * Group order follows the map's key order, which a LinkedHashMap keeps as insertion order, and
	 * groupNames uses that same order. With a null map nothing is set up past the listener and
	 * flag.
	 */
	public void setData(OnFilterListener listener,LinkedHashMap<String, List<LinkedDeviceInfo>> groupedDevices, boolean isAccountFilter) {
		this.listener = listener;
		this.groupedDevices = groupedDevices;
		this.isAccountFilter = isAccountFilter;
		if(this.groupedDevices != null) {
			adapter = new LinkedDeviceFilterAdapter(context, new ArrayList<String>(
					groupedDevices.keySet()), groupedDevices);
		    list.setAdapter(adapter);
			// A null group indicator hides the expand and collapse arrows.
			list.setGroupIndicator(null);
			groupNames = new ArrayList<String>(groupedDevices.keySet());
			if(this.isAccountFilter)
				selectedDeviceId = SyncStateManager.getInstance(context).getFilterDocs();
			else
				selectedDeviceId = SyncStateManager.getInstance(context).getFilterDeviceNames();
			// Restores the saved selection: the first child whose device id matches gets its group
			// expanded, and both the header and the child are checked. A child with a null device
			// id is skipped.
			if(!selectedDeviceId.equals("")){
				for (int i = 0; i < groupNames.size(); i++) {
					String group = groupNames.get(i);
					int j = 0;
					for (LinkedDeviceInfo fileSource : groupedDevices.get(group)) {
						if(fileSource.getDeviceId() == null) {
							// Children with a null id are still counted, so j stays the child's
							// real index: with children null and "x" and a saved "x",
							// childPosition becomes 1.
							j++;
							continue;
						}
						if (fileSource.getDeviceId().equals(selectedDeviceId)) {
							groupPosition = i;
							childPosition = j;
							list.expandGroup(i);
							list.setItemChecked(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition)), true);
							list.setItemChecked(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition)), true);
							return;
						}
						j++;
					}
				}
				// When nothing matches, group 0 is shown and the saved selection of this filter kind
				// is cleared.
				list.expandGroup(0);
				list.setItemChecked(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(0)), true);
				saveSelection("");
			}
			else {
				// With nothing saved, group 0 is opened and checked and stored state is left as it
				// is.
				list.expandGroup(0);
				list.setItemChecked(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(0)), true);
			}
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// The previous child is unchecked before the new one is checked, so one child is checked
		// at a time; returning true marks the click as handled.
		list.setItemChecked(parent.getFlatListPosition(ExpandableListView
				.getPackedPositionForChild(this.groupPosition, this.childPosition)), false);
		this.groupPosition = groupPosition;
		this.childPosition = childPosition;
		list.setItemChecked(
				parent.getFlatListPosition(ExpandableListView
						.getPackedPositionForChild(groupPosition, childPosition)),
				true);
		return true;
	}

	/**
	 * OnFilterListener is interface that defines the callbacks that caller need
	 * to override
	 * 
	 */
	public interface OnFilterListener {
		/**
		 * Cancel calls this with false and an empty label; apply calls it with true and the label
		 * to display.
		 */
		public void onFilterChosen(boolean isChanged, String label);
	}
}
