/*
 * Feeds a two-level list of sort choices to an expandable list, where each group is a SortOption
 * and its children come from that option's own child list. Each row is a radio button whose
 * checked state and text come straight from the option, so a selection shows up by changing
 * checked flags and refreshing the list. A group's button shows as checked only when that group
 * has no children.
 */
package com.zenrivio.xd1ui.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.RadioButton;

import com.zenrivio.xd1ui.ResourceIds;

import java.util.List;

/**
 *
 * ListAdapter for the Sort option panel
 */
public class SortExpandableAdapter extends BaseExpandableListAdapter {

	private Context context;
	/**
	 * Groups by position; child lookups index into groups.get(groupPosition).getChildren(), so
	 * both indices must be in range.
	 */
	private List<SortOption> groups;
	private LayoutInflater inflater;

	/**
	 * Constructor
	 *
	 * @param context
	 * @param groups
	 */
	public SortExpandableAdapter( Context context, List<SortOption> groups) {
		this.groups = groups;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.ExpandableListAdapter#getChild(int, int)
	 */
	@Override
	public Object getChild( int groupPosition, int childPosition) {
		return groups.get(groupPosition).getChildren().get(childPosition);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.ExpandableListAdapter#getChildId(int, int)
	 */
	@Override
	public long getChildId( int groupPosition, int childPosition) {
		// Ids are plain positions, which fits hasStableIds returning false.
		return childPosition;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.ExpandableListAdapter#getChildView(int, int, boolean,
	 * android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getChildView( int groupPosition, int childPosition,
		  boolean isLastChild, View convertView, ViewGroup parent) {
		final View dropView;
		// A recycled row is reused when given; no holder is cached, so the radio button is looked
		// up on each bind.
		if(convertView == null){
			dropView = inflater.inflate(ResourceIds.LayoutRes.sort_by_child_list_item, parent,false);
		} else {
			dropView = convertView;
		}

		SortOption child = (SortOption) getChild(groupPosition, childPosition);

		RadioButton rButton = (RadioButton) dropView.findViewById(ResourceIds.IdRes.radioBtn);
		// Set on every bind because a recycled row keeps the checked state of the option it showed
		// before.
		rButton.setChecked(child.isChecked());
		rButton.setText(child.getLabel());

		return dropView;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.ExpandableListAdapter#getChildrenCount(int)
	 */
	@Override
	public int getChildrenCount( int groupPosition) {
		return groups.get(groupPosition).getChildren().size();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.ExpandableListAdapter#getGroup(int)
	 */
	@Override
	public Object getGroup( int groupPosition) {
		return groups.get(groupPosition);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.ExpandableListAdapter#getGroupCount()
	 */
	@Override
	public int getGroupCount() {
		return groups.size();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.ExpandableListAdapter#getGroupId(int)
	 */
	@Override
	public long getGroupId( int groupPosition) {
		return groupPosition;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean,
	 * android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getGroupView( int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		final View dropView;
		if(convertView == null){
			dropView = inflater.inflate(ResourceIds.LayoutRes.sort_by_header_list_item, parent,false);
		} else {
			dropView = convertView;
		}

		SortOption group = (SortOption) getGroup(groupPosition);

		RadioButton rButton = (RadioButton) dropView.findViewById(ResourceIds.IdRes.radioBtn);
		// Example: a checked group with two children shows unchecked at the header; a selection
		// inside such a group shows only through the child rows' own flags.
		rButton.setChecked(group.isChecked() && group.getChildren().size() == 0);
		rButton.setText(group.getLabel());

		return dropView;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.ExpandableListAdapter#hasStableIds()
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.ExpandableListAdapter#isChildSelectable(int, int)
	 */
	@Override
	public boolean isChildSelectable( int groupPosition, int childPosition) {
		// Child rows report as selectable so child clicks reach the list's click listener.
		return true;
	}



}
