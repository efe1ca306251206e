/*
 * Fills one row per CloudFileInfo record in the list supplied by the caller. Each row shows the
 * title parsed as a byte count, the remote path as content, the local path as file name, and the
 * name SyncStateManager gives for the record's remote id.
 */
package com.zenrivio.xd1ui.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.storage.CloudFileInfo;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.SizeUtils;
import com.zenrivio.xd1ui.ResourceIds;

import java.util.ArrayList;

public class DownloadErrorAdapter extends BaseAdapter{
	
	/**
	 * Uses CloudFileInfo's simple name, so exceptions logged here carry that tag.
	 */
	private static final String TAG = CloudFileInfo.class.getSimpleName();
	private Context context;
	/**
	 * Held by reference, so changes the caller makes appear after notifyDataSetChanged.
	 */
	private ArrayList<CloudFileInfo> items;
	
	public DownloadErrorAdapter(Context context, ArrayList<CloudFileInfo> items){
		this.context = context;
		this.items = items;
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
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(ResourceIds.LayoutRes.download_error_report_listview,
                    parent, false);

            // The holder is filled only when a row is inflated; recycled rows reuse it through the
            // tag.
            DownloadErrorViewHolder viewHolder = new DownloadErrorViewHolder();
            viewHolder.fileNameText = (TextView) view.findViewById(ResourceIds.IdRes.file_name);
            viewHolder.sourceText = (TextView) view.findViewById(ResourceIds.IdRes.Source);
            viewHolder.sizeText = (TextView) view.findViewById(ResourceIds.IdRes.size);
            viewHolder.contentText = (TextView) view.findViewById(ResourceIds.IdRes.content);
            viewHolder.iconView = (ImageView) view.findViewById(ResourceIds.IdRes.source_icon);
            
            view.setTag(viewHolder);
        }

        // Any failure, such as a title that is not a decimal number making Long.parseLong throw,
        // is logged. Fields not yet set then keep the values from the row's previous item.
        try{
        	DownloadErrorViewHolder holder = (DownloadErrorViewHolder) view.getTag();
        	// The title must hold the size in bytes as decimal text for SizeUtils.formatSize.
        	String size = items.get(position).getTitle();
        	holder.sizeText.setText(SizeUtils.formatSize(Long.parseLong(size)));
        	String name = items.get(position).getRemotePath();
        	String nameTxt = name;
        	holder.contentText.setText(nameTxt);
        	// Every row gets the same icon; its source is the name of the file's device.
        	String sourceName = SyncStateManager.getInstance(context)
        			.getDeviceNameFor(items.get(position).getRemoteId());
        	holder.sourceText.setText(sourceName);
        	holder.iconView.setBackground(context.getResources().getDrawable(ResourceIds.DrawableRes.iphoneicon) );
        	String fileName = items.get(position).getLocalPath();
        	holder.fileNameText.setText(fileName);

        }catch(Exception e){
        	ExceptionLogger.logException(TAG, e);
        }
        
        return view;
	}
	
	public class DownloadErrorViewHolder {
		
		public TextView sourceText;
        public TextView sizeText;
        public TextView contentText;
        public TextView fileNameText;
        public ImageView iconView;
        
	}
}
