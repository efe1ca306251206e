package com.zenrivio.xd1ui.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.logging.LogRouter;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.storage.ThumbnailCacheManager;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.utils.SizeUtils;
import com.zenrivio.xd1.displayimages.util.ImageCache;
import com.zenrivio.xd1.displayimages.util.ImageLoader;
import com.zenrivio.xd1.ui.utils.SourceInfoUtils;
import com.zenrivio.xd1ui.ResourceIds;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides the data to the client view.
 */
public class DuplicateFileListAdapter extends BaseAdapter  {
	private List<ThumbnailList> items;
	private LayoutInflater inflater;
	private Context context;
	private ImageLoader imageLoader;
	private ImageCache.CacheParams thumbnailCache;
	/**
	 * The row at this index always uses the empty_view layout and is never bound, so with the
	 * default of 0 the first element of items is fetched but never shown as a file row.
	 */
	private int emptyPosition = 0;
	
	public class DuplicateFileViewHolder {
		CheckBox checkBox;
		ImageView thumbView;
		TextView fileNameView;
		TextView sizeView;
		TextView sourceView;
		ImageView sourceIconView;		
	}
	
	/**
	 * Returns a new list on each call, holding the selected items in list order. It is empty,
	 * never null, when nothing is selected.
	 */
	public ArrayList<ThumbnailList> getSelectedItems() {
		ArrayList<ThumbnailList> list = new ArrayList<ThumbnailList>();
		for (ThumbnailList data: items) {
			if (data.isSelected) {
				list.add(data);
			}
		}
		return list;
	}
	
	/**
	 * The list is kept by reference, so removeItems also changes the caller's list.
	 */
	public DuplicateFileListAdapter(Context context, List<ThumbnailList> data) {
		items = data;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initImageCache(this.context);
	}
	
	/**
	 * Initializes the image cache for the client.
	 * @param context			the current context
	 */
	private void initImageCache(Context context) {
		thumbnailCache = new ImageCache.CacheParams(context, "thumbs");
		thumbnailCache.setMemCacheSizePercent(0.25f);
		
		imageLoader = new ImageLoader(context);
		// The same ic_launcher drawable is the fallback that populateItemViews sets when no
		// thumbnail file exists.
		imageLoader.setLoadingImage(ResourceIds.DrawableRes.ic_launcher);
		imageLoader.addImageCache(context, thumbnailCache);
	}
	
    /**
     * Displays the common data to the user.
     * @param holder		the ViewHolder containing the views
     * @param data			the data to display to the user
     */
    private void bindViewHolder(DuplicateFileViewHolder holder, 
    			final ThumbnailList data) {
    	
    	populateItemViews(data, holder.thumbView, holder.sourceIconView, 
    			holder.fileNameView, holder.sourceView, holder.sizeView, holder.checkBox);
    }
	
	/**
	 * Ids of zero or below count as primary, the same as the factory's primary id.
	 */
	private boolean isPrimarySource(long sourceId) {
		return ((sourceId <= 0) 
		|| (sourceId == SourceFactory.getFactory(context).getPrimarySourceId()));
	}
	
	/**
	 * Displays the file data to the user.
	 * @param data				the data to display to the user
	 * @param imageThumb		the thumbnail view
	 * @param sourceIcon		the source icon view
	 * @param filename			the filename view			
	 * @param source			the source view
	 * @param size				the size view		
	 * @param selector			the checkbox to select data		
	 */
	public void populateItemViews(final ThumbnailList data, 
			ImageView imageThumb, ImageView sourceIcon, TextView filename, 
			TextView source, TextView size, CheckBox selector) {
		
		filename.setText(data.fileName);
		size.setText("Size : " + SizeUtils.formatSize(data.size) + ", Modified :" + data.mdt);
		// get source type
		source.setText(SourceInfoUtils.getSourceType(data.deviceid));
				
		// Both states are set explicitly because a recycled row keeps the checked state of the
		// item it showed before.
		if (data.isSelected) {
            selector.setChecked(true);
        } else {
            selector.setChecked(false);
        }
		// get device icon
		sourceIcon.setImageDrawable(SourceInfoUtils.getSourceIcon(context, data.deviceid));
		// All primary sources share the 0L location in the thumbnail cache. Every other source is
		// looked up under its own id.
		File file = ThumbnailCacheManager.getInstance(context).getFile(
				data.cacheFileName, 
				(isPrimarySource(data.mSourceId)) ? 0L : data.mSourceId);
        if(file.exists()){
        	LogRouter.verbose("DuplicateFileListAdapter","thumbnail filepath = " + file.getAbsolutePath());
            imageLoader.loadImage( 
                    file.getAbsolutePath(),
                    data.cacheFileName,
                    context.getResources().getDrawable(ResourceIds.DrawableRes.gallery_thumbnail_border),
                    imageThumb );
        }else{
        	// The icon is set explicitly so a recycled row does not keep the previous item's
        	// thumbnail.
        	imageThumb.setImageResource(ResourceIds.DrawableRes.ic_launcher);
        	LogRouter.verbose("DuplicateFileListAdapter","Failed to fetch thumbnail. " + file.getAbsolutePath());
        }
	}	
	/**
	 * Removes the list of items from the data source and updates
	 * client with new data.
	 * @param itemsRemoved		the list of items removed
	 */
	public void removeItems(ArrayList<ThumbnailList> itemsRemoved) {
		// Matching uses ThumbnailList.equals.
		items.removeAll(itemsRemoved);
		notifyDataSetChanged();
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
		// Every row has id 0. The BaseAdapter default of hasStableIds() returning false is left in
		// place, so ids are not relied on.
		return 0;
	}
	
	@Override
	public int getItemViewType(int position) {
		// The value must be 0 or 1, below getViewTypeCount(). ListView only recycles a view into a
		// row of the same type, so a type 1 row never receives an empty_view whose holder fields
		// are null.
		return (position == emptyPosition) ? 0 : 1; 
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);		
		DuplicateFileViewHolder holder;
		if(null == convertView) {
			int resId = (type == 1) ? 
				ResourceIds.LayoutRes.list_item_duplicate_file : ResourceIds.LayoutRes.empty_view;
			// inflate the view			
			convertView = inflater.inflate(resId, parent, false);
			
			holder = new DuplicateFileViewHolder();
			// An empty_view gets a holder with all fields null. It is never bound.
			if(type == 1) {
				holder.checkBox = (CheckBox) convertView.findViewById(ResourceIds.IdRes.checkbox);
				holder.thumbView = (ImageView) convertView.findViewById(ResourceIds.IdRes.ivThumb);
				holder.fileNameView = (TextView) convertView.findViewById(ResourceIds.IdRes.tvFileName);
				holder.sizeView = (TextView) convertView.findViewById(ResourceIds.IdRes.tvSize);
				holder.sourceView = (TextView) convertView.findViewById(ResourceIds.IdRes.tvSource);
				holder.sourceIconView = (ImageView) convertView.findViewById(ResourceIds.IdRes.ivSource);
			}
			
			convertView.setTag(holder);
		} else {
			holder = (DuplicateFileViewHolder) convertView.getTag();
		}

		// This is fetched for every position, including the empty one, so position must be below
		// items.size().
		ThumbnailList data = items.get(position);
		LogRouter.verbose("DuplicateFileListAdapter", "item=" + data);
		
		if(type == 1) {
			bindViewHolder(holder, data);
		}

		return convertView;
	}

	/**
	 * Returns the number of view types: empty and list item.
	 */
	@Override
	public int getViewTypeCount() {
		// This must match the number of distinct values returned by getItemViewType.
		return 2;
	}

}
