package com.zenrivio.xd1ui.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenrivio.storage.FolderEntry;
import com.zenrivio.xd1ui.ResourceIds;

import java.util.List;

/**
 * Provides one grid cell for each media folder: its name, its number of
 * files and its parent path.
 */
public class FolderGridAdapter extends BaseAdapter {

	private Context context;
	private List<FolderEntry> folders;

	public FolderGridAdapter(Context context, List<FolderEntry> folders) {
		this.context = context;
		this.folders = folders;
	}

	@Override
	public int getCount() {
		return folders.size();
	}

	@Override
	public Object getItem(int position) {
		return folders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					ResourceIds.LayoutRes.add_folder_grid_item, parent, false);
		}
		FolderEntry folder = folders.get(position);
		((TextView) convertView.findViewById(ResourceIds.IdRes.tv_folder_name)).setText(folder.getName());
		((TextView) convertView.findViewById(ResourceIds.IdRes.tvCount)).setText(String.valueOf(folder.getCount()));
		((TextView) convertView.findViewById(ResourceIds.IdRes.tv_folder_path)).setText(folder.getParentPath());
		return convertView;
	}
}
