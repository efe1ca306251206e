/*
 * Backs a swipe-menu document list in which each ThumbnailviewEntity groups ThumbnailList items,
 * and rebuildPositionMap flattens the displayed groups into positionMap so that getCount and
 * getView can address one item per row. The Filter from getFilter parses a JSON constraint on a
 * worker thread and keeps items by type, search keys and device filter. It then groups or orders
 * them per groupingCriteria, and publishResults swaps in the result and rebuilds the map.
 * addEntities and applySyncUpdates edit allEntities directly and also rebuild the map, so every
 * change path ends with positionMap in step. Row buttons forward clicks to the swipe menu listener
 * or the SelectionListener, while the checkbox keeps selectedItems in step.
 */
package com.zenrivio.xd1ui.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.baoyz.swipemenulistview.SwipeMenuView;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.metadata.PairKey;
import com.zenrivio.metadata.ServiceMeta;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailGrouper;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.storage.ThumbnailviewEntity;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.MediaThumbnails;
import com.zenrivio.utils.MimeTypes;
import com.zenrivio.utils.SizeUtils;
import com.zenrivio.xd1.displayimages.util.ImageCache;
import com.zenrivio.xd1.displayimages.util.ImageLoader;
import com.zenrivio.xd1ui.ResourceIds;
import com.zenrivio.xd1ui.activities.GalleryViewExt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONObject;

public class DocumentListAdapter extends BaseAdapter implements Filterable {
    private static final String TAG = DocumentListAdapter.class.getSimpleName();
    /**
     * Static, so every adapter instance shares one monitor; clearAll is the only method here that
     * synchronizes on it.
     */
    private static Object lock = new Object();

    /**
     * Host callbacks: onItemSelected fires from a row checkbox with the new selection size and
     * whether the item was added, onFavoriteClicked fires from favoritePressedButton, and
     * onCountChanged fires from publishResults with the number of displayed groups, not items.
     */
    public interface SelectionListener {
        public void onItemSelected(int selectedItemCount, ThumbnailList data, boolean value);
        public void onFavoriteClicked(ThumbnailList item);
        void onCountChanged(int count);
    }
    /**
     * Reset to null on every filter pass and filled with the "favorite" keys only when the
     * constraint type is "isFavourite"; matchesType reads it, so it is only meaningful during that
     * pass.
     */
    private List<PairKey> favoriteKeys;
    private SwipeMenuListView.OnMenuItemClickListener swipeMenuListener;
    /**
     * Holder of the row bound last in getView; updateFavoriteIcon writes through it, so calling
     * that method outside getView changes whichever row was bound most recently.
     */
    private DocumentViewHolder viewHolder;
    /**
     * Reloaded from SyncStateManager on each filter pass; the empty string means no device
     * filtering.
     */
    private String deviceFilter = "" ;
    
    protected SelectionListener listener = null;

    private Context context;
    private boolean selectionChanged;

    /**
     * Master list; the constructor stores the caller's list itself, so addEntities,
     * applySyncUpdates and clearAll change that same list object.
     */
    private List<ThumbnailviewEntity> allEntities = new ArrayList<ThumbnailviewEntity>();
    /**
     * What the list shows; starts as the same object as allEntities and is replaced by
     * publishResults or reset to allEntities by addEntities.
     */
    public List<ThumbnailviewEntity> displayedEntities = new ArrayList<ThumbnailviewEntity>();
    public List<ThumbnailList> selectedItems = new ArrayList<ThumbnailList>();
    /**
     * Flat row index to item; getCount and getView read only this map, so it has to be rebuilt
     * whenever displayedEntities or its groups change.
     */
    public LinkedHashMap<Integer, ThumbnailList> positionMap = new LinkedHashMap<Integer, ThumbnailList>();
    private GroupingCriteria groupingCriteria = GroupingCriteria.DATE;
    private boolean descending = false;
    /**
     * Last constraint seen by performFiltering, replayed by setGrouping so a new order keeps the
     * current search and type.
     */
    private String currentConstraint = null;
    

    public ImageLoader imageLoader;
    private ImageCache.CacheParams thumbCache;

    public DocumentListAdapter(List<ThumbnailviewEntity> mData, Context context,
            SelectionListener listener, SwipeMenuListView.OnMenuItemClickListener menuListener) {
        this.allEntities = mData;
        this.context = context;
        this.listener = listener;
        // Same list object as allEntities until a filter result replaces it; positionMap stays
        // empty until something rebuilds it.
        displayedEntities = mData;
        swipeMenuListener = menuListener;
        initImageLoader(this.context);
    }

    /**
     * Thumbnail loader with a cache named "thumbs" whose memory share is set to 0.25, showing
     * ic_launcher while an image loads; clearAll clears this cache.
     */
    private void initImageLoader(Context context) {
        thumbCache = new ImageCache.CacheParams(context, "thumbs");
        thumbCache.setMemCacheSizePercent(0.25f);
        imageLoader = new ImageLoader(context);
        imageLoader.setLoadingImage(ResourceIds.DrawableRes.ic_launcher);
        imageLoader.addImageCache(context, thumbCache);
    }

    /**
     * When the map is missing or has no non-empty name for the device, the view is left empty, so
     * a recycled row does not keep the previous item's source.
     */
    private void showDeviceName(ThumbnailList data, TextView view) {
        // Cleared first so a recycled row never keeps the source text of the item it showed
        // before.
        view.setText("");
        if (GalleryViewExt.deviceNameMap != null) {
            String name = GalleryViewExt.deviceNameMap.get(data.deviceid);
            if (name != null && !name.isEmpty()) {
            	 view.setText(name);
            }
        }
       
    }

    /**
     * A favourite is any pending upload for this item whose service id is "favorite". A null or
     * empty tid queries with key -1, and a non-empty tid must be numeric, because Integer.parseInt
     * throws otherwise and the exception reaches getView.
     */
    private boolean isFavorite(ThumbnailList item) {
        if (item != null) {
            int key = -1;
            if (item.tid != null && !item.tid.isEmpty()) {
                key = Integer.parseInt(item.tid);
            }

            List<ServiceMeta> services = SyncStateManager.getInstance(context)
                    .getPendingUploads(key, item.deviceid);
            if (services != null) {
                for (ServiceMeta metadata : services) {
                    if (metadata.getServiceId() != null
                            && metadata.getServiceId().equals("favorite"))
                        return true;
                }
            }
            return false;

        }
        return false;
    }

    // True when deviceId equals one of the comma-separated ids in deviceFilter.
    private boolean matchesDevice(String deviceId) {
        // Ids are trimmed but deviceId is not, so a filter of "ab, cd" matches a deviceId of "cd"
        // but not " cd".
        for (String id : deviceFilter.split(",")) {
            if (id.trim().equals(deviceId)) {
                return true;
            }
        }
        return false;
    }

    // Flattens the displayed entities into a position -> item map used by the list.
    private void rebuildPositionMap() {
        // The empty case clears the current map in place instead of allocating a new one.
        if (displayedEntities == null || displayedEntities.size() == 0) {
            positionMap.clear();
            return;
        }
        LinkedHashMap<Integer, ThumbnailList> map = new LinkedHashMap<Integer, ThumbnailList>();
        // Both the group list and each item list are copied, so the loop walks a snapshot even if
        // the source lists change meanwhile.
        List<ThumbnailviewEntity> entities = new ArrayList<ThumbnailviewEntity>(
                displayedEntities);
        // Positions continue across groups: groups holding 2 and 3 items give keys 0,1 and then
        // 2,3,4, and a null group adds no keys.
        int position = 0;
        for (int i = 0; i < entities.size(); i++) {
            ThumbnailviewEntity entity = entities.get(i);
            if (entity != null) {
                List<ThumbnailList> list = new ArrayList<ThumbnailList>(
                        entity.thumbnailList);
                for (ThumbnailList data : list) {
                    map.put(position, data);
                    position++;
                }
            }
        }
        // The field is swapped only after the whole map is built, so readers see either the old
        // map or the complete new one.
        positionMap = map;
    }

    /**
     * Parses the "yyyy-MM-dd hh:mm:ss" form and reformats it with the same formatter as
     * "dd/MM/yyyy". For a null or unparseable input it logs the exception and returns null, which
     * getView then sets as the created text.
     */
    public String formatDate(String originalStr) {
        String outputString = null;
        try {
            SimpleDateFormat format = new SimpleDateFormat(
                    "yyyy-MM-dd hh:mm:ss");
            Date date = format.parse(originalStr);
            format.applyPattern("dd/MM/yyyy");
            outputString = format.format(date).toString();
        } catch (Exception e) {
            ExceptionLogger.logException(TAG, e);
        }
        return outputString;
    }

    public ArrayList<ThumbnailList> getSelectedItems() {
        // The cast holds because the field is created as an ArrayList; callers get the live
        // selection list, not a copy.
        return (ArrayList<ThumbnailList>) selectedItems;
    }

    /**
     * Only re-runs the filter with the last constraint; the new order appears once publishResults
     * runs on the UI thread.
     */
    public void setGrouping(GroupingCriteria criteria, boolean descOrder) {
        groupingCriteria = criteria;
        descending = descOrder;
        getFilter().filter(currentConstraint);
    }

    /**
     * Adds each incoming group unless allEntities already holds one with the same filaname and
     * filepath. Because added groups join allEntities at once, a later duplicate inside entityList
     * is also skipped. Afterwards the display falls back to the unfiltered, ungrouped master list.
     */
    public void addEntities(List<ThumbnailviewEntity> entityList) {

        boolean notExist = true;
        for (ThumbnailviewEntity e : entityList) {
            for (int j = 0; j < allEntities.size(); j++) {
                ThumbnailviewEntity ent = allEntities.get(j);
                if (ent.filaname.equals(e.filaname)
                        && ent.filepath.equals(e.filepath)) {
                    notExist = false;
                }
            }
            if (notExist) {
                allEntities.add(e);
            } else {
                // The flag is reset here so one duplicate does not cause the following groups to
                // be skipped.
                notExist = true;
            }
        }

        displayedEntities = allEntities;
        rebuildPositionMap();
        notifyDataSetChanged();
    }

    /**
     * true shows favoriteButton and hides favoritePressedButton, false does the reverse; the swipe
     * view icon is updated only when view is non-null. getView passes the negated isFavorite, so a
     * favourite item shows favoritePressedButton.
     */
    public void updateFavoriteIcon(boolean isFavorite, SwipeMenuView view, int position) {
        if (isFavorite) {
            viewHolder.favoriteButton.setVisibility(View.VISIBLE);
            viewHolder.favoritePressedButton.setVisibility(View.GONE);
            if (view != null) {
                view.a(1).setImageDrawable(
                        context.getResources()
                                .getDrawable(
                                        ResourceIds.DrawableRes.documentview_swipe_icon_favorite));
            }
        } else {
            viewHolder.favoriteButton.setVisibility(View.GONE);
            viewHolder.favoritePressedButton.setVisibility(View.VISIBLE);
            if (view != null) {
                view.a(1).setImageDrawable(
                        context.getResources()
                                .getDrawable(
                                        ResourceIds.DrawableRes.documentview_swipe_icon_favorite_active));
            }
        }
    }

    public void clearSelection() {
        // Does not notify the listener or refresh rows; checkboxes pick up the cleared state on
        // their next getView.
        selectedItems.clear();
    }

    /**
     * Only the first item of each entity decides the operation. "add" appends the whole entity.
     * "update" replaces the matching entity's items with that one item. "delete" empties the
     * matching entity and removes it. Matching uses thumbnailList.contains, so it depends on
     * ThumbnailList equality. positionMap is rebuilt here.
     */
    public void applySyncUpdates(List<ThumbnailviewEntity> data) {
        LogRouter.verbose(TAG, "updateSyncData():: data:");
        if (data != null) {
            try {

                Iterator<ThumbnailviewEntity> iterator = data.iterator();
                ThumbnailviewEntity entity;
                while (iterator.hasNext()) {
                    entity = iterator.next();
                    Iterator<ThumbnailList> iter = entity.thumbnailList.iterator();
                    // Only the first item of each group is read. An empty group makes next throw,
                    // and the catch below then drops the remaining updates along with the map
                    // rebuild and the notify.
                    ThumbnailList item = iter.next();
                    LogRouter.verbose(TAG, "item to update: " + item);
                    LogRouter.verbose(TAG, "Operation = " + item.operation);
                    if ("add".equalsIgnoreCase(item.operation)) {
                        // Unlike addEntities, "add" does not check for an existing group with the
                        // same file.
                        allEntities.add(entity);
                    } else {

                        // An item whose operation is none of the three, or whose item matches no
                        // group, changes nothing.
                        Iterator<ThumbnailviewEntity> entityiter = allEntities.iterator();
                        ThumbnailviewEntity entity1;
                        boolean flag = true;
                        while (flag && entityiter.hasNext()) {
                            entity1 = entityiter.next();
                            if (entity1.thumbnailList.contains(item)) {

                                if ("update".equalsIgnoreCase(item.operation)) {
                                    entity1.thumbnailList.clear();
                                    entity1.thumbnailList.add(item);
                                } else if ("delete".equalsIgnoreCase(item.operation)) {
                                    entity1.thumbnailList.clear();
                                    boolean removed = allEntities.remove(entity1);
                                    LogRouter.verbose(TAG, "Removing from list: status=" + removed);
                                }
                                // Clearing the flag stops the loop before entityiter is advanced
                                // again, which keeps the remove on allEntities above from
                                // upsetting the open iterator.
                                flag = false;
                            }

                        }

                    }

                }
                // displayedEntities reflects these edits only while it is the same list as
                // allEntities, as after the constructor or addEntities; a filter result is a
                // separate list built from copies.
                rebuildPositionMap();
                notifyDataSetChanged();
            } catch (Exception e) {
                LogRouter.error(TAG,
                        "Error in updating gallery data " + e.getMessage());
            }
        }
    }

    public void clearAll() {
        // Both lists are cleared because displayedEntities is either allEntities itself or a
        // separate filter result.
        synchronized (lock) {

            if (allEntities != null) {
                allEntities.clear();
            }
            if (displayedEntities != null) {
                displayedEntities.clear();
            }
            if (positionMap != null) {
                positionMap.clear();
            }
            if (selectedItems != null) {
                selectedItems.clear();
            }
            if (imageLoader != null) {
                imageLoader.clearCache();
            }
        }
    }



    public LinkedHashMap<Integer, ThumbnailList> getPositionMap() {
        return positionMap;
    }

    public List<ThumbnailviewEntity> getEntities() {
        return displayedEntities;
    }


    @Override
    public int getCount() {
        // Counts items, one per row, not groups.
        int count = 0;
        if (positionMap != null) {
            count = positionMap.size();
        }
        LogRouter.info(TAG, "count" +count);
        return count;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on every call, so whatever must persist between passes (the
        // constraint, favouriteKeys, deviceFilter) lives in adapter fields.
        return new Filter() {

            /**
             * Checks whether the item is one of the favourite keys when the
             * given type asks for favourites.
             *
             * @param data
             * @param type
             * @return True, if the type is "isFavourite" and the item is a
             *         favourite, otherwise false.
             */
            private boolean matchesType(ThumbnailList data, String type) {

                boolean ret = false;
                // Any other type returns false, so in the non-"all" branch of performFiltering
                // only "isFavourite" can keep items.
                if (type.equals("isFavourite")) {

                    if (data.tid != null && data.deviceid != null) {

                        if (favoriteKeys != null) {
                            for (int i = 0; i < favoriteKeys.size(); i++) {
                                if (favoriteKeys.get(i).first.equals(data.tid)
                                        && favoriteKeys.get(i).second.equals(data.deviceid)) {
                                    ret = true;
                                    break;
                                }
                            }

                        }
                    }
                }
                return ret;
            }

            private boolean matchesKeys(ThumbnailList data, List<PairKey> keys) {

                // A null key list means no search was given, so every item passes. An empty list
                // means the search matched nothing, so nothing passes, and an item with a null tid
                // or deviceid never passes a given list.
                boolean ret = false;
                if (keys == null) {
                    ret = true;
                } else if (data.tid != null && data.deviceid != null) {

                    for (int i = 0; i < keys.size(); i++) {
                        if (keys.get(i).first.equals(data.tid)
                                && keys.get(i).second.equals(data.deviceid)) {
                            ret = true;
                            break;
                        }
                    }

                }
                return ret;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                // Stored so setGrouping can replay the constraint. A null constraint stays null
                // and falls back to the full list in the catch.
                currentConstraint = constraint != null ? constraint.toString() : null;
                FilterResults results = new FilterResults();
                LogRouter.verbose(TAG, "performFilterin constraint=" + constraint);
                LogRouter.verbose(TAG, "mMapPositionthumbnailList=" + positionMap);
                try {

                    // The constraint must be a JSON object with string fields "type" and "search",
                    // such as {"type":"all","search":""}. A missing field or non-JSON text throws
                    // and lands in the catch, which returns the unfiltered master list.
                    JSONObject obj = new JSONObject(constraint.toString());
                    String type = obj.getString("type");
                    String searchString = obj.getString("search");

                    List<PairKey> keys = null;
                    SyncStateManager mgr = SyncStateManager
                            .getInstance(context);
                    // An empty search leaves keys null, which matchesKeys treats as match-all.
                    if (!TextUtils.isEmpty(searchString)) {
                        keys = mgr.getFilesForSync(searchString);
                    }

                    favoriteKeys = null;
                    if (type != null && type.equals("isFavourite")) {
                        favoriteKeys = SyncStateManager.getInstance(context)
                                .getFilesForSync("favorite");
                    }

                    List<ThumbnailviewEntity> entities = new ArrayList<ThumbnailviewEntity>();
                    List<ThumbnailviewEntity> objects = new ArrayList<ThumbnailviewEntity>(
                            allEntities);

                    // An empty string means no device filter. Otherwise an item is kept when its
                    // deviceid equals one of the comma-separated ids in this text. For example,
                    // "ab,cd" keeps "cd" but not "b".
                    deviceFilter = SyncStateManager.getInstance(context).getFilterDocs();
                    // With "all" and no search or device filter, the whole master list is passed
                    // on; otherwise each item must pass matchesKeys and the device check.
                    if (type.equals("all")) {
                        if (keys == null  && deviceFilter.equals("")) {
                            // Hands back a copy of allEntities, not the list itself.
                            entities = objects;
                        } else {
                            // Each kept group is a new ThumbnailviewEntity carrying the source
                            // date, filaname and filepath but only the matching items. The
                            // LinkedHashSet keeps their order and drops items that are equal, and
                            // groups left empty are dropped.
                            for (ThumbnailviewEntity obj2 : objects) {
                                ThumbnailviewEntity entity2 = new ThumbnailviewEntity();
                                LinkedHashSet<ThumbnailList> items = new LinkedHashSet<ThumbnailList>();
                                List<ThumbnailList> data2 = new ArrayList<ThumbnailList>(
                                        obj2.getThumbnailList());
                                for (ThumbnailList item : data2) {
                                    if (matchesKeys(item, keys)) {
                                       if(!deviceFilter.equals("")){
                                    	   if(matchesDevice(item.deviceid)){
                                    		   items.add(item);
                                    	   }
                                    	 }else{
                                    		 items.add(item);
                                    	 }
                                    }
                                }
                                if (items.size() != 0) {
                                    entity2.setThumbnailList(items);
                                    entity2.setDate(obj2.getDate());
                                    entity2.setFilaname(obj2.getFilaname());
                                    entity2.setFilepath(obj2.getFilepath());
                                    entities.add(entity2);
                                }
                            }
                        }
                    } else {
                        // Same rebuild as the "all" branch, but each item must also pass
                        // matchesType.
                        for (ThumbnailviewEntity obj2 : objects) {
                            ThumbnailviewEntity entity2 = new ThumbnailviewEntity();
                            LinkedHashSet<ThumbnailList> items = new LinkedHashSet<ThumbnailList>();

                            List<ThumbnailList> data2 = new ArrayList<ThumbnailList>(
                                    obj2.getThumbnailList());

                            for (ThumbnailList item : data2) {
                                if (matchesType(item, type) && matchesKeys(item, keys)) {
                                	 if(!deviceFilter.equals("")){
                                  	   if(matchesDevice(item.deviceid)){
                                   		   items.add(item);
                                   	   }
                                   	 }else{
                                   		 items.add(item);
                                   	 }
                                }
                            }
                            if (items.size() != 0) {
                                entity2.setThumbnailList(items);
                                entity2.setDate(obj2.getDate());
                                entity2.setFilaname(obj2.getFilaname());
                                entity2.setFilepath(obj2.getFilepath());
                                entities.add(entity2);
                            }
                        }
                    }

                    // NAME and SIZE pass descending to the grouper, while TYPE passes the opposite
                    // flag. DATE keeps master-list order and only reverses it when descending.
                    ThumbnailGrouper grouper = new ThumbnailGrouper();
                    if (groupingCriteria == GroupingCriteria.NAME) {
                        entities = grouper.groupByName(entities, -1,
                                descending);
                    } else if (groupingCriteria == GroupingCriteria.SIZE) {
                        entities = grouper.groupBySize(entities, -1,
                                descending);
                    } else if (groupingCriteria == GroupingCriteria.TYPE) {
                        entities = grouper.groupByMime(entities, -1,
                                !descending);
                    } else if (groupingCriteria == GroupingCriteria.DATE
                            && descending) {
                        Collections.reverse(entities);
                    }
                    results.values = entities;
                    results.count = entities.size();
                } catch (Exception e) {
                    ExceptionLogger.logException(TAG, e);
                    // Hands back allEntities itself, so after a failed pass the display shares the
                    // master list object.
                    results.values = allEntities;
                    results.count = allEntities.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint,
                    FilterResults results) {
                // Runs on the UI thread, so the field swap, map rebuild and notify happen together
                // before the list redraws.
                displayedEntities = (List<ThumbnailviewEntity>) results.values;
                rebuildPositionMap();
                notifyDataSetChanged();
                if (displayedEntities != null) {
                	// Reports the number of groups shown, not the number of rows.
                	listener.onCountChanged(displayedEntities.size());
                }
            }
        };
    }

    @Override
    public Object getItem(int position) {
        // Walks displayedEntities instead of positionMap, skipping whole groups that end before
        // position. With group sizes 2 and 3 and position 3, counter becomes 2 after the first
        // group, and the second group's second item is returned. Past the end it returns null.
        int counter = 0;
        for (int i = 0; i < displayedEntities.size(); i++) {
            int count = displayedEntities.get(i).thumbnailList.size();
            if (position - counter < count) {
                for (ThumbnailList item : displayedEntities.get(i).thumbnailList) {
                    if (counter == position) {
                        return item;
                    }
                    counter++;
                }
            } else {
                counter += count;
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Inflates only when no recycled row is offered; the holder is stored in the tag so field
        // lookups happen once per inflated view.
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(
                    ResourceIds.LayoutRes.unified_document_list, parent, false);
            view.setTag(new DocumentViewHolder(view));
        }

        viewHolder = (DocumentViewHolder) view.getTag();
        // A position missing from the map gives null, and the row is then returned without
        // rebinding.
        final ThumbnailList data = positionMap.get(position);
        LogRouter.verbose(TAG, "data at " + position + " :" + data);
        if (data != null) {
            viewHolder.checkBox.setVisibility(View.GONE);
            // The type is taken from path plus name first, and a non-positive code falls back to
            // the mime type.
            int documentTypeCode = MimeTypes.getDocumentTypeCode(data.filePath
                    + data.fileName);
            if (documentTypeCode <= 0) {
                documentTypeCode = MimeTypes.mimeToDocumentTypeCode(data.mime);
            }
            BitmapDrawable bmp = new BitmapDrawable(context.getResources(),
                    MediaThumbnails.getDocumentIcon(context, documentTypeCode));
            // setBackground exists only from API 16, so older versions use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= 16) {
                viewHolder.icon.setBackground(bmp);
            } else {
                viewHolder.icon.setBackgroundDrawable(bmp);
            }

            if (data != null && data.fileName != null) {
                viewHolder.nameText.setText(data.fileName);
                // A negative size shows the not_available string instead of a formatted size.
                if (data.size >= 0) {
                    viewHolder.sizeText.setText(SizeUtils
                            .formatSize(data.size));
                } else {
                    viewHolder.sizeText
                            .setText(ResourceIds.StringRes.not_available);
                }

            }
            viewHolder.createdText.setText(formatDate(data.mdt));
            showDeviceName(data, viewHolder.sourceText);
            // With cloud enabled the row offers a selection checkbox; otherwise it shows the arrow
            // instead.
            if (SyncStateManager.getInstance(context).isCloudEnabled()) {
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                viewHolder.arrow.setVisibility(View.GONE);
            } else {
                viewHolder.checkBox.setVisibility(View.GONE);
                viewHolder.arrow.setVisibility(View.VISIBLE);
            }

            // The third argument is the swipe menu action index.
            if (viewHolder.downloadButton != null) {
                // Listeners are reattached on every bind so that a recycled row reports the
                // position it now shows, captured through the final parameter.
                viewHolder.downloadButton
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                swipeMenuListener.a(position, null,
                                        2, null);
                            }
                        });
            }
            if (viewHolder.shareButton != null) {
                viewHolder.shareButton
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                swipeMenuListener.a(position, null,
                                        3, null);
                            }
                        });
            }
            if (viewHolder.tagButton != null) {
                viewHolder.tagButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        swipeMenuListener.a(position, null,
                                0, null);
                    }
                });
            }

            if (viewHolder.favoriteButton != null) {
                viewHolder.favoriteButton
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                swipeMenuListener.a(position, null,
                                        1, null);
                            }
                        });
            }

            if (viewHolder.deleteButton != null) {
                viewHolder.deleteButton
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                swipeMenuListener.a(position, null,
                                        4, null);
                            }
                        });
            }

            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle uses ThumbnailList equality; selectionChanged is true when the
                    // item was just added and false when it was removed.
                    if (selectedItems.contains(data)) {
                        selectedItems.remove(data);
                        selectionChanged = false;
                    } else {
                        selectedItems.add(data);
                        selectionChanged = true;
                    }

                    if (listener != null) {
                        listener.onItemSelected(selectedItems.size(), data,
                                selectionChanged);
                    }
                }
            });

            if (viewHolder.favoritePressedButton != null) {
                viewHolder.favoritePressedButton
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.onFavoriteClicked(data);
                            }
                        });
            }

            // Set explicitly on each bind because a recycled CheckBox keeps the checked state of
            // its previous item.
            if (selectedItems.contains(data)) {
                viewHolder.checkBox.setChecked(true);
            } else {
                viewHolder.checkBox.setChecked(false);
            }

            // Also writes through the shared viewHolder field, which at this point is this row's
            // holder.
            updateFavoriteIcon(!isFavorite(data), null, 1);
        }
        return view;
    }

    /**
     * A button missing from the layout leaves its field null, which is why getView checks each
     * button before attaching a listener.
     */
    public class DocumentViewHolder {
        public ImageView icon;
        public ImageView arrow;
        public CheckBox checkBox;
        public TextView createdText;
        public TextView nameText;
        public TextView sizeText;
        public TextView sourceText;
        public ImageButton downloadButton;
        public ImageButton shareButton;
        public ImageButton tagButton;
        public ImageButton favoriteButton;
        public ImageButton favoritePressedButton;
        public ImageButton deleteButton;

        public DocumentViewHolder(View view) {
            icon = (ImageView) view.findViewById(ResourceIds.IdRes.icons);
            arrow = (ImageView) view.findViewById(ResourceIds.IdRes.arrow);
            checkBox = (CheckBox) view.findViewById(ResourceIds.IdRes.select);
            createdText = (TextView) view.findViewById(ResourceIds.IdRes.document_created);
            nameText = (TextView) view.findViewById(ResourceIds.IdRes.document_name);
            sizeText = (TextView) view.findViewById(ResourceIds.IdRes.document_size);
            sourceText = (TextView) view.findViewById(ResourceIds.IdRes.document_source);
            downloadButton = (ImageButton) view.findViewById(ResourceIds.IdRes.download);
            shareButton = (ImageButton) view.findViewById(ResourceIds.IdRes.share);
            tagButton = (ImageButton) view.findViewById(ResourceIds.IdRes.tag);
            favoriteButton = (ImageButton) view.findViewById(ResourceIds.IdRes.favorite);
            favoritePressedButton = (ImageButton) view
                    .findViewById(ResourceIds.IdRes.favorite_pressed);
            deleteButton = (ImageButton) view.findViewById(ResourceIds.IdRes.delete);
        }
    }
}
