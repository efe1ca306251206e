/*
 * Shows sort options as a two-level expandable list in which at most one group, and one child
 * within a group, is checked at a time. setData supplies the listener, the option list and the
 * group to expand, and it must run before any click or notifySelected call, since those read
 * items. The click listeners rewrite the checked flags in that shared list and refresh the
 * adapter. notifySelected reports the checked group and child to the listener. The expand listener
 * keeps one group open and records it in selectedGroup.
 */
package com.zenrivio.xd1ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import com.zenrivio.xd1ui.ResourceIds;
import com.zenrivio.xd1ui.data.SortExpandableAdapter;
import com.zenrivio.xd1ui.data.SortOption;

import java.util.ArrayList;

public class SortBySelectionView extends RelativeLayout {

	private Context context;
	private ExpandableListView listView;
	private SortExpandableAdapter adapter;
	private ArrayList<SortOption> items;
	/**
	 * Index of the open group. It is set by setData and groupExpandListener and read by
	 * notifySelected.
	 */
	private int selectedGroup;
	private SelectionListener listener;

	private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			// Checks the clicked child and clears every sibling. For example, clicking child 1 of
			// three leaves the flags false, true, false.
			ArrayList<SortOption> sortChildItems = items.get(groupPosition).getChildren();

			for (int i = 0; i < sortChildItems.size(); i++) {
				SortOption item = sortChildItems.get(i);
				if (i == childPosition) {
					if (!item.isChecked()) {
						item.setChecked(true);
					}
				} else {
					item.setChecked(false);
				}
			}

			adapter.notifyDataSetChanged();
			if (listener != null) {
			}
			// Returning false leaves the click unconsumed, so the list's default handling still
			// runs.
			return false;
		}
	};

	private ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
			ArrayList<SortOption> sortChildItems = items.get(groupPosition).getChildren();

			// Checks the clicked group and clears all the others, while the children's flags keep
			// their values.
			for (int i = 0; i < items.size(); i++) {
				SortOption item = items.get(i);
				if (i == groupPosition) {
					if (!item.isChecked()) {
						item.setChecked(true);
					}
				} else {
					item.setChecked(false);
				}
			}
			adapter.notifyDataSetChanged();
			if (listener != null && sortChildItems.size() == 0) {
			}
			// Returning false lets the list go on to expand or collapse the group, which in turn
			// fires groupExpandListener.
			return false;
		}
	};

	private ExpandableListView.OnGroupExpandListener groupExpandListener = new ExpandableListView.OnGroupExpandListener() {
		@Override
		public void onGroupExpand(int groupPosition) {
			// Collapses the group that was open before. For example, expanding group 2 while group
			// 0 is open collapses group 0.
			if (selectedGroup != groupPosition) {
				listView.collapseGroup(selectedGroup);
			}
			selectedGroup = groupPosition;
		}
	};

	public interface SelectionListener {
		void onSelected(SortOption group, SortOption item);

		void onConfirm();
	}

	public SortBySelectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater li = LayoutInflater.from(context);
		li.inflate(ResourceIds.LayoutRes.sort_by_list, this);
		listView = (ExpandableListView) this.findViewById(ResourceIds.IdRes.lvSortList);
		listView.setOnChildClickListener(childClickListener);
		listView.setOnGroupClickListener(groupClickListener);
		listView.setOnGroupExpandListener(groupExpandListener);
	}

	/**
	 * Without an adapter, builds one over items and expands selectedGroup. Otherwise only
	 * refreshes the existing adapter.
	 */
	private void initAdapter() {
		if (adapter == null) {
			adapter = new SortExpandableAdapter(context, items);
			listView.setAdapter(adapter);
			// expandGroup comes after setAdapter because the list needs the adapter to know the
			// groups.
			listView.expandGroup(selectedGroup);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	public void notifySelected() {
		if (listener != null) {
			SortOption selectItem = null;
			// Takes the first checked child of the open group. selectItem stays null when the
			// group has no children or none of them is checked. selectedGroup must be a valid
			// index into items.
			ArrayList<SortOption> selectedChilds = items.get(selectedGroup).getChildren();
			if (selectedChilds != null) {
				for (int i = 0; i < selectedChilds.size(); i++) {
					if (selectedChilds.get(i).isChecked()) {
						selectItem = selectedChilds.get(i);
						break;
					}
				}
			}
			listener.onSelected(items.get(selectedGroup), selectItem);
		}
	}

	public void setData(SelectionListener listener, ArrayList<SortOption> items, int selectedGroup) {
		this.listener = listener;
		// A different list instance drops the adapter, so initAdapter builds a new one and expands
		// selectedGroup. The same instance only gets a refresh, and the new selectedGroup is not
		// expanded.
		if (this.items != items) {
			adapter = null;
		}
		this.items = items;
		this.selectedGroup = selectedGroup;
		initAdapter();
	}

}
