package com.zenrivio.xd1ui.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.zenrivio.xd1ui.ResourceIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Provides the rows of a file list, one HashMap a row; the "isSelected" value
 * ("true" or "false") checks the row.
 */
public class DuplicateFileAdapter extends BaseAdapter {

	private Context context;
	private List<HashMap<String, String>> items;

	/**
	 * Keeps the caller's list instance; null gives an empty list.
	 */
	public DuplicateFileAdapter(Context context, List<HashMap<String, String>> items) {
		this.context = context;
		this.items = items != null ? items : new ArrayList<HashMap<String, String>>();
	}

	/**
	 * The live list: rows removed from it leave the adapter.
	 */
	public List<HashMap<String, String>> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					ResourceIds.LayoutRes.list_item_duplicate_file, parent, false);
		}
		CheckBox checkBox = (CheckBox) convertView.findViewById(ResourceIds.IdRes.checkbox);
		checkBox.setChecked(Boolean.parseBoolean(items.get(position).get("isSelected")));
		return convertView;
	}
}
