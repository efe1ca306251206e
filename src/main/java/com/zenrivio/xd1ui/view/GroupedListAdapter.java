/*
 * Extends ListAdapter with group headers: a group count, a view for each group, and each group's
 * type.
 */
package com.zenrivio.xd1ui.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface GroupedListAdapter extends ListAdapter {

	int getGroupCount();
	
	View getGroupView(int position, View contentView, ViewGroup parent);
	
	int getGroupType(int groupPosition);	
}
