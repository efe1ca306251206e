/*
 * Shows groups of duplicate thumbnails as one flat grid with a header per group, and tracks which
 * thumbnails the user has selected. Each ThumbnailviewEntity is a group whose thumbnailList set
 * supplies the items. A filter pass reads filteredEntities on a worker thread, sorts groups by
 * count or size, keeps only photos or only videos, and builds new groups. publishResults then
 * stores them in entities, renumbers itemsByPosition and redraws. setFilter, updateEntities and
 * removeItems each end in a new pass, and filterGeneration lets only the newest pass publish.
 */
package com.zenrivio.xd1ui.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.logging.LogRouter;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailCacheManager;
import com.zenrivio.storage.ThumbnailGrouper;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.storage.ThumbnailviewEntity;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.SizeUtils;
import com.zenrivio.utils.StringUtils;
import com.zenrivio.xd1.displayimages.util.ImageCache;
import com.zenrivio.xd1.displayimages.util.ImageLoader;
import com.zenrivio.xd1.ui.utils.SourceInfoUtils;
import com.zenrivio.xd1ui.ResourceIds;
import com.zenrivio.xd1ui.view.GroupedListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Adapter rendering grouped duplicate thumbnails.
 */
public class ThumbnailAdapter extends BaseAdapter implements Filterable, GroupedListAdapter {
    private static final String TAG = ThumbnailAdapter.class.getSimpleName();

    private Context context;
    /**
     * Groups currently shown; replaced by each published filter result and read by the count,
     * group-header and item methods.
     */
    private List<ThumbnailviewEntity> entities = new ArrayList<ThumbnailviewEntity>();
    /**
     * Input that each filter pass reads; updateEntities replaces it and removeItems prunes it in
     * place. It starts as the same list object that was given to the constructor.
     */
    private List<ThumbnailviewEntity> filteredEntities = new ArrayList<ThumbnailviewEntity>();

    private GroupingCriteria groupingCriteria;

    /**
     * Media filter value: "isphotos" keeps thumbnails flagged isPhoto and "isvideo" keeps those
     * flagged isvideo; any other value keeps none.
     */
    private String mediaFilter = "isphotos";
    private boolean reverseOrder;
    /**
     * Counter bumped by setFilter. Each Filter captures it when created and publishes only if it
     * is still current, so an older pass that finishes late is dropped.
     */
    private int filterGeneration;

    private LayoutInflater inflater;

    /**
     * number of pixels to be occupied by one thumbail.
     */
    private int thumbnailSize;

    private View emptyView;

    /**
     * Thumbnails the user has selected, kept in step with each item's isSelected flag by
     * setItemSelected; bindGridItem checks it to redraw the selection on recycled views.
     */
    List<ThumbnailList> selectedItems = new ArrayList<ThumbnailList>();
    /**
     * Flattened position-to-thumbnail map in group order, replaced by refreshThumbnailListMap
     * after each filter result.
     */
    public LinkedHashMap<Integer, ThumbnailList> itemsByPosition = new LinkedHashMap<Integer, ThumbnailList>();

    private ImageCache.CacheParams imageCache;
    private ImageLoader imageLoader;


    /**
     * Shows the given list unfiltered at first: both entity lists point at it, and the position
     * map is built right away so the grid can bind before any filter pass runs.
     */
    public ThumbnailAdapter(Context context, List<ThumbnailviewEntity> entities, View emptyView) {
        this.context = context;

        this.entities = entities;
        filteredEntities = entities;
        this.emptyView = emptyView;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Side length in pixels that bindGridItem applies to each thumbnail frame.
        thumbnailSize = context.getResources()
                .getDimensionPixelOffset(ResourceIds.DimenRes.thumpnail_size);

        initImageLoading(this.context);

        refreshThumbnailListMap();
    }

    /**
     * Animates alpha property of the {@link View} applied to the specified
     * {@link View}.
     *
     * @param fromAlpha start alpha value.
     * @param toAlpha   end alpha value.
     * @param v         - the view to apply animation.
     */
    private void fadeView(float fromAlpha, float toAlpha, View v) {
        AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
        animation.setDuration(200);
        v.startAnimation(animation);
    }

    /**
     * Animates scale property of the {@link View} applied to the specified
     * {@link View}.
     *
     * @param fromValue - start scale value.
     * @param toValue   - end scale value.
     * @param v         - the view to apply animation.
     * @param toggle    - should animation be repeated and reversed?
     */
    private void animateScale(float fromValue, float toValue, View v, boolean toggle) {
        // Scales about the view's centre (0.5 of its own width and height). With toggle set, the
        // animation plays once more in reverse, so the view ends at its start size.
        ScaleAnimation animation = new ScaleAnimation(fromValue, toValue, fromValue, toValue,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        animation.setDuration(200);

        if (toggle) {
            animation.setRepeatCount(1);
            animation.setRepeatMode(Animation.REVERSE);
        }

        v.startAnimation(animation);
    }

    /**
     * View holder for a grid item.
     */
    private static class ViewHolder {
        ImageView thumbnail;
        ImageView playButton;
        ImageView icon;
        ImageView selectionGlow;
        ImageView selectionMark;
        TextView fileName;
        TextView duplicateSize;
        ImageView badgeIcon;
        TextView sourceName;
        TextView fileSize;
        View fileInfo;
        View thumbnailFrame;
        View duplicateInfoPanel;
        TextView duplicateCount;
        TextView duplicateSource;

        public ViewHolder(View view) {
            thumbnail = (ImageView) view.findViewById(ResourceIds.IdRes.gridimg);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            playButton = (ImageView) view.findViewById(ResourceIds.IdRes.playbutton);
            icon = (ImageView) view.findViewById(ResourceIds.IdRes.icon);
            selectionGlow = (ImageView) view.findViewById(ResourceIds.IdRes.glosse_effect);
            selectionMark = (ImageView) view.findViewById(ResourceIds.IdRes.selection);
            fileName = (TextView) view.findViewById(ResourceIds.IdRes.fileName);
            duplicateSize = (TextView) view.findViewById(ResourceIds.IdRes.tv_duplicate_size);
            badgeIcon = (ImageView) view.findViewById(ResourceIds.IdRes.icon);
            sourceName = (TextView) view.findViewById(ResourceIds.IdRes.source);
            fileSize = (TextView) view.findViewById(ResourceIds.IdRes.file_size);
            fileInfo = view.findViewById(ResourceIds.IdRes.fileInfo);
            thumbnailFrame = view.findViewById(ResourceIds.IdRes.gridthumpnail);
            duplicateInfoPanel = view.findViewById(ResourceIds.IdRes.duplicate_info_panel);
            duplicateCount = (TextView) view.findViewById(ResourceIds.IdRes.tv_duplicate_count);
            duplicateSource = (TextView) view.findViewById(ResourceIds.IdRes.tv_duplicate_source);
        }
    }

    /**
     * Sets up an image cache named "thumbs" and a loader that shows the launcher icon while a
     * thumbnail loads.
     */
    private void initImageLoading(Context context) {
        imageCache = new ImageCache.CacheParams(context, "thumbs");
        imageCache.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory

        imageLoader = new ImageLoader(context);
        imageLoader.setLoadingImage(ResourceIds.DrawableRes.ic_launcher);
        imageLoader.addImageCache(context, imageCache);
    }

    /**
     * Puts the icon of the thumbnail's source device into the view, falling back to a bundled
     * phone icon when no source bitmap is found. With a null argument or an empty device id the
     * view is left as it was, and any exception is only logged.
     */
    private void setThumbnailImage(ThumbnailList thumbnailList, ImageView thumbnailImage) {
        try {
            if ((thumbnailList != null) && (thumbnailImage != null)) {
                String deviceId = thumbnailList.getDeviceid();
                if (!TextUtils.isEmpty(deviceId)) {
                    Bitmap sourceThumbnail = SourceInfoUtils.getSourceBitmap(deviceId);
                    if (sourceThumbnail != null) {
                        thumbnailImage.setImageBitmap(sourceThumbnail);
                    } else {
                        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), ResourceIds.DrawableRes.iphoneicon);
                        thumbnailImage.setImageBitmap(bm);
                    }
                }
            }
        } catch (Exception e) {
            ExceptionLogger.logException(TAG, e);
        }
    }

    /**
     * Shows the source type for the thumbnail's device. When none is known it blanks the text and
     * sets the linked-device info flag in SyncStateManager.
     */
    private void setSourceName(ThumbnailList thumbnailList, TextView sourceText) {
        String sourceName = SourceInfoUtils.getSourceType(thumbnailList.deviceid);
        if ((sourceName != null) && !sourceName.isEmpty()) {
            sourceText.setText(sourceName);
        } else {
            SyncStateManager.getInstance(context).setLinkedDeviceInfo(true);
            sourceText.setText("");
        }
    }

    /**
     * A source id of zero or less counts as primary without asking SourceFactory; otherwise it
     * must equal the factory's primary source id. For example, -1 and 0 are primary, while 5 is
     * primary only when the primary id is 5.
     */
    private boolean isPrimarySource(long sourceId) {
        boolean res = false;
        if (0 >=sourceId) {
            res = true;
        } else {
            SourceFactory sfactory =
                    SourceFactory.getFactory(context);
            res = (sfactory.getPrimarySourceId() == sourceId);
        }
        return res;
    }

    /**
     * Binds one grid cell: it reuses or inflates the view, then fills it from the thumbnail mapped
     * to this position. When no thumbnail is mapped, only the frame size and the info visibility
     * are set.
     */
    private View bindGridItem(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(ResourceIds.LayoutRes.gridviewitem, parent, false);
            holder = new ViewHolder(convertView);
            holder.duplicateInfoPanel.setVisibility(View.GONE);
            // Stored under a resource id key rather than with setTag(Object); setItemSelected
            // reads it back with the same key.
            convertView.setTag(ResourceIds.IdRes.about, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(ResourceIds.IdRes.about);
        }

        ThumbnailList athumbnailList = itemsByPosition.get(position);
        if (athumbnailList != null) {
            // Restores the selection look from selectedItems without animation, because this view
            // may have shown another thumbnail before.
            setItemSelected(convertView, selectedItems.contains(athumbnailList), false, athumbnailList);

            // Cache files of the primary source are looked up under source id 0 and all others
            // under their own id, following the rule in isPrimarySource.
            File localFile = ThumbnailCacheManager
                    .getInstance(context).getFile(athumbnailList.cacheFileName, isPrimarySource(
                            athumbnailList.mSourceId) ? 0 : athumbnailList.mSourceId);

            if (localFile.exists()) {
                imageLoader.loadImage(localFile.getAbsolutePath(),
                        athumbnailList.cacheFileName, context.getResources().getDrawable(ResourceIds.DrawableRes.gallery_thumbnail_border),
                        holder.thumbnail);
            } else {
                holder.thumbnail.setImageResource(ResourceIds.DrawableRes.ic_launcher);
            }

            if (athumbnailList.isVideo()) {
                holder.playButton.setVisibility(View.VISIBLE);
            } else {
                holder.playButton.setVisibility(View.INVISIBLE);
            }

            if (athumbnailList.fileName != null) {
                holder.fileName.setText(athumbnailList.fileName);
                // A size of 0 is shown as "not available" rather than as a formatted zero.
                if (athumbnailList.size != 0) {
                    holder.fileSize.setText(SizeUtils
                            .formatSize(athumbnailList.size));
                } else if (athumbnailList.size == 0) {
                    holder.fileSize.setText(ResourceIds.StringRes.not_available);
                }
            }
            setSourceName(athumbnailList, holder.sourceName);
            setThumbnailImage(athumbnailList, holder.icon);
        }
        // Makes the frame thumbnailSize high. A new params object fills the parent's width, while
        // existing params get thumbnailSize for both sides.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.thumbnailFrame.getLayoutParams();

        if (params == null) {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, thumbnailSize);
            holder.thumbnailFrame.setLayoutParams(params);
        } else {
            params.width = thumbnailSize;
            params.height = thumbnailSize;
        }

        holder.fileInfo.setVisibility(View.VISIBLE);
        return convertView;
    }

    /**
     * Rebuilds itemsByPosition from entities, numbering thumbnails consecutively across groups in
     * list order and set iteration order. With groups of 2 and 3 thumbnails, keys 0–1 map to the
     * first group and keys 2–4 to the second. Null groups are skipped, and an empty or null list
     * clears the map.
     */
    private void refreshThumbnailListMap() {
        LogRouter.verbose(TAG, "refreshThumbnailListMap() initsize=" + itemsByPosition.size());

        if ((entities == null) || (entities.size() == 0)) {
            itemsByPosition.clear();
        } else {
            LinkedHashMap<Integer, ThumbnailList> map = new LinkedHashMap<Integer, ThumbnailList>();
            // Iterates over copies of the list and of each set, so changes made to them during the
            // loop do not disturb it.
            List<ThumbnailviewEntity> clone = new ArrayList<ThumbnailviewEntity>(entities);
            int i = 0;
            for (int jn = 0; jn < clone.size(); jn++) {
                ThumbnailviewEntity entity = clone.get(jn);
                if (entity != null) {
                    ArrayList<ThumbnailList> thumbs = new ArrayList<ThumbnailList>(entity.thumbnailList);
                    for (ThumbnailList item : thumbs) {
                        map.put(i, item);
                        i++;
                    }
                }
            }
            // The new map is swapped in whole once it is built.
            itemsByPosition = map;
        }
    }

    /**
     * Uses the group's thumbnail count as its type, so groups of equal size share a type.
     */
    @Override
    public int getGroupType(int groupPosition) {
        return entities.get(groupPosition).thumbnailList.size();
    }

    /**
     * The header reports what dropping the duplicates would free: the group's count minus one, and
     * its total size minus the size of the first thumbnail in set order. A group of 3 thumbnails
     * totalling 30 MB whose first is 10 MB shows "2" and 20 MB, formatted by SizeUtils.
     */
    @Override
    public View getGroupView(int groupPosition, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(ResourceIds.LayoutRes.adapter_item_review_header, parent, false);
        }

        if ((entities != null) && (entities.size() > groupPosition)) {
            TextView headerTxt = (TextView) convertView.findViewById(ResourceIds.IdRes.tvLabel);
            ThumbnailviewEntity entry = entities.get(groupPosition);
            Iterator<ThumbnailList> iterator = entry.getThumbnailList().iterator();
            // An empty set counts the first size as 0.
            long largestSize = iterator.hasNext() ? iterator.next().size : 0;
            long entryTotalSize = entry.getTotalSize();
            String remSize = SizeUtils.formatSize(entryTotalSize - largestSize);
            String remCount = entities.get(groupPosition).getThumbnailList().size() - 1 + "";
            headerTxt.setText(StringUtils.formatTemplate(
                    context.getResources().getString(ResourceIds.StringRes.review_adapter_section_title),
                    new String[]{remCount, remSize}));
        }

        return convertView;
    }

    /**
     * Empties the selection and redraws; when each visible cell is rebound, its thumbnail is no
     * longer in selectedItems, so its isSelected flag is cleared.
     */
    public void clearSelection() {
        selectedItems.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Updates thumbnail view to become glossed, example selected.
     *
     * @param view          view to be updated.
     * @param selected      whether the thumbnail is selected.
     * @param animate       {@code true} if updating should be animated,
     *                      {@code false} otherwise.
     * @param thumbnailList the thumbnail to be marked as glossed.
     */
    public void setItemSelected(View view, boolean selected, boolean animate, ThumbnailList thumbnailList) {
        // A view without a holder under this key is left alone, and neither the thumbnail's flag
        // nor the selection list changes.
        ViewHolder holder = (ViewHolder) view.getTag(ResourceIds.IdRes.about);

        if (holder != null) {
            thumbnailList.isSelected = selected;

            if (selected) {
                holder.selectionGlow.setVisibility(View.VISIBLE);
                holder.selectionMark.setVisibility(View.VISIBLE);
                // Prevents duplicate entries when an already selected cell is rebound.
                if (!selectedItems.contains(thumbnailList)) {
                    selectedItems.add(thumbnailList);
                }
            } else {
                holder.selectionGlow.setVisibility(View.INVISIBLE);
                holder.selectionMark.setVisibility(View.INVISIBLE);
                selectedItems.remove(thumbnailList);
            }
            if (animate) {
                // Animate thumbnail, glossification and checkbox of the item.
                animateScale(1.0f, 0.95f, holder.thumbnail, true);
                animateScale(selected ? 0.0f : 1.0f, selected ? 1.0f : 0.0f, holder.selectionMark,
                        false);
                fadeView(selected ? 0.0f : 1.0f, selected ? 1.0f : 0.0f, holder.selectionGlow);
            }
        }
    }

    /**
     * Sets the filter of the adapter and applies it.
     */
    public void setFilter(String filter, GroupingCriteria groupingCriteria, boolean reverseOrder) {
        this.mediaFilter = filter;
        this.groupingCriteria = groupingCriteria;
        this.reverseOrder = reverseOrder;

        // Bumping the generation before starting makes any pass already running discard its
        // result. The empty constraint is not read by performFiltering.
        filterGeneration++;
        this.getFilter().filter("");
    }

    /**
     * Updates the array of thumbnails by removing passed thumbnails.
     *
     * @param thumbsToRemove thumbnails to be removed.
     */
    public synchronized void removeItems(ArrayList<ThumbnailList> thumbsToRemove) {
        // Matches thumbnails by hashCode, not equals, across every group of filteredEntities.
        for (ThumbnailList thumbnailList : thumbsToRemove) {
            Iterator<ThumbnailviewEntity> iterator = filteredEntities.iterator();

            while (iterator.hasNext()) {
                ThumbnailviewEntity entity = iterator.next();

                Set<ThumbnailList> entries = entity.getThumbnailList();

                Iterator<ThumbnailList> thumbsIterator = entries.iterator();
                while (thumbsIterator.hasNext()) {
                    ThumbnailList thumb = thumbsIterator.next();

                    if (thumb.hashCode() == thumbnailList.hashCode()) {
                        thumbsIterator.remove();
                    }
                }

                // A group left with one thumbnail or none is dropped from the input.
                if (entries.size() <= 1) {
                    iterator.remove();
                }
            }
        }

        // Reapplies the current settings, so the pruned input is filtered and published again.
        setFilter(mediaFilter, groupingCriteria, reverseOrder);
    }

    /**
     * Updates adapter's entries and applies filter after that.
     *
     * @param entities        new entities to be set.
     * @param filter          @see {@link #mediaFilter}
     * @param groupingCriteria @see {@link #groupingCriteria}
     * @param reverseOrder    @see {@link #reverseOrder}
     */
    public void updateEntities(List<ThumbnailviewEntity> entities, String filter, GroupingCriteria groupingCriteria,
                               boolean reverseOrder) {
        // Selection is cleared because the earlier thumbnails may not be in the new entities.
        selectedItems.clear();

        // Only the filter input is replaced here; entities changes when the new pass publishes.
        this.filteredEntities = entities;
        setFilter(filter, groupingCriteria, reverseOrder);

    }

    /**
     * Lists all selected thumbnails to be removed while deleting from
     * thumbnails review fragment.
     *
     * @return list of selected thumbnails.
     */
    public ArrayList<ThumbnailList> getSelectedItems() {
        // Builds a new list holding only the entries whose isSelected flag is true, so callers can
        // change it without touching selectedItems.
        ArrayList<ThumbnailList> list = new ArrayList<ThumbnailList>();

        for (ThumbnailList item : selectedItems) {
            if (item.isSelected) {
                list.add(item);
            }
        }

        return list;
    }

    @Override
    public int getGroupCount() {
        return entities.size();
    }

    /**
     * Total number of thumbnails over all displayed groups. For groups of 2 and 3 this is 5, the
     * same number of keys that itemsByPosition holds.
     */
    @Override
    public int getCount() {
        int res = 0;
        for (ThumbnailviewEntity entry : entities) {
            res += entry.thumbnailList.size();
        }
        return res;
    }

    /**
     * Each call makes a new Filter bound to the current generation, so a Filter created before a
     * later setFilter call will not publish.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            private final int generation = filterGeneration;

            /**
             * Sorts duplicate groups by the grouping criteria and keeps only
             * thumbnails of the selected media type.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults fResults = new FilterResults();
                // Holds the adapter's monitor while reading filteredEntities and the settings;
                // removeItems takes the same lock while pruning that list.
                synchronized (ThumbnailAdapter.this) {

                List<ThumbnailviewEntity> wList = null;
                ThumbnailGrouper grouper = new ThumbnailGrouper();

                boolean reverse = reverseOrder;
                // Count order comes out with reverse flipped: reverseOrder false yields
                // sortByCount's order reversed, and true keeps it as returned.
                if (groupingCriteria == GroupingCriteria.COUNT) {
                    wList = grouper.sortByCount(filteredEntities, false);

                    reverse = !reverseOrder;
                } else if (groupingCriteria == GroupingCriteria.SIZE) {
                    wList = grouper.sortBySizeDesc(filteredEntities, false);
                    reverse = reverseOrder;
                }

                List<ThumbnailviewEntity> thumbnailList = new ArrayList<ThumbnailviewEntity>();
                if (wList != null) {
                    for (ThumbnailviewEntity entity : wList) {
                        long totalSize = 0;
                        Set<ThumbnailList> thumbnails = entity.getThumbnailList();
                        // Kept thumbnails go into a TreeSet, so they are ordered by
                        // ThumbnailList's own comparison.
                        Set<ThumbnailList> filteredTNails = new TreeSet<ThumbnailList>();

                        for (ThumbnailList thumbnail : thumbnails) {
                            if (mediaFilter.equalsIgnoreCase("isphotos") && thumbnail.isPhoto) {
                                filteredTNails.add(thumbnail);
                                totalSize += thumbnail.size;
                            } else if (mediaFilter.equalsIgnoreCase("isvideo") && thumbnail.isvideo) {
                                filteredTNails.add(thumbnail);
                                totalSize += thumbnail.size;
                            }
                        }

                        // Groups with no thumbnail of the chosen media type are dropped. totalSize
                        // sums only the kept thumbnails, so a mixed group shows a smaller total
                        // under each media filter.
                        if (filteredTNails.size() > 0) {
                            ThumbnailviewEntity nEntity = new ThumbnailviewEntity();
                            nEntity.date = entity.date;
                            nEntity.filaname = entity.filaname;
                            nEntity.setTotalSize(totalSize);
                            nEntity.thumbnailList = filteredTNails;

                            thumbnailList.add(nEntity);
                        }
                    }
                }

                if (reverse) {
                    Collections.reverse(thumbnailList);
                }
                fResults.values = thumbnailList;
                }

                return fResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A newer setFilter call has run since this Filter was created.
                if (generation != filterGeneration) {
                    return;
                }
                entities = (List<ThumbnailviewEntity>) results.values;

                // For size grouping, the published list is sorted again here using the totals
                // recomputed from the kept thumbnails, then reversed when reverseOrder is set.
                if (groupingCriteria == GroupingCriteria.SIZE) {
                    ThumbnailGrouper grouper = new ThumbnailGrouper();
                    entities = grouper.sortBySizeDesc(entities, false);

                    if (reverseOrder) {
                        Collections.reverse(entities);
                    }
                }

                // The map must be rebuilt before notifying, so that bindGridItem reads positions
                // matching the new entities.
                refreshThumbnailListMap();
                notifyDataSetChanged();

                // Shows the empty view when no group survived filtering.
                if (entities.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
        };
    }

    @Override
    public Object getItem(int position) {
        // Walks the groups, skipping any group that lies wholly before the position, then steps
        // through the matching group's set. With groups of 2 and 3, position 3 skips the first
        // group (itemCount becomes 2) and returns the second thumbnail of the second group. A
        // position at or past the total returns null.
        int itemCount = 0;

        for (int jn = 0; jn < entities.size(); jn++) {
            int count = entities.get(jn).thumbnailList.size();

            if ((position - itemCount) < count) {
                for (ThumbnailList item : entities.get(jn).thumbnailList) {
                    if (itemCount == position) {
                        return item;
                    }

                    itemCount++;
                }
            } else {
                itemCount += count;
            }
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = bindGridItem(position, convertView, parent);
        return convertView;
    }
}
