/*
 * Feeds a ViewPager with full-size previews of ThumbnailList items, one inflated page per item,
 * each page tagged with the item's device id and tid joined by an underscore. instantiateItem
 * hands the image load to ThumbnailDownloader.displayImage with the shared ImageLoader. Later
 * calls such as showImage, hideWaitIndicator, showWaitIndicator and findImageView find a live page
 * by that same tag and do nothing when no attached page carries it. The items list is kept by
 * reference from the constructor, so removeItems and removeItem change the caller's list and then
 * call notifyDataSetChanged.
 */
package com.zenrivio.xd1ui.data;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenrivio.imageloader.ImageLoader;
import com.zenrivio.storage.ThumbnailCacheManager;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.xd1Base.TouchImageView;
import com.zenrivio.xd1ui.ResourceIds;

import java.io.File;
import java.util.ArrayList;

public class ImagePreviewAdapter extends PagerAdapter {
    /**
     * Layout inflated for every page; it must hold a TouchImageView with id gridimg and a view
     * with id wait, since the lookups below cast and use both without checks.
     */
    public static final int itemLayoutRes = ResourceIds.LayoutRes.image_preview_item;
	private Context context;
	private LayoutInflater inflater;
	private ImageLoader downloader;
	private ArrayList<ThumbnailList> items;
	private ViewPager viewPager;
	
	public static int placeholderRes = ResourceIds.DrawableRes.ic_launcher;
    private ImagePreviewListener previewListener;
    private View.OnClickListener tapListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v)
        {
            if(previewListener != null) {
                int index = (Integer) v.getTag();
                ThumbnailList item = items.get(index);
                previewListener.onItemClick(item);
            }
        }
    };
	
	/**
	 * Callbacks to the hosting screen: onTap fires on a single tap on a page's image, onItemClick
	 * hands over the tapped item.
	 */
	public interface ImagePreviewListener {
        void onTap();
		void onItemClick(ThumbnailList data);
	}
	
	/**
	 * The ViewPager is kept only to find pages by tag; the list is not copied, so removals here
	 * also change the caller's list.
	 */
	public ImagePreviewAdapter(ViewPager viewPager, Context context, ArrayList<ThumbnailList> items, 
			ImagePreviewListener preivewListener, ImageLoader imageloader) {
		this.context = context;
		this.items = items;
		this.viewPager = viewPager;
		this.previewListener = preivewListener;
		this.downloader = imageloader;
    	this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
	
	/**
	 * The url is used both as the address to load and as the local file path handed to the loader,
	 * together with the page's own progress view so the loader can show or hide it.
	 */
	private void loadImageInto(View itemView, String url, 
			File cacheFile, String deviceid, String tid) {
		
        TouchImageView imgDisplay = (TouchImageView) itemView.findViewById(ResourceIds.IdRes.gridimg);
        View progressIndicator = itemView.findViewById(ResourceIds.IdRes.wait);
            		
        File localFile = new File(url);
        downloader.displayUrlImage(url, imgDisplay, progressIndicator, true, localFile, cacheFile, deviceid, tid);
	}
	
	public ImageLoader getDownloader() {
		return downloader;
	}
	
	public ThumbnailList getItem(int index) {
	    return items.get(index);
	}
	
	public void hideWaitIndicator(String deviceid, String tid) {
		// Matches the tag set in instantiateItem; a page that has been destroyed or not yet
		// created gives null.
		View view = viewPager.findViewWithTag(deviceid + "_" + tid);
		
		if(view != null) {
			View imgWaitIcon = view.findViewById(ResourceIds.IdRes.wait);
			imgWaitIcon.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The cache file is named deviceid_tid and requested with source id 0, the value
	 * ThumbnailDownloader uses for primary-source items.
	 */
	public void showImage(String deviceid, String tid, String url, boolean isVideo) {
		View view = viewPager.findViewWithTag(deviceid + "_" + tid);
		
		if(view != null) {
			String filename = deviceid + "_" + tid;
			File cacheFile = ThumbnailCacheManager.getInstance(context).getFile(
    						filename, 0L);
			loadImageInto(view, url, cacheFile, deviceid, tid);
		}
	}
	
	public void removeItems(ArrayList<ThumbnailList> items) {
		this.items.removeAll(items);
		notifyDataSetChanged();
	}
	
	/**
	 * Returns true only when ThumbnailDownloader.isSkipped holds for the item and its page is
	 * attached, after making the page's wait view visible.
	 */
	public boolean showWaitIndicator(ThumbnailList data) {
		if(ThumbnailDownloader.isSkipped(data)) {
			View view = viewPager.findViewWithTag(data.deviceid + "_" + data.tid);
			
			if(view != null) {
				View imgWaitIcon = view.findViewById(ResourceIds.IdRes.wait);
				TouchImageView imgThumb = (TouchImageView)view.findViewById(ResourceIds.IdRes.gridimg);
				imgWaitIcon.setVisibility(View.VISIBLE);
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns null when the item's page is not currently attached to the pager.
	 */
	public ImageView findImageView(ThumbnailList data) {
		View view = viewPager.findViewWithTag(data.deviceid + "_" + data.tid);
		
		if(view != null) {
			return (TouchImageView)view.findViewById(ResourceIds.IdRes.gridimg);
		}
		
		return null;
	}
	
	/**
	 * The index must lie within items, or List.remove throws.
	 */
	public void removeItem(int index) {
		items.remove(index);
		notifyDataSetChanged();
	}
	
    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // Removes the same page view that instantiateItem returned as the page's key.
        System.out.println("destroy item");
        ((ViewPager) container).removeView((View) object);
    }
	
	@Override
	public int getCount()
	{
		return items.size();
	}
	
	/**
	 * Returning POSITION_NONE makes the pager drop and rebuild every page on each
	 * notifyDataSetChanged, so a removed item's page does not stay on screen at a shifted
	 * position.
	 */
	@Override
	public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
	    System.out.println("instantiateItem");
		// Inflated without a parent; the page is attached to the container further down.
		View itemView = inflater.inflate(itemLayoutRes, null);
		final ThumbnailList data = items.get(position);
		final TouchImageView imgDisplay = (TouchImageView) itemView.findViewById(ResourceIds.IdRes.gridimg);
		// A single tap on the image is passed on as onTap, and only when a listener was given.
		imgDisplay.setOnSingleTap(new TouchImageView.OnSingleTapListener() {
            @Override
            public void onSingleTap()
            {
                if(previewListener != null) previewListener.onTap();
            }
        });
		
		View imgWaitIcon = itemView.findViewById(ResourceIds.IdRes.wait);
		if(data.isvideo) {
		}

		// This tag is the key every later lookup uses, so its format must match the deviceid_tid
		// strings built in showImage and the other finders.
		itemView.setTag(data.getDeviceid() + "_" + data.tid);
        
		ThumbnailDownloader.displayImage(context, data, this.downloader, imgDisplay);	
		((ViewPager) container).addView(itemView, 0);
		return itemView;
        }
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as its key, so identity comparison is
		// enough.
		return view == object;
	}
}
