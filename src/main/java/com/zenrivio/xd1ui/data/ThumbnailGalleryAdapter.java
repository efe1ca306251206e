/*
 * Backs a thumbnail gallery that shows files as a list or a grid, grouped into date buckets, each
 * holding a set of thumbnails. setData, addData (worker thread, then UI thread) and updateSyncData
 * (add, update and delete operations) write the full bucket list `entities` under a shared lock. A
 * Filter driven by a JSON constraint narrows `entities` by file type, search results, favourites
 * and device, and can regroup by month or year; its output becomes `displayedEntities`.
 * refreshItemsMap then flattens `displayedEntities` into `itemsByPosition`, which getCount and
 * both view builders read, so it must run before notifyDataSetChanged. The section methods turn
 * flat positions back into bucket indexes for headers.
 */
package com.zenrivio.xd1ui.data;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.concurrent.ThreadPools;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.metadata.PairKey;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailCacheManager;
import com.zenrivio.storage.ThumbnailGrouper;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.storage.ThumbnailviewEntity;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.MimeTypes;
import com.zenrivio.utils.SizeUtils;
import com.zenrivio.xd1.displayimages.util.ImageCache;
import com.zenrivio.xd1.displayimages.util.ImageLoader;
import com.zenrivio.xd1.ui.utils.SourceInfoUtils;
import com.zenrivio.xd1.ui.utils.UserTagUtils;
import com.zenrivio.xd1Base.AlertDialogView;
import com.zenrivio.xd1Base.DialogButtonListener;
import com.zenrivio.xd1ui.ResourceIds;
import com.zenrivio.xd1ui.activities.GalleryViewExt;
import com.zenrivio.xd1ui.view.GroupedListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class ThumbnailGalleryAdapter extends BaseAdapter implements Filterable,
                                                                    GroupedListAdapter {
    private static final String TAG = ThumbnailGalleryAdapter.class
            .getSimpleName();
    /**
     * Full, unfiltered buckets. addData and filterByPath replace the list; setData,
     * updateSyncData, the rename methods and clearAll change it in place.
     */
    List<ThumbnailviewEntity> entities = new ArrayList<ThumbnailviewEntity>();
    /**
     * Buckets the views actually show: either the filter's output or the same list object as
     * entities.
     */
    List<ThumbnailviewEntity> displayedEntities = new ArrayList<ThumbnailviewEntity>();
    /**
     * Selected thumbnails in the order they were toggled; getSelectedItems casts this to
     * ArrayList, which holds because it is created as one here.
     */
    List<ThumbnailList> selectedItems = new ArrayList<ThumbnailList>();
    /**
     * Set by toggleSelection: true after the last toggle added an item, false after it removed
     * one.
     */
    public boolean selectionChanged;
    protected ThumbnailActionListener actionListener = null;
    /**
     * Flat map from adapter position (0..n-1) to thumbnail, rebuilt from displayedEntities by
     * refreshItemsMap; its size is the adapter count.
     */
    public LinkedHashMap<Integer, ThumbnailList> itemsByPosition = new LinkedHashMap<Integer, ThumbnailList>();

    /**
     * Picks getGridView when true and getListView when false.
     */
    boolean gridMode;
    /**
     * Height given to each grid cell's thumbnail container; setGrouping switches it between the
     * date and month heights.
     */
    private int itemHeight;
    private int dateItemHeight;
    private int monthItemHeight;

    private boolean showDateHeaders = false;
    /**
     * Last constraint passed to publishResults; while non-null, addData reruns the filter over
     * merged data instead of showing it directly.
     */
    private String filterText;
    /** Set by a reload: its first files replace the entities instead of merging into them. */
    private boolean replaceOnNextData;
    /**
     * Device restriction read from SyncStateManager at each filter run; empty means every device.
     */
    private String selectedFilter = "";
    /**
     * True when the last filter run got a non-null search result list; publishResults then reports
     * the visible item count through onSelectedCountChanged.
     */
    private boolean hasCacheResults;
    /**
     * Loaded only when the filter type is isFavourite and reset to null at the start of every run;
     * matchesFilter reads it.
     */
    private List<PairKey> favourites;
    /**
     * Static, so every adapter instance shares this one monitor. Rename, addData, setData,
     * updateSyncData and clearAll take it; the filter does not.
     */
    private static Object lock = new Object();

    /**
     * DATE keeps the filter's buckets as they are; MONTH and YEAR make performFiltering regroup
     * them.
     */
    private GroupingCriteria groupingCriteria = GroupingCriteria.DATE;
    public ImageLoader imageLoader;
    private ImageCache.CacheParams cacheConfig;
    GalleryViewExt activity;
    GroupListener groupListener;
    private ViewListener viewListener;
    /**
     * True from the start of performFiltering until publishResults finishes.
     */
    public boolean isLoading;
    /**
     * Static, so it is shared by all adapter instances; getGridView sets it only while it is null,
     * and this class never resets it.
     */
    public static ThumbnailList firstDuplicate = null;

    /**
     * Takes the caller's list as both entities and displayedEntities. Starts with the date item
     * height to match the DATE default grouping.
     */
    public ThumbnailGalleryAdapter(final List<ThumbnailviewEntity> entities,
                                    GalleryViewExt activity, boolean gridMode,
                                    ViewListener viewListener,
                                    boolean showDateHeaders,
                                    ThumbnailActionListener actionListener,
                                    int dateItemHeight, int monthItemHeight) {
        this.showDateHeaders = showDateHeaders;
        this.entities = entities;
        this.activity = activity;
        this.gridMode = gridMode;
        // Same list object as entities, so in-place changes to entities show here until a filter
        // result or addData assigns a different list.
        this.displayedEntities = entities;
        this.viewListener = viewListener;
        this.actionListener = actionListener;
        this.dateItemHeight = dateItemHeight;
        this.monthItemHeight = monthItemHeight;
        this.itemHeight = dateItemHeight;
        initImageLoader(activity);
        // Builds the initial position map from the list passed in, so getCount is correct before
        // any data call.
        refreshItemsMap();
    }

    /**
     * Sets up one image loader per adapter, backed by a cache named "thumbs" with a memory share
     * of 0.25, and uses the launcher drawable as the placeholder while bitmaps load.
     */
    private void initImageLoader(Context context) {
        this.cacheConfig = new ImageCache.CacheParams(context, "thumbs");
        cacheConfig.setMemCacheSizePercent(0.25f);
        imageLoader = new ImageLoader(context);
        imageLoader.setLoadingImage(ResourceIds.DrawableRes.ic_launcher);
        imageLoader.addImageCache(context, cacheConfig);
    }

    /**
     * Shows the bitmap for the thumbnail's device id; when the lookup returns null, the bundled
     * iphoneicon drawable is decoded instead. Null arguments or an empty device id leave the view
     * as it is, and any exception is only logged.
     */
    private void setSourceIcon(ThumbnailList thumb, ImageView iconView) {
        Bitmap bmpSourceIcon = null;
        if (thumb == null || iconView == null) {
            return;
        }

        try {
            String srcId = thumb.getDeviceid();
            if (!TextUtils.isEmpty(srcId)) {
                bmpSourceIcon = SourceInfoUtils.getSourceBitmap(srcId);
                if (bmpSourceIcon != null) {
                    
                    iconView.setImageBitmap(bmpSourceIcon);
                } else {
                	
                    Bitmap bitmap=BitmapFactory.decodeResource(this.activity.getResources(),
                    		ResourceIds.DrawableRes.iphoneicon);
                    iconView.setImageBitmap(bitmap);
                }
            }

        }
        catch (Exception ex) {
            ExceptionLogger.logException(TAG, ex);
        }
    }

    /**
     * Shows the device's source type name. A null or empty type clears the text and sets the
     * linked-device flag in SyncStateManager; the thumbnail must be non-null because deviceid is
     * read without a check.
     */
    private void setSourceName(ThumbnailList thumb, TextView valueView) {
        //if the source name is empty then flag the linked device info
        String sourceTypeName = SourceInfoUtils.getSourceType(thumb.deviceid);
        if (sourceTypeName != null && !sourceTypeName.isEmpty()) {
            valueView.setText(sourceTypeName);
        } else {
            SyncStateManager.getInstance(activity).setLinkedDeviceInfo(true);
            valueView.setText("");
        }
    }
    
  

    /**
     * Callbacks to the host: onEditRequested from a group header's edit button, onDataChanged
     * after every filter publish, onSelectedCountChanged after a publish that had search results.
     */
    public static interface ThumbnailActionListener {
    	
        void onEditRequested(int position, ThumbnailviewEntity thumb);
        void onSelectedCountChanged(int mCount);
        void onDataChanged();
    }

    /**
     * Has no methods; it is only stored by setGroupListener.
     */
    public static interface GroupListener {
    }

    public static interface ViewListener {

    }

    /**
     * Only redraws with the current data; it does not rerun the filter or change the item height
     * the way setGrouping does.
     */
    public void setShowDateHeaders(boolean showDateHeaders) {
        this.showDateHeaders = showDateHeaders;

        notifyDataSetChanged();

    }

    // Rename the required item in the adapter data
    private void renameItem(String path, String item, String renameStr) {
        // Checks every thumbnail in every bucket, so all thumbnails with this exact folder path
        // and file name get the new name.
        Set<ThumbnailList> thumbs = null;
        for (ThumbnailviewEntity entity : this.entities) {
            thumbs = entity.thumbnailList;

            for (ThumbnailList tl : thumbs) {
                if (tl.filePath.equals(path)) {
                    if (tl.fileName.equals(item)) {
                        // The name equals item here, so replace turns the whole name into
                        // renameStr: "a.jpg" becomes "b.jpg".
                        tl.fileName = tl.fileName.replace(item, renameStr);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Rewrites folder paths in every bucket without notifying observers; the caller gets no redraw
     * from this method.
     */
    private void replaceFilePath(String rename, String path) {
        Set<ThumbnailList> thumbs = null;
        for (ThumbnailviewEntity entity : this.entities) {
            thumbs = entity.thumbnailList;

            for (ThumbnailList tl : thumbs) {

                // Matches the old folder anywhere in the path and replaces every occurrence: with
                // path "/x/old/" and rename "/x/new/", "/x/old/a.jpg" becomes "/x/new/a.jpg".
                if (tl.filePath.contains(path)) {
                    tl.filePath = tl.filePath.replace(path, rename);
                }
            }
        }
    }

    public void setGroupListener(GroupListener listener){
    	this.groupListener = listener;
    }

    // Filter based on the path name
    public void filterByPath(final String path) {

        // Hands entities to a grouper with a test that accepts items whose path starts with the
        // given prefix, then takes the grouper's regrouped buckets as the new entities.
        // displayedEntities and the position map are not touched here.
        ThumbnailGrouper grouper = new ThumbnailGrouper(entities);
        grouper.removeFiltered(new ThumbnailGrouper.EntryFilter() {
            @Override
            public boolean accept(ThumbnailList item) {
                if (item != null && item.filePath != null) {
                    // Items with a null path are never accepted.
                    if (item.filePath.startsWith(path)) return true;
                }
                return false;
            }
        });
        entities = grouper.getGroupedEntities();
    }

    /**
     * Builds a list row for a flat position: section header, thumbnail, size, date, file name,
     * play badge and source icon. The holder is made only when a new row is inflated and is kept
     * as the view's plain tag.
     */
    private View getListView(int position, View convertView, ViewGroup parent) {

        ListItemHolder itemHolder = null;
        boolean sectionHeaderVisible = false;

        // The header shows only on the first item of a bucket: with bucket sizes 3 and 2,
        // positions 0 and 3 show headers.
        if (getSectionStartPosition(getSectionIndex(position)) == position) {
            sectionHeaderVisible = true;
        }

        if (null == convertView) {
            LayoutInflater mInflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(ResourceIds.LayoutRes.list_view, parent,
                    false);
            itemHolder = new ListItemHolder();
            itemHolder.imageView = (ImageView) convertView
                    .findViewById(ResourceIds.IdRes.listimageview);
            itemHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            itemHolder.sizeText = (TextView) convertView
                    .findViewById(ResourceIds.IdRes.txtsize);
            itemHolder.dateText = (TextView) convertView
                    .findViewById(ResourceIds.IdRes.txtdate);
            itemHolder.fileNameText = (TextView) convertView
                    .findViewById(ResourceIds.IdRes.txtfilename);
            itemHolder.playButton = (ImageView) convertView
                    .findViewById(ResourceIds.IdRes.playbutton);
            itemHolder.iconView = (ImageView) convertView
                    .findViewById(ResourceIds.IdRes.icon);
            convertView.setTag(itemHolder);
        }

        setSectionHeaderVisible(convertView, position, sectionHeaderVisible);
        itemHolder = (ListItemHolder) convertView.getTag();
        // The map is read, not getItem, so rows follow the order refreshItemsMap built.
        ThumbnailList thumb = itemsByPosition.get(position);

        if (thumb != null) {
            // Thumbnails from the primary source, or with a non-positive source id, are looked up
            // under cache id 0; others use their own source id.
            File cacheFile = ThumbnailCacheManager.getInstance(activity)
                    .getFile(thumb.cacheFileName,
                            isPrimarySource(thumb.mSourceId) ? 0 : thumb.mSourceId);
            if (cacheFile.exists()) {

                imageLoader.loadImage(cacheFile.getAbsolutePath(),
                        thumb.cacheFileName, activity.getResources()
                        .getDrawable(ResourceIds.DrawableRes.gallery_thumbnail_border),
                        itemHolder.imageView);
                // A size of 0 shows the not_available string instead of a formatted "0".
                if (thumb.size != 0) {
                    itemHolder.sizeText.setText(SizeUtils.formatSize(thumb.size));

                } else if (thumb.size == 0) {
                    itemHolder.sizeText.setText(ResourceIds.StringRes.not_available);
                }

            } else {
                LogRouter.error(TAG, "Failed to fetch thumbnail.");
            }

            if (thumb.isVideo()) {
                itemHolder.playButton.setVisibility(View.VISIBLE);
            } else {
                itemHolder.playButton.setVisibility(View.INVISIBLE);
            }
            // Shows only the first 10 characters of the modified-date string, which must be at
            // least that long or substring throws.
            String mdt = thumb.mdt.substring(0, 10);
            itemHolder.dateText.setText(mdt);
            LogRouter.verbose(" fb=date in gallary adapter", "" + mdt);
            itemHolder.fileNameText.setText(thumb.fileName);
            setSourceIcon(thumb, itemHolder.iconView);

        }

        return convertView;

    }

    /**
     * Holds the row's child views so recycled rows skip the lookups.
     */
    private class ListItemHolder {
        ImageView imageView;
        TextView sizeText;
        TextView dateText;
        TextView fileNameText;
        ImageView playButton;
        ImageView iconView;
    }

    /**
     * True when the last path segment contains a dot.
     */
    private boolean hasExtension(String abspath) {
        // java.io.File drops a trailing separator, so "/a/b.jpg/" gives the name "b.jpg" and
        // returns true, while "/a/b.c/d" gives "d" and returns false.
        int index = new File(abspath).getName().lastIndexOf(".");

        if (index == -1) return false;
        else return true;
    }

    /**
     * Non-positive ids count as primary without asking SourceFactory; otherwise the id must equal
     * the factory's primary source id.
     */
    private boolean isPrimarySource(long sourceId) {
        if (sourceId <= 0) {
            return true;
        }

        long primarySourceId = SourceFactory.getFactory(activity).getPrimarySourceId();
        return sourceId == primarySourceId;
    }

    // Rename the item
    public void renameFileInCache(String rename, String path) {
        synchronized (lock) {

            String newPath = rename + File.separator;
            String oldPath = path + File.separator;
            File file = new File(oldPath);

            // No dot in the last segment means a folder rename, so every stored path under the
            // folder is rewritten.
            // Otherwise it is a file rename: java.io.File drops the trailing separator, so getName
            // returns the last segment and getParent returns the folder.
            if (!hasExtension(oldPath)) {
                // Folder case: path "/s/Trip" renamed to "/s/Holiday" calls
                // replaceFilePath("/s/Holiday/", "/s/Trip/"), so "/s/Trip/x.jpg" becomes
                // "/s/Holiday/x.jpg" and "/s/Trips/" is not matched.
                replaceFilePath(newPath, oldPath);


            } else {

                // File case: path "/s/old.jpg" and rename "/s/new.jpg" call renameItem("/s/",
                // "old.jpg", "new.jpg"), so a match needs the stored folder path to end with the
                // separator.
                File tempFile = new File(newPath);
                String oldName = file.getName();
                String newName = tempFile.getName();
                renameItem(file.getParent() + File.separator, oldName, newName);
            }
        }
    }

    /**
     * Removes the first bucket entry equal to thumb and returns whether one was found. A bucket
     * left empty is dropped from entities unless it equals eventEntity.
     */
    private boolean removeThumbnail(ThumbnailList thumb, ThumbnailviewEntity eventEntity) {
        boolean removed = false;
        for (ThumbnailviewEntity entity : entities) {
            Set<ThumbnailList> thumbs = entity.thumbnailList;
            // remove item from our buckets by equality.
            if (thumbs.remove(thumb)) {
                removed = true;
                if (thumbs.size() == 0 && (eventEntity == null
                        || (!eventEntity.equals(entity)))) {
                    // the last item of a date bucket was removed, drop the bucket
                    entities.remove(entity);
                    removed = true;
                }
                // Stopping right after the first match also ends the for-each over entities, which
                // may just have been changed by the bucket removal.
                break;
            }
        }
        return removed;
    }

    // Apply the sync changes to the thumbnail list
    public void updateSyncData(List<ThumbnailviewEntity> data) {
        LogRouter.verbose(TAG, "updateSyncData():: data:");
        if (data != null) {
            synchronized (lock) {
            try {
                // merge each incoming date bucket into a matching bucket, or add it as a new one.
                for (ThumbnailviewEntity newEntity : data) {
                    // Matching uses ThumbnailviewEntity.equals, unlike addData and setData, which
                    // compare the date strings directly.
                    int index = entities.indexOf(newEntity);
                    // we found a <date-bucket> that we could toss these entites into.
                    if (index != -1) {
                        LogRouter.verbose(TAG, "updateSyncData() found matchin bucket " + index);
                        ThumbnailviewEntity oldEntity = entities.get(index);
                        // Changes go into a HashSet copy, which is assigned back to the bucket, so
                        // the bucket's set becomes a HashSet.
                        Set<ThumbnailList> oldThumbs = new HashSet<ThumbnailList>(oldEntity.thumbnailList);
                        for (ThumbnailList newThumbnail : newEntity.thumbnailList) {
                            LogRouter.verbose(TAG, "updateSyncData() newThumbnail: operation=" + newThumbnail.operation
                                    + "thumbnail=" + newThumbnail);
                            if ("add".equalsIgnoreCase(newThumbnail.operation)) {
                                boolean added = oldThumbs.add(newThumbnail);
                                LogRouter.verbose(TAG, "updateSyncData() added = " + added);
                            }
                            else if ("update".equalsIgnoreCase(newThumbnail.operation)) {
                                LogRouter.verbose(TAG, "updateSyncData() update operation ");
                                // Removing first matters: HashSet.add keeps an existing equal
                                // element, so only remove-then-add puts the new object, with its
                                // new fields, in the set; the cached bitmap is then evicted so it
                                // reloads.
                                oldThumbs.remove(newThumbnail);
                                oldThumbs.add(newThumbnail);                                
                                ImageCache.getInstance(activity,
                                        cacheConfig)
                                        .removeFromCache(newThumbnail.cacheFileName);
                            }
                            else if ("delete".equalsIgnoreCase(newThumbnail.operation)) {
                                // A delete can empty the bucket; it is then dropped from entities,
                                // while later operations for it still go into oldThumbs.
                                boolean deleted = oldThumbs.remove(newThumbnail);
                                LogRouter.verbose(TAG, "updateSyncData() deleted = " + deleted);
                                if (oldThumbs.size() == 0) {
                                    entities.remove(oldEntity);
                                }
                                // update the image cache...
                                ImageCache.getInstance(activity,
                                        cacheConfig)
                                        .removeFromCache(newThumbnail.cacheFileName);
                            }
                            else {
                                LogRouter.error(TAG, "updateSyncData() Unknown operation field. Adding by default.");
                                oldThumbs.add(newThumbnail);
                            }
                            // Unknown operations fall into the branch above and are added, so an
                            // incoming thumbnail is never silently ignored.
                            oldEntity.thumbnailList = oldThumbs;
                        }

                    } else {
                        // no matching bucket: apply updates and deletes, then add what remains.
                        for (ThumbnailList newThumbnail : new ArrayList<ThumbnailList>(newEntity.thumbnailList)) {
                            // The thumbnail being updated has moved to a new bucket: the old copy
                            // is taken out of whichever bucket holds it and the new one stays in
                            // newEntity, which is added below.
                            if ("update".equalsIgnoreCase(newThumbnail.operation)) {
                                boolean removed = removeThumbnail(newThumbnail, null);
                                if (removed) {
                                    ImageCache.getInstance(activity,
                                            cacheConfig)
                                            .removeFromCache(newThumbnail.cacheFileName);
                                }
                            }
                            else if ("delete".equalsIgnoreCase(newThumbnail.operation)) {
                                // Loops over a copy because this removes from newEntity's own set;
                                // deleted thumbnails are also evicted from the bitmap cache.
                                boolean removed = newEntity.thumbnailList.remove(newThumbnail);
                                LogRouter.verbose(TAG, "removed = " + removed);
                                ImageCache.getInstance(activity,
                                        cacheConfig)
                                        .removeFromCache(newThumbnail.cacheFileName);

                            }
                        }
                        
                        // Only a bucket with something left (adds, updates, unknown operations) is
                        // inserted, and the list is re-sorted by the bucket ordering.
                        if (newEntity.thumbnailList.size() > 0) {
                            entities.add(newEntity);
                            Collections.sort(entities);
                        }
                    }
                }
                refreshItemsMap();
                notifyDataSetChanged();
            } catch (Exception e) {
                LogRouter.error(TAG, "Error in updating gallery data " + e.getMessage());
            }
            }
        }
    }

    //add data to the thumbnail list
    public void addData(final List<ThumbnailviewEntity> entities) {
        LogRouter.verbose(TAG, "addData() is called:");
        ThreadPools.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (entities != null) {

                        // After replaceOnNextData, this run starts from an empty list, so old
                        // buckets are dropped; clearing the flag under the lock means only this
                        // one merge does that.
                        List<ThumbnailviewEntity> adaptersEntities = new ArrayList<ThumbnailviewEntity>(
                                replaceOnNextData ? new ArrayList<ThumbnailviewEntity>() : ThumbnailGalleryAdapter.this.entities);
                        replaceOnNextData = false;
                        for (ThumbnailviewEntity newEntity : entities) {
                            boolean found = false;
                            for (ThumbnailviewEntity enty : adaptersEntities) {
                                // Buckets merge on equal date strings: for an existing date A, the
                                // new thumbnails join a fresh HashSet union of old and new, with
                                // equal items kept once.
                                if (enty.date.equals(newEntity.date)) {
                                    Set<ThumbnailList> adaptersThumbs = new HashSet<ThumbnailList>(enty.thumbnailList);
                                    Set<ThumbnailList> updatedThumbs = newEntity.thumbnailList;
                                    adaptersThumbs.addAll(updatedThumbs);
                                    enty.thumbnailList = adaptersThumbs;
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                adaptersEntities.add(newEntity);
                                // A new date is appended and the list re-sorted right away, so
                                // later lookups in this loop see a sorted list.
                                Collections.sort(adaptersEntities);
                            }
                        }
                        ThumbnailGalleryAdapter.this.entities = adaptersEntities;


                        // The merged list is shared with SyncStateManager before the UI thread
                        // publishes it.
                        SyncStateManager.getInstance(activity).setThumbnailEntities(ThumbnailGalleryAdapter.this.entities);

                        // Adapter observers must be notified on the UI thread, so notify is posted
                        // there and itemsByPosition is rebuilt there too. The grid shows a
                        // filtered copy, so a filter already published runs again over the merge;
                        // otherwise the merged list is shown directly.
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (filterText != null) {
                                    getFilter().filter(filterText);
                                } else {
                                    displayedEntities = ThumbnailGalleryAdapter.this.entities;
                                    refreshItemsMap();
                                    notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    // Replace the adapter data, merging entities that share a date
    public void setData(List<ThumbnailviewEntity> data) {
        // Rebuilds entities in place from data under the shared lock; a null list leaves
        // everything as it was.
        synchronized (lock) {
            if (data != null) {
                // Clears the same list object the constructor may have shared with
                // displayedEntities, so the display list empties with it.
                entities.clear();
                itemsByPosition.clear();
                for (ThumbnailviewEntity newEntity : data) {
                    LogRouter.debug(TAG, "setData() size=" + newEntity.thumbnailList.size());
                    boolean found = false;
                    for (ThumbnailviewEntity enty : entities) {
                        if (enty.date.equals(newEntity.date)) {
                            // A repeated date adds its thumbnails into the first bucket's own set,
                            // which was the caller's set object.
                            enty.thumbnailList.addAll(newEntity.thumbnailList);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        entities.add(newEntity);
                        Collections.sort(entities);
                    }
                }
                SyncStateManager.getInstance(activity).setThumbnailEntities(entities);
                refreshItemsMap();
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Adds the item at position if it is not selected, otherwise removes it, using equals on the
     * thumbnail, and returns the new selection size; the grid reads the selection to show the
     * overlay.
     */
    public int toggleSelection(int position) {
        if (!selectedItems.contains(itemsByPosition.get(position))) {
            selectionChanged=true;
            selectedItems.add(itemsByPosition.get(position));

        } else {
            selectionChanged=false;
            selectedItems.remove(itemsByPosition.get(position));
        }
        return selectedItems.size();
    }

    /**
     * The header text is the date of the bucket that holds the position.
     */
    protected void setSectionHeaderVisible(View view, int position, boolean visible) {
        if (visible) {
            ((LinearLayout) view
                    .findViewById(ResourceIds.IdRes.scetionheaderrow))
                    .setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(ResourceIds.IdRes.txtheader))
                    .setText(getSectionHeaders()[getSectionIndex(position)]);
        } else {
            ((LinearLayout) view
                    .findViewById(ResourceIds.IdRes.scetionheaderrow))
                    .setVisibility(View.GONE);
        }
    }
    /** The next files added replace the grid's, which stays as it is until they come. */
    public void replaceOnNextData() {
        // addData reads and clears this flag inside its locked block, so setting it under the same
        // lock lets exactly one later merge start from an empty list.
        synchronized (lock) {
            replaceOnNextData = true;
        }
    }

    // Clear all data and the image cache
    public void clearAll() {
        // Clears the bucket, display, position and selection data in place and the loader's image
        // cache, without notifying observers.
        LogRouter.debug(TAG, "clear");
        synchronized (lock) {

            if (entities != null) entities.clear();
            if (displayedEntities != null) displayedEntities.clear();
            if (itemsByPosition != null) itemsByPosition.clear();
            if (selectedItems != null) selectedItems.clear();

            // Only the loader's cache is cleared; files under ThumbnailCacheManager are not
            // touched here.
            if (imageLoader != null) imageLoader.clearCache();
        }
    }
    public void clearSelection() {
        selectedItems.clear();
       
    }
    /**
     * Returns the live selection list, not a copy.
     */
    public ArrayList<ThumbnailList> getSelectedItems() {

        return (ArrayList<ThumbnailList>) selectedItems;
    }

    /**
     * Flattens displayedEntities into positions 0..n-1, bucket by bucket in each set's iteration
     * order. With bucket sizes 3 and 2, keys are 0–4 and the second bucket starts at 3.
     */
    private void refreshItemsMap() {
        LogRouter.verbose(TAG, "refreshThumbnailListMap() initsize=" + itemsByPosition.size());
       
        if (displayedEntities == null || displayedEntities.size() == 0) {
            itemsByPosition.clear();
            return;
        }

        LinkedHashMap<Integer, ThumbnailList> newItems = new LinkedHashMap<Integer, ThumbnailList>();
        List<ThumbnailviewEntity> data = new ArrayList<ThumbnailviewEntity>(displayedEntities);

        int count = 0;
        // Works on copies of the bucket list and each set; null buckets are skipped and use no
        // positions.
        for (int i = 0; i < data.size(); ++i) {
            ThumbnailviewEntity items = data.get(i);
            if (items != null) {
                 ArrayList<ThumbnailList> thumbs = new ArrayList<ThumbnailList>(items.thumbnailList);
                for (ThumbnailList refThumb : thumbs) {
                    newItems.put(count, refThumb);
                    ++count;
                }
            }
        }
        
        // The new map is swapped in whole, so readers never see a half-built map.
        itemsByPosition = newItems;

    }

    /**
     * DATE shows date headers and the date item height; MONTH and YEAR hide them and both use the
     * month height. The filter then reruns with the last constraint so the buckets are regrouped.
     */
    public void setGrouping(GroupingCriteria criteria) {
        this.groupingCriteria = criteria;
        if (criteria == GroupingCriteria.DATE) {
            this.showDateHeaders = true;
            itemHeight = this.dateItemHeight;
        }
        else if (criteria == GroupingCriteria.MONTH) {
            this.showDateHeaders = false;
            itemHeight = this.monthItemHeight;
        }
        else if (criteria == GroupingCriteria.YEAR) {
            this.showDateHeaders = false;
            itemHeight = this.monthItemHeight;
        }

        // performFiltering catches any exception, so a constraint that is not JSON with "type" and
        // "search" falls back to all entities, ungrouped.
        getFilter().filter(filterText);
    }

    public List<ThumbnailviewEntity> getEntities() {
        return displayedEntities;
    }

    /**
     * Builds a grid cell for a flat position: image, play badge, name, size, source name and icon,
     * duplicate info, selection overlay, container height and info panel.
     */
    private View getGridView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(
                    ResourceIds.LayoutRes.gridviewitem, parent, false);

            GridItemHolder itemHolder = new GridItemHolder(convertView);

            // The holder is stored under a keyed tag, not the plain tag used by list rows.
            convertView.setTag(ResourceIds.IdRes.about, itemHolder);
        }

        GridItemHolder itemHolder = (GridItemHolder) convertView.getTag(ResourceIds.IdRes.about);
        ThumbnailList mThumbnailList = itemsByPosition.get(position);

        // Remember the first item that has duplicates
        if (mThumbnailList != null && mThumbnailList.dupCount > 0 && firstDuplicate == null) {
            firstDuplicate = mThumbnailList;
        }
        
        if (mThumbnailList != null) {
            // Hides the duplicate panel when dupCount is 0 or less, so a recycled cell does not
            // keep a previous item's duplicate info.
            itemHolder.showDuplicateInfo(mThumbnailList.dupCount, mThumbnailList.dupSrcCount, mThumbnailList.totalDupSize);
        }

        if (mThumbnailList != null) {
            // Same cache lookup as the list row: primary or non-positive source ids use cache id
            // 0.
            File cacheFile = ThumbnailCacheManager.getInstance(activity)
                    .getFile(mThumbnailList.cacheFileName,
                            isPrimarySource(mThumbnailList.mSourceId) ? 0 : mThumbnailList.mSourceId);
            if (cacheFile.exists()) {
                LogRouter.verbose(TAG, "thumbnail filepath = " + cacheFile.getAbsolutePath());
                imageLoader.loadImage(cacheFile.getAbsolutePath(),
                        mThumbnailList.cacheFileName, activity.getResources()
                        .getDrawable(ResourceIds.DrawableRes.gallery_thumbnail_border),
                        itemHolder.gridImage);
            } else {
                // Without a cached file the cell shows the launcher drawable, so a recycled cell
                // does not keep another item's image.
                itemHolder.gridImage.setImageResource(ResourceIds.DrawableRes.ic_launcher);
                LogRouter.verbose(TAG, "Failed to fetch thumbnail. " + cacheFile.getAbsolutePath());
            }

            if (mThumbnailList != null && mThumbnailList.isVideo()) {
                itemHolder.playButton.setVisibility(View.VISIBLE);
            } else {
                itemHolder.playButton.setVisibility(View.INVISIBLE);
            }
            if (mThumbnailList != null)
                if (null != mThumbnailList.fileName) {
                    itemHolder.fileNameText.setText(mThumbnailList.fileName);

                    if (mThumbnailList.size != 0) {
                        itemHolder.fileSizeText
                                .setText(SizeUtils
                                        .formatSize(mThumbnailList.size));
                    } else if (mThumbnailList.size == 0) {
                        itemHolder.fileSizeText.setText(ResourceIds.StringRes.not_available);
                    }

                }
            setSourceName(mThumbnailList, itemHolder.sourceText);
        } else {
            LogRouter.error(TAG, "DATA is NULL.");
        }
        // Uses the same equals check as toggleSelection, so selected cells show the gloss and
        // overlay views.
        if (selectedItems.contains(itemsByPosition.get(position))) {
            itemHolder.glossEffect.setVisibility(View.VISIBLE);
			itemHolder.selectionOverlay.setVisibility(View.VISIBLE);
        } else {
            itemHolder.glossEffect.setVisibility(View.INVISIBLE);
			itemHolder.selectionOverlay.setVisibility(View.INVISIBLE);
        }

        // Uses the container's existing params when there are any and only changes their height;
        // otherwise it sets new full-width params at the current item height.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) itemHolder
                .thumbnailContainer.getLayoutParams();
        if (params == null) {
            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    this.itemHeight);
            itemHolder.thumbnailContainer.setLayoutParams(params);
        } else {
            params.height = this.itemHeight;
        }
        setSourceIcon(mThumbnailList, itemHolder.icon);

        // The file info panel is shown only when date headers are on, which setGrouping ties to
        // DATE grouping.
        if (this.showDateHeaders) {
            itemHolder.fileInfoPanel.setVisibility(View.VISIBLE);
        }
        else {
            itemHolder.fileInfoPanel.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Holds a grid cell's child views, looked up once when the cell is inflated.
     */
    public class GridItemHolder {
        public ImageView gridImage;
        public ImageView playButton, icon;
        public ImageView glossEffect, selectionOverlay;
        public TextView fileNameText;
        public ImageView sourceIcon;
        public TextView sourceText;
        public TextView fileSizeText;
        public View fileInfoPanel;
        public View thumbnailContainer;
				public View duplicatePanel;
				public TextView duplicateCountText;
				public TextView duplicateSourceText;
				public TextView duplicateSizeText;

        /**
         * Looks up every child view once; the layout must contain all these ids, because gridImage
         * is used right away and the rest when binding.
         */
        public GridItemHolder(View convertView) {
            gridImage = (ImageView) convertView.findViewById(ResourceIds.IdRes.gridimg);
            gridImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            playButton = (ImageView) convertView.findViewById(ResourceIds.IdRes.playbutton);
            icon = (ImageView) convertView.findViewById(ResourceIds.IdRes.icon);
            glossEffect = (ImageView) convertView.findViewById(ResourceIds.IdRes.glosse_effect);
						selectionOverlay = (ImageView) convertView.findViewById(ResourceIds.IdRes.selection);
            fileNameText = (TextView) convertView.findViewById(ResourceIds.IdRes.fileName);
            sourceIcon = (ImageView) convertView.findViewById(ResourceIds.IdRes.icon);
            sourceText = (TextView) convertView.findViewById(ResourceIds.IdRes.source);
            fileSizeText = (TextView) convertView.findViewById(ResourceIds.IdRes.file_size);
            fileInfoPanel = convertView.findViewById(ResourceIds.IdRes.fileInfo);
            thumbnailContainer = convertView.findViewById(ResourceIds.IdRes.gridthumpnail);
            duplicatePanel = convertView.findViewById(ResourceIds.IdRes.duplicate_info_panel);
            duplicateCountText = (TextView) convertView.findViewById(ResourceIds.IdRes.tv_duplicate_count);
            duplicateSourceText = (TextView) convertView.findViewById(ResourceIds.IdRes.tv_duplicate_source);
            duplicateSizeText = (TextView) convertView.findViewById(ResourceIds.IdRes.tv_duplicate_size);
        }

				/**
				 * Fills or hides the duplicate panel for one cell. Any count above 0 shows it with
				 * the count text, a same- or multiple-source label and the formatted total
				 * duplicate size.
				 */
				public void showDuplicateInfo(int dupCount, int dupSourceCount, long dupSize) {
					if (dupCount > 0) {
						this.duplicatePanel.setVisibility(View.VISIBLE);
						// The plural form is chosen by dupCount and then formatted with it: a
						// count of 3 picks the form for 3 and puts 3 into it.
						String str = String.format(activity.getResources().getQuantityString(ResourceIds.PluralsRes.msg_duplicate_found,
								dupCount),
								dupCount);
						this.duplicateCountText.setText(str);

            // More than one source shows multiple_source; 0 or 1 shows same_source.
            if (dupSourceCount > 1) {
                String srcText = activity.getResources().getString(ResourceIds.StringRes.multiple_source);
                duplicateSourceText.setText(srcText);
            } else {
                String srcText = activity.getResources().getString(ResourceIds.StringRes.same_source);
                duplicateSourceText.setText(srcText);
            }

						this.duplicateSizeText.setText(SizeUtils.formatSize(dupSize));

					} else {
						this.duplicatePanel.setVisibility(View.GONE);
					}

				}

    }

    @Override
    public int getGroupType(int groupPosition) {
        // Returns the number of thumbnails in the bucket as its group type.
        return displayedEntities.get(groupPosition).thumbnailList.size();
    }

    @Override
    public View getGroupView(final int groupPosition, View convertView, ViewGroup parent) {
        // An out-of-range index returns convertView unchanged, which can be null.
        if (displayedEntities == null || displayedEntities.size() <= groupPosition) {
            return convertView;
        }
        final ThumbnailviewEntity entity = displayedEntities.get(groupPosition);
        EventTagHolder holder = null;
        // A new header row gets a new holder; a recycled row gets its holder back from the keyed
        // tag set below.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            convertView = inflater.inflate(ResourceIds.LayoutRes.event_tagging, parent, false);

            holder = new EventTagHolder();
            holder.dateText = (TextView) convertView.findViewById(ResourceIds.IdRes.date);
            holder.tagSection = (RelativeLayout) convertView.findViewById(ResourceIds.IdRes.taggsection);
            holder.editButton = (ImageView) convertView.findViewById(ResourceIds.IdRes.editbutton);
            holder.moreText = (TextView) convertView.findViewById(ResourceIds.IdRes.more);
            holder.locationText = (TextView) convertView.findViewById(ResourceIds.IdRes.location);
            holder.moreTextAlt = (TextView) convertView.findViewById(ResourceIds.IdRes.more);
            holder.dateContainer = convertView.findViewById(ResourceIds.IdRes.datecontainer);
        } else {
            holder = (EventTagHolder) convertView.getTag(ResourceIds.IdRes.about);
        }

        // The tag is set again each time, so the click handlers can find the holder from the row
        // view.
        convertView.setTag(ResourceIds.IdRes.about, holder);

        // The edit button keeps the row view as its plain tag and the group index under a keyed
        // tag; the click handler reads both.
        holder.editButton.setTag(convertView);
        holder.editButton.setTag(ResourceIds.IdRes.editbutton, groupPosition);

        holder.dateText.setTag(groupPosition);
        holder.moreTextAlt.setTag(convertView);
        holder.locationText.setTag(convertView);
        //sets the Date Text

        holder.dateText.setText(entity.date);
        // Empty tags hide both the location text and the more button.
        String tagStr = getTagsText(entity);
        if (tagStr.isEmpty()) {
            holder.moreTextAlt.setVisibility(View.INVISIBLE);
            holder.locationText.setVisibility(View.INVISIBLE);
        } else {
            // The favourite tag is removed before display, so it never shows as a location.
            tagStr = UserTagUtils.removeFavoriteTag(tagStr);
            holder.locationText.setVisibility(View.VISIBLE);
            holder.locationText.setText(tagStr);
            Rect tBounds = new Rect();

            // Measures the text's pixel width at the view's text size to work out how many view
            // widths it spans.
            Paint p = new Paint();
            p.setTextSize(holder.locationText.getTextSize());

            p.getTextBounds(holder.locationText.getText().toString(), 0,
                    holder.locationText.getText().toString().length(), tBounds);
            int textLength = (int) Math.ceil(tBounds.width());

            // check if the location text should include a more button.
            int lines = 0;
            try {
                // Integer division by the view width: 600 px of text in a 250 px view gives 2. A
                // view not yet laid out has width 0, which throws and counts as 0 lines.
                lines = textLength / holder.locationText.getWidth();

            } catch (ArithmeticException ex) {
                lines = 0;
            }

            // Only text spanning more than one view width gets the more button and a single
            // ellipsized line.
            if (lines > 1) {

                holder.moreTextAlt.setVisibility(View.VISIBLE);
                holder.locationText.setEllipsize(TextUtils.TruncateAt.END);
                holder.locationText.setSingleLine(true);

            } else {
                holder.moreTextAlt.setVisibility(View.INVISIBLE);
            }

        }


        //listener to the edit
        holder.editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button's plain tag is the row view, whose keyed tag is the holder; the date
                // view's tag is the group index set in getGroupView.
                View tagParent = (View) v.getTag();
                EventTagHolder holder1 = (EventTagHolder) tagParent.getTag(ResourceIds.IdRes.about);
                TextView dateText = holder1.dateText;
                int position = Integer.parseInt(dateText.getTag().toString());
                //display the tag with edit mode

                if (!GalleryViewExt.folderMode) {
                    // Edit mode is requested only when the activity is not in folder mode.
                    ThumbnailGalleryAdapter.this.actionListener.onEditRequested(position, displayedEntities.get(position));

                    // The keyed tag holds the same group index, so the entity the listener was
                    // given is the one put into tag edit mode.
                    Integer pos = (Integer) v.getTag(ResourceIds.IdRes.editbutton);
                    //set the view editable
                    displayedEntities.get(pos).setTagEditMode(true);

                    notifyDataSetChanged();

                }


            }
        });
        holder.moreTextAlt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Shows the full location text in a dialog with one OK button that cancels it.
                EventTagHolder holder = (EventTagHolder) ((View) arg0.getTag()).getTag(ResourceIds.IdRes.about);
                AlertDialogView dialog = new AlertDialogView(ThumbnailGalleryAdapter.this.activity,
                        -1, null, holder.locationText.getText().toString(),
                        new String[]{"OK"}, new DialogButtonListener() {
                    @Override
                    public void onButtonClick(Dialog dialog, int index) {
                        dialog.cancel();

                    }
                });

                dialog.show();

            }
        });


        return convertView;
    }

    /**
     * Returns the entity's non-empty folder tags joined with commas and merged.
     */
    public String getTagsText(ThumbnailviewEntity entity) {
        // Joins the non-blank folder tags with commas and passes them through mergeTags: tags
        // ["a", " ", "b"] give "a,b". A null or empty tag list returns an empty string.
        String tag = "";
        List<String> tagsList = entity.getFolderTagList();
        if (tagsList != null && tagsList.size() > 0) {
            int size = tagsList.size();
            for (int i = 0; i < size; i++) {
                // Blank and null tags are skipped; a comma is added after each kept tag except the
                // one at the last index.
                if (tagsList.get(i) != null && !(tagsList.get(i).trim().isEmpty())) {
                    tag += tagsList.get(i) + ((i == size - 1) ? "" : ",");
                }

            }
        }
        // mergeTags is called only for non-empty text.
        if (tag != null && !tag.isEmpty()) {
            tag = UserTagUtils.mergeTags(tag, null);
        }
        return tag;
    }

    public class EventTagHolder {
        public View dateContainer;
        public TextView locationText, dateText, moreText, moreTextAlt;
        public ImageView editButton;
        public RelativeLayout tagSection;
    }

    /**
     * Fills a section header with its bucket date, the line background and 15 px bottom padding.
     */
    public void bindSectionHeader(View itemView, int position, int listItemType) {
        TextView txtHeader = (TextView) itemView
                .findViewById(ResourceIds.IdRes.txtheader);
        String header = getSectionHeaders()[getSectionIndex(position)];
        txtHeader.setText(header);
        itemView.setBackgroundResource(ResourceIds.DrawableRes.line);
        txtHeader.setPadding(0, 0, 0, 15);
    }

    @Override
    public int getGroupCount() {
        return (this.displayedEntities == null ? 0 : this.displayedEntities.size());
    }

    /**
     * Returns 0 for a negative position or an empty adapter, 2 for the last item of a bucket that
     * has a bucket after it, and 1 otherwise.
     */
    public int getItemPositionType(int position) {
        if (position < 0 || getCount() == 0)
            return 0;
        // With bucket sizes 3 and 2, position 2 is in section 0, the next section starts at 3, so
        // it returns 2. For position 4 the next section is past the end and clamps to section 1,
        // which starts at 3, so it returns 1.
        int firstItemPosInNextSection = getSectionStartPosition(getSectionIndex(position) + 1);
        if (firstItemPosInNextSection != -1
                && (position == firstItemPosInNextSection - 1)) {
            return 2;
        } else {
            return 1;
        }
    }

    public String[] getSectionHeaders() {
        String[] sections = new String[displayedEntities.size()];
        for (int i = 0; i < displayedEntities.size(); i++) {
            sections[i] = displayedEntities.get(i).date;
        }
        return sections;
    }

    /**
     * Adds up bucket sizes before the section: sizes 3, 2 and 4 give starts 0, 3 and 5.
     */
    public int getSectionStartPosition(int section) {

        // Out-of-range sections clamp to the first or last bucket; with no buckets the loop never
        // runs and 0 is returned.
        if (section < 0) {
            section = 0;
        }
        if (section >= displayedEntities.size()) {
            section = displayedEntities.size() - 1;
        }

        int cur = 0;

        for (int i = 0, size = displayedEntities.size(); i < size; i++) {
            if (section == i) {
                return cur;
            }
            cur += displayedEntities.get(i).thumbnailList.size();
        }

        return 0;
    }

    /**
     * Returns the bucket index for a flat position, or -1 when the position is past the last
     * bucket. With sizes 3 and 2, positions 3 and 4 give 1.
     */
    public int getSectionIndex(int position) {
        int start = 0;
        for (int i = 0, size = displayedEntities.size(); i < size; i++) {
            if (position >= start
                    && position < (start + displayedEntities.get(i).thumbnailList.size())) {
                return i;
            }
            start += displayedEntities.get(i).thumbnailList.size();
        }
        return -1;
    }

    @Override
    public int getCount() {
        // The count comes from the position map, not the buckets, so it is current only after
        // refreshItemsMap.
        int count = itemsByPosition.size();
        LogRouter.verbose(TAG, "getCount()" + count);
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Walks displayedEntities rather than the position map; results agree with the map when
        // each set keeps the same iteration order.
        int idx = 0;
        for (int i = 0; i < displayedEntities.size(); ++i) {
            int size = displayedEntities.get(i).thumbnailList.size();
            // Whole buckets before the target are skipped by size: with sizes 3 and 2, position 4
            // skips to 3, then returns the second item of bucket 1.
            if ((position - idx) < size) {
                for (ThumbnailList obj : displayedEntities.get(i).thumbnailList) {
                    if (idx == position) {
                        return obj;
                    }
                    ++idx;
                }
            } else {
                idx += size;
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every item has id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LogRouter.verbose(TAG, "position" + position + "mGrid=" + gridMode);
        // Delegates on gridMode; both builders read the same position map.
        if (!gridMode) {
            return getListView(position, convertView, parent);
        }
      	return getGridView(position, convertView, parent);
    }

    @Override
    public android.widget.Filter getFilter() {
        // A new Filter is built on each call. It reads entities and groupingCriteria while
        // filtering and writes displayedEntities and the position map when publishing.
        android.widget.Filter filter = new android.widget.Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Filtering runs on the Filter's worker thread; publishResults runs on the UI
                // thread.
                FilterResults result = new FilterResults();
                isLoading = true;
                try {
                    List<ThumbnailviewEntity> filteredEntities = buildFilteredList(constraint);
                    ThumbnailGrouper grouper = new ThumbnailGrouper();
                    if (groupingCriteria == GroupingCriteria.MONTH) {
                        filteredEntities = grouper.groupByMonth(filteredEntities, -1);
                    }
                    else if (groupingCriteria == GroupingCriteria.YEAR) {
                        filteredEntities = grouper.groupByYear(filteredEntities, -1);
                    }

                    result.values = filteredEntities;
                    result.count = filteredEntities.size();
                }
                catch (Exception ex) {
                    ExceptionLogger.logException(TAG, ex);
                    // On any failure the unfiltered entities are published, with no month or year
                    // regrouping.
                    result.values = entities;
                    result.count = entities.size();
                }
                System.out.println("performfiltering result count = " + result.count);
                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A null constraint keeps the previous filterText.
                if (constraint != null) filterText = constraint.toString();
                displayedEntities = (List<ThumbnailviewEntity>) results.values;
                refreshItemsMap();
                notifyDataSetChanged();
                // Listeners hear about every publish; the visible count is also reported when the
                // search returned results.
                actionListener.onDataChanged();
                // The count reported is the number of visible thumbnails after this publish.
                if(hasCacheResults && actionListener != null) {
                    actionListener.onSelectedCountChanged(itemsByPosition.size());
                }
                isLoading = false;
               
            }

            // Checks the item against a list of (tid, device id) pairs; a null list matches
            // everything, and an item missing either field never matches a non-null list.
            private boolean matchesFavourites(ThumbnailList item, List<PairKey> favourites) {
                if (favourites == null) {
                    return true;
                }
                // Both fields are needed because each pair is compared on both.
                if (item.tid == null || item.deviceid == null) {
                    return false;
                }

                //For favourites
                if (favourites != null) {
                    for (int i =0 ; i < favourites.size(); i++) {
                        if (favourites.get(i).first.equals(item.tid)) {

                            Object value2 = favourites.get(i).second;
                            
                            if (value2.equals(item.deviceid)) {
                                return true;
                            }
                        }
                    }
                }
                return false;

            }

            // Parses the constraint as JSON with "type" and "search" strings and returns new
            // buckets holding only matching thumbnails. Empty buckets are left out; the source
            // buckets are not changed.
            private List<ThumbnailviewEntity> buildFilteredList(CharSequence constraint) throws JSONException {
                // search type
                JSONObject jObj = new JSONObject(constraint.toString());
                // getString throws JSONException when a key is missing, which sends
                // performFiltering to its fallback.
                String searchType = jObj.getString("type");

                // Filter text
                String searchText = jObj.getString("search");

                List<PairKey> cacheResults = null;

                // Non-empty search text gets the matching (tid, device id) pairs from
                // SyncStateManager; empty text leaves cacheResults null, meaning no search
                // restriction.
                if (!TextUtils.isEmpty(searchText)) {
                    cacheResults = SyncStateManager.getInstance(activity).getFilesForSync(searchText);
                    System.out.println("cacheResults=" + cacheResults);
                }

                favourites = null;
                // Favourites are loaded only for the isFavourite type, where matchesFilter checks
                // them.
                if (searchType != null && searchType.equals("isFavourite")) {
                    favourites = SyncStateManager.getInstance(activity).getFilesForSync("favorite");
                }

                List<ThumbnailviewEntity> filtered = new ArrayList<ThumbnailviewEntity>();
                // An empty string means no device restriction; otherwise deviceid must equal
                // it.
                selectedFilter = SyncStateManager.getInstance(activity).getFilterDeviceNames();
                // Records whether search results exist, for matchesFilter and for the count
                // callback after publishing.
                if (cacheResults != null)
                    hasCacheResults = true;
                else 
                    hasCacheResults = false;
                
                System.out.println("performfiltering selectedFilter=" + selectedFilter + " searchtype=" + searchType);


                // Filters over a copy of entities, so swapping entities elsewhere does not change
                // the list being walked.
                List<ThumbnailviewEntity> currentList = new ArrayList<ThumbnailviewEntity>(entities);
                System.out.println("currentList size=" + currentList.size());

                // "all" has two passes: with no search and no device filter, only the type test
                // applies; otherwise search matches and device equality apply as well.
                if (searchType.equals("all")) {
                    // In this pass cacheResults is null, so the type test keeps every non-document
                    // item.
                    if (cacheResults == null && selectedFilter.equals("")) {
                        for (ThumbnailviewEntity entity : currentList) {
                            ThumbnailviewEntity newEntity = new ThumbnailviewEntity();

                            Set<ThumbnailList> tmpThumbs = new HashSet<ThumbnailList>();
                            ArrayList<ThumbnailList> thumbs = new ArrayList<ThumbnailList>(entity.getThumbnailList());
                            for (ThumbnailList thumb : thumbs) {
                                if (matchesFilter(thumb, "all", hasCacheResults)) {
                                    if (!selectedFilter.equals("")) {
                                        if (selectedFilter.equals(thumb.deviceid))
                                            tmpThumbs.add(thumb);
                                    } else {
                                        tmpThumbs.add(thumb);
                                    }
                                }
                            }

                            if (tmpThumbs.size() != 0) {
                                newEntity.setThumbnailList(new TreeSet<ThumbnailList>(tmpThumbs));
                                newEntity.setDate(entity.getDate());
                                newEntity.setFilaname(entity.getFilaname());
                                newEntity.setFilepath(entity.getFilepath());
                                newEntity.setFolderTagList(entity.getFolderTagList());
                                filtered.add(newEntity);
                            }

                        }
                    } else {

                        // Here either search results exist or a device is selected; with search
                        // results, every item passes the type test, so the search pairs decide.
                        for (ThumbnailviewEntity entity : currentList) {
                            ThumbnailviewEntity newEntity = new ThumbnailviewEntity();

                            Set<ThumbnailList> tmpThumbs = new HashSet<ThumbnailList>();
                            ArrayList<ThumbnailList> thumbs = new ArrayList<ThumbnailList>(entity.getThumbnailList());
                            for (ThumbnailList thumb : thumbs) {
                                // A null cacheResults lets matchesFavourites pass everything,
                                // leaving the device test to decide.
                                if (matchesFilter(thumb, "all", hasCacheResults) && matchesFavourites(thumb, cacheResults)) {
                                    if (!selectedFilter.equals("")) {
                                        if (selectedFilter.equals(thumb.deviceid))
                                            tmpThumbs.add(thumb);
                                    } else {
                                        tmpThumbs.add(thumb);
                                    }
                                }
                            }

                            if (tmpThumbs.size() != 0) {
                                newEntity.setThumbnailList(new TreeSet<ThumbnailList>(tmpThumbs));
                                newEntity.setDate(entity.getDate());
                                newEntity.setFilaname(entity.getFilaname());
                                newEntity.setFilepath(entity.getFilepath());
                                newEntity.setFolderTagList(entity.getFolderTagList());
                                filtered.add(newEntity);
                            }

                        }

                    }

                } else {
                    // Other types: the type test runs without the search bypass, then search
                    // matches and device equality are checked.
                    for (ThumbnailviewEntity entity : currentList) {
                        ThumbnailviewEntity newEntity = new ThumbnailviewEntity();

                        Set<ThumbnailList> tmpThumbs = new HashSet<ThumbnailList>();
                        ArrayList<ThumbnailList> thumbs = new ArrayList<ThumbnailList>(entity.getThumbnailList());
                        for (ThumbnailList thumb : thumbs) {
                            // false is passed so that "all" semantics never apply here; unknown
                            // type strings match nothing.
                            if (matchesFilter(thumb, searchType, false) && matchesFavourites(thumb, cacheResults)) {
                                if (!selectedFilter.equals("")) {
                                    if (selectedFilter.equals(thumb.deviceid))
                                        tmpThumbs.add(thumb);
                                } else {
                                    tmpThumbs.add(thumb);
                                }
                            }
                        }

                        // Kept thumbnails go into a TreeSet ordered by ThumbnailList's natural
                        // ordering, and the bucket's date, name, path and folder tags are copied
                        // to the new entity.
                        if (tmpThumbs.size() != 0) {
                            newEntity.setThumbnailList(new TreeSet<ThumbnailList>(tmpThumbs));
                            newEntity.setDate(entity.getDate());
                            newEntity.setFilaname(entity.getFilaname());
                            newEntity.setFilepath(entity.getFilepath());
                            newEntity.setFolderTagList(entity.getFolderTagList());
                            filtered.add(newEntity);
                        }

                    }

                }
                return filtered;
            }

            // Tests one item against the search type: "all", "isvideo", "isphotos", "doc" or
            // "isFavourite"; any other type, and an isFavourite item missing tid or device id,
            // gives false.
            private boolean matchesFilter(ThumbnailList item, String searchType, boolean hasCacheResults) {
                boolean result = false;
                if (searchType.equals("all")) {
                    // With search results, "all" keeps every item including documents; without
                    // them, documents are left out.
                    if (hasCacheResults) {
                        result = true;
                    } else {
                        result = !item.isDoc();
                    }
                } else if (searchType.equals("isvideo")) {
                    result = item.isVideo();
                } else if (searchType.equals("isphotos")) {
                    result = item.isPhoto();
                } else if (searchType.equals("doc")) {
                    result = item.isDoc();
                } else if (searchType.equals("isFavourite") && item.tid != null && item.deviceid != null) {
                    if (favourites != null) {
                        for (int i =0 ; i < favourites.size(); i++) {
                            if (favourites.get(i).first.equals(item.tid)) {
                                Object value2 = favourites.get(i).second;
                                if (value2.equals(item.deviceid)) {
                                    // A favourite passes only when its document type code, taken
                                    // from path plus name, is zero or below.
                                    result = (MimeTypes.getDocumentTypeCode(item.filePath + item.fileName) <= 0);
                                    break;
                                }
                            }
                        }
                    }
                }
                return result;
            }
        };

        return filter;
    }
}
