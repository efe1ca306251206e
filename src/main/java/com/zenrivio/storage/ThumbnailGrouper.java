/*
 * Arranges thumbnail entries for display. The date paths gather each entity's ThumbnailList set
 * under a key rebuilt as a month or year, keeping a full set and a capped visible set per key. The
 * name, mime and size paths instead flatten the entities to single items, sort them and rebuild
 * one entity per item. A separate list, groupedEntities, is filled by addItem into date buckets
 * and is walked or pruned through EntryIterator.
 */
package com.zenrivio.storage;

import com.zenrivio.logging.LogRouter;
import com.zenrivio.utils.DateBuckets;
import com.zenrivio.utils.ExceptionLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

public class ThumbnailGrouper {
    
    private static final String TAG = ThumbnailGrouper.class.getSimpleName();
    
    /**
     * DAY_FORMAT reads each entity's date, and MONTH_FORMAT or YEAR_FORMAT becomes dateFormat to
     * build the key. In an English default locale, "Mar 05, 2021" becomes "March 2021" or "2021".
     */
    private static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("MMM dd, yyyy");
    private static final SimpleDateFormat MONTH_FORMAT = new SimpleDateFormat("MMMM yyyy");
    private static final SimpleDateFormat YEAR_FORMAT = new SimpleDateFormat("yyyy");
    
    /**
     * Set by groupByMonth or groupByYear before group() reads it through formatDate.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Input for group() and the sort paths; each group or sort method sets it first.
     */
    private List<ThumbnailviewEntity> sourceEntities;
    private List<ThumbnailviewEntity> groupedEntities = new ArrayList<ThumbnailviewEntity>();

    /**
     * Keys in the order they are first met; group() emits its results in this order, not in the
     * TreeMap's sorted order.
     */
    private ArrayList<String> dateKeys = new ArrayList<String>();
    /**
     * Cleared together with dateKeys at the start of each call to group().
     */
    private TreeMap<String, Set<ThumbnailList> > filesByKey = 
                    new TreeMap<String, Set<ThumbnailList> >();

    /**
     * For each key, the subset of items that may be shown, capped at group()'s limit.
     */
    private TreeMap<String, Set<ThumbnailList> > limitedByKey = 
                    new TreeMap<String, Set<ThumbnailList> >();
    
    public ThumbnailGrouper() {

    }
    
    /**
     * The list is copied, but the entities and their sets are still shared with the caller, so
     * removeFiltered empties the caller's sets as well.
     */
    public ThumbnailGrouper(List<ThumbnailviewEntity> entities) {
        this.groupedEntities = new ArrayList<ThumbnailviewEntity>(entities);
    }
    
    /**
     * On a parse failure this logs and returns null. group() then uses the raw date as the key, so
     * each unparseable date forms its own group.
     */
    private String formatDate(String mtime) {
        String value = null;
        try {
            Date date = DAY_FORMAT.parse(mtime);
            value = dateFormat.format(date);
        } catch (ParseException e) {
            ExceptionLogger.logException(TAG, e);
        }
        return value;
    }
    
    /**
     * Takes whichever ThumbnailList each entity's set yields first. An empty set makes next()
     * throw NoSuchElementException.
     */
    private List<ThumbnailList> toThumbnailLists(List<ThumbnailviewEntity> ens) {
        List<ThumbnailList> liss = new ArrayList<ThumbnailList>();
        for (ThumbnailviewEntity en : ens) {
            liss.add(en.thumbnailList.iterator().next());
        }
        return liss;
    }
    
    public List<ThumbnailviewEntity> getGroupedEntities() {
        return groupedEntities;
    }
    

    /**
     * Builds one entity per key, holding every item for that key plus a visible subset. A limit of
     * -1 means no cap. sourceEntities and dateFormat must already be set.
     */
    public List<ThumbnailviewEntity> group(int limit) {

        dateKeys.clear();
        filesByKey.clear();
        limitedByKey.clear();
        List<ThumbnailviewEntity> results = new ArrayList<ThumbnailviewEntity>();
        
        for (int i = 0; i < sourceEntities.size(); i++) {
            ThumbnailviewEntity en = sourceEntities.get(i);
            Set<ThumbnailList> liss = en.getThumbnailList();
            String key = formatDate(en.getDate());
            if (key == null) {
                key = en.getDate();
            }

            Set<ThumbnailList> matchedValue = null;
            Set<ThumbnailList> tempLimited = null;
            
            // The first entity for a key creates its two sets and records the key's position;
            // later entities reuse those sets.
            if (filesByKey.containsKey(key)) {
                matchedValue = filesByKey.get(key);          
                tempLimited = limitedByKey.get(key);
            } else {
                matchedValue = new HashSet<ThumbnailList>();
                filesByKey.put(key, matchedValue);
                
                tempLimited = new HashSet<ThumbnailList>();
                limitedByKey.put(key, tempLimited);
                
                dateKeys.add(key);
            }
            
            // Because these are HashSets, equal ThumbnailLists are kept only once per key.
            matchedValue.addAll(liss);  
                  
            if (limit == -1) {
                tempLimited.addAll(liss);
            } else {
                // Example with limit 4: with 3 visible and 1 new item, the total fits, so the item
                // is added. With 3 visible and 2 new, the total is 5, so the else-if branch adds
                // items one at a time until 4 are visible. A full set takes nothing more.
                int lim_size = tempLimited.size();
                // if adding the new list will the size be greater than limit ?
                if (liss.size() + lim_size <= limit) {
                    tempLimited.addAll(liss);
                } else if (lim_size < limit) {
                    int r_size = matchedValue.size();
                    int c_size = limit - lim_size;
                    int count = 0;
                    Iterator<ThumbnailList> it = liss.iterator();
                    // count caps the attempts at the number of free slots. An item that is already
                    // visible adds nothing but still uses up an attempt.
                    while (count < c_size && it.hasNext()) {
                        tempLimited.add(it.next());
                        if (tempLimited.size() >= limit)
                            break;
                        count++;
                    }
                }
            }
        }
        
        // Each result entity gets the key as its date, the full set as its thumbnail list and the
        // capped set as its visible list.
        for (int i = 0; i < dateKeys.size(); i++) {
            String key = dateKeys.get(i);
            Set<ThumbnailList> list = filesByKey.get(key);
            Set<ThumbnailList> limitedList = limitedByKey.get(key);
            
            ThumbnailviewEntity totalfiles = new ThumbnailviewEntity();
            totalfiles.setDate(key);
            totalfiles.setThumbnailList(list);
            totalfiles.setVisibleList(limitedList);
            results.add(totalfiles);
        }
        
        return results;
        
    }
    
    /**
     * Group thumbnail views by month.
     * 
     * @param entities
     */
    public List<ThumbnailviewEntity> groupByMonth(List<ThumbnailviewEntity> entities, int limit) {
        this.sourceEntities = entities;
        this.dateFormat = MONTH_FORMAT;
        return group(limit);
    }

    /**
     * Sorts one item per entity by file name, lowering case with Locale.US so that case is
     * ignored. buildEntities then turns each item into its own entity.
     */
    public List<ThumbnailviewEntity> groupByName(List<ThumbnailviewEntity> entities, int limit, boolean asc) {
        this.sourceEntities = entities;
        List<ThumbnailList> list = toThumbnailLists(entities);
        Collections.sort(list, new Comparator() {
            public int compareByName(ThumbnailList o1, ThumbnailList o2) {
                return o1.fileName.toLowerCase(Locale.US).compareTo(o2.fileName.toLowerCase(Locale.US));
            }
            @Override
            public int compare(Object obj1, Object obj2) {
                return compareByName((ThumbnailList)obj1, (ThumbnailList)obj2);
            }        
        });
        return buildEntities(list, asc);
    }
    
    /**
     * Emits one entity per item, taking its date, name and path and holding the item as a
     * one-element set. With asc true the list is read from the end, so a sorted [a, b, c] comes
     * out as c, b, a. An empty list yields an empty result.
     */
    public List<ThumbnailviewEntity> buildEntities(List<ThumbnailList> list, boolean asc) {
        List<ThumbnailviewEntity> results = new ArrayList<ThumbnailviewEntity>();
        int pos = asc == true ? list.size()-1 : 0;
        int update = 0;
        
        for (int i = 0; i < list.size(); i++) {
            ThumbnailList data = list.get(pos);
            update = asc == true ? -1 : 1;
            pos += update;
            
            ThumbnailviewEntity entity = new ThumbnailviewEntity();
            entity.setDate(data.mdt);
            entity.setFilaname(data.fileName);
            entity.setFilepath(data.filePath);
            Set<ThumbnailList> matched = new HashSet<ThumbnailList>();
            matched.add(data);
            entity.setThumbnailList(matched);
            results.add(entity);
        }
        
        return results;
    }

    /**
     * Add a the thumbnaillist item to groups
     * @param data
     */
    public void addItem(ThumbnailList data) {
        // Finds the date bucket for the item's mdt and scans for the first group whose date equals
        // the bucket label, appending the item there. If none matches, it adds a new group with
        // that label and the bucket's start time. Any exception, such as an unparseable date, is
        // logged and the item is dropped.
        try {
            DateBuckets.Bucket bucket = DateBuckets.bucketForDate(DateBuckets.parseDate(data.mdt));
            boolean found = false;

            for (int i=0; i < groupedEntities.size(); i++) {
                if (groupedEntities.get(i).getDate().equals(bucket.label)) {
                    groupedEntities.get(i).getThumbnailList().add(data);
                    found = true;
                    break;
                }
            }
            if (!found) {
                ThumbnailviewEntity en = new ThumbnailviewEntity();
                en.date = bucket.label;
                en.startDate = bucket.startMillis;
                en.getThumbnailList().add(data);
                groupedEntities.add(en);
            }
        } catch(Exception e) {
            LogRouter.verbose(TAG, "Error in adding to collection");

        }


    }

    public static interface EntryFilter {
        public boolean accept(ThumbnailList entry);
    }
    

    /**
     * Goes through EntryIterator, so a group whose last entry is removed is also dropped from
     * groupedEntities.
     */
    public void removeFiltered(EntryFilter filter) {

        ThumbnailList entry;
        
        for (Iterator<ThumbnailList> it = iterator(); it.hasNext();) {
            entry = it.next();
            if (filter.accept(entry)) {
                LogRouter.verbose(TAG, "filter is true..removing "
                                + entry.filePath + " " + entry.fileName);
                it.remove();
            }
        }

    }

    
    public Iterator<ThumbnailList> iterator() {
        return new EntryIterator();
    }
    
    /**
     * Walks groupedEntities in order. index marks the current group, and current iterates over
     * that group's thumbnailList set.
     */
    private class EntryIterator implements Iterator {
        
        
        int index = 0;
        Iterator<ThumbnailList> current = null;
        
        public ThumbnailList nextItem() {
            return current.next();
        }

        @Override
        public boolean hasNext() {

            if (index == groupedEntities.size()) {
                return false;
            }
            
            if (current == null) {
                current = groupedEntities.get(index).thumbnailList.iterator();
            }
            
            boolean ret = current.hasNext();

            // When the current group is used up, this switches to the next group's iterator.
            // next() relies on hasNext() having prepared current, including on the very first
            // call.
            if (!ret) {
                index++;
            	if (index < groupedEntities.size()) {
                    if (null != groupedEntities.get(index)) {
                        current = groupedEntities.get(index).thumbnailList.iterator();
                        ret = true;
                    }
                }
            }
            return ret;
        }

        @Override
        public Object next() {
            return nextItem();
        }

        @Override
        public void remove() {
            // If removing the item empties its group, the group is removed and index steps back,
            // so the next hasNext() moves to the group that slid into that slot. Example: with [A,
            // B], removing A's only item leaves [B] and index -1; hasNext() then sets index to 0
            // and picks up B.
            current.remove();
            if (groupedEntities.get(index).thumbnailList.size() == 0) {
                groupedEntities.remove(index);
                index--;
            }
            
        }
    }

    /**
     * Group thumbnail views by year.
     * 
     * @param entities
     */
    public List<ThumbnailviewEntity> groupByYear(List<ThumbnailviewEntity> entities, int limit) {
        this.sourceEntities = entities;
        dateFormat = YEAR_FORMAT;
        return group(limit);
    }
    
    /**
     * Group thumbnail views by mime type
     */
    public List<ThumbnailviewEntity> groupByMime(List<ThumbnailviewEntity> entities, int limit, boolean asc) {
        this.sourceEntities = entities;
        List<ThumbnailList> list = toThumbnailLists(entities);
        Collections.sort(list, new Comparator() {
            public int compareByMime(ThumbnailList o1, ThumbnailList o2) {
                return o1.mime.toLowerCase(Locale.US).compareTo(o2.mime.toLowerCase(Locale.US));
            }
            @Override
            public int compare(Object obj1, Object obj2) {
                return compareByMime((ThumbnailList)obj1, (ThumbnailList)obj2);
            }        
        });
        return buildEntities(list, asc);
    }
    
    /**
     * sort thumbnail views by descending order of size
     */
    public List<ThumbnailviewEntity> sortBySizeDesc(List<ThumbnailviewEntity> entities, boolean asc) {
        // Sorts the list in place, largest first, by total size minus the size of the first item
        // the set yields. A total of 100 with a first item of 30 ranks as 70, and an empty set
        // ranks by its full total.
        this.sourceEntities = entities;
        Collections.sort(entities, new Comparator() {
            public int compareBySize(ThumbnailviewEntity obj1, ThumbnailviewEntity obj2) {
                Iterator<ThumbnailList> it;
                long first = 0;
                it = obj1.getThumbnailList().iterator();
                while (it.hasNext()) {
                    first = it.next().size;
                    break;
                }
                
                long second = 0;
                it = obj2.getThumbnailList().iterator();
                while (it.hasNext()) {
                    second = it.next().size;
                    break;
                }
                first = obj1.getTotalSize() - first;
                second = obj2.getTotalSize() - second;
                return first > second ? -1 : (first < second ? 1 : 0);
            }
            @Override
            public int compare(Object obj1, Object obj2) {
                return compareBySize((ThumbnailviewEntity)obj1, (ThumbnailviewEntity)obj2);
            }        
        });
        return entities;
    }
    
    /**
     * Group thumbnail views by size
     */
    public List<ThumbnailviewEntity> groupBySize(List<ThumbnailviewEntity> entities, int limit, boolean asc) {
        // Orders items largest first; buildEntities with asc true turns this into smallest first.
        this.sourceEntities = entities;
        List<ThumbnailList> list = toThumbnailLists(entities);
        Collections.sort(list, new Comparator() {
            public int compareBySize(ThumbnailList o1, ThumbnailList o2) {
                return o1.size > o2.size ? -1 : (o1.size < o2.size ? 1 : 0);
            }
            @Override
            public int compare(Object obj1, Object obj2) {
                return compareBySize((ThumbnailList)obj1, (ThumbnailList)obj2);
            }        
        });
        return buildEntities(list, asc);
    }
    
    /**
     * sort thumbnail views by descending order of count
     */
    public List<ThumbnailviewEntity> sortByCount(List<ThumbnailviewEntity> entities, boolean asc) {
        // Sorts the given list in place by item count, most first, and returns the same list.
        this.sourceEntities = entities;
        Collections.sort(entities, new Comparator() {
            public int compareByCount(ThumbnailviewEntity obj1, ThumbnailviewEntity obj2) {
                return obj1.getThumbnailList().size() > obj2
                    .getThumbnailList().size() ? -1
                    : (obj1
                    .getThumbnailList().size() < obj2
                    .getThumbnailList().size() ? 1 : 0);
            }
            @Override
            public int compare(Object obj1, Object obj2) {
                return compareByCount((ThumbnailviewEntity)obj1, (ThumbnailviewEntity)obj2);
            }        
        });
        return entities;
    }
    
}
