package com.zenrivio.storage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * ThumbnailViewEntity List 
 *
 */
public class ThumbnailviewEntity implements Serializable, Comparable {

	private static final long serialVersionUID = -7017636248580155703L;

	public String date;

    public String filaname;
    public String filepath;
    /**
     * Both sets hash ThumbnailList by cacheFileName, so entries sharing a cacheFileName are kept
     * once.
     */
    public Set<ThumbnailList> thumbnailList = new HashSet<ThumbnailList>();
    private List<String> folderTagList;
    public Set<ThumbnailList> visibleList = new HashSet<ThumbnailList>();
    private boolean isTagEditMode = false;
    public Long startDate;
    private long totalSize;
    
    /**
     * compares by start date, latest first
     * @param file entity to compare with
     * @return result of collation
     */
    public int compareStartDate(ThumbnailviewEntity file){
    	// Arguments are reversed to put the latest first. A null startDate on either side throws
    	// NullPointerException.
    	return file.startDate.compareTo(this.startDate);
    }

    /**
     * get date
     * @return date
     */
    public String getDate() {
		return date;
	}
    
    /**
     * set total size
     * @param size total size
     */
    public void setTotalSize(long size){
    	this.totalSize = size;
    }

    /**
     * set date
     * @param date date
     */
    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Set list of tags
     * @param tagList tags
     */
    public void setFolderTagList(List<String> tagList) {
        this.folderTagList = tagList;
    }

    /**
     * Stores the caller's set itself, so later changes by the caller show here.
     */
    public void setVisibleList(Set<ThumbnailList> visibleList) {
        this.visibleList = visibleList;
    }

    public void setTagEditMode(boolean isTagEditMode) {
        this.isTagEditMode = isTagEditMode;
    }

    /**
     * get file name
     * @return file name
     */
    public String getFilaname() {
		return filaname;
	}

    /**
     * set file name
     * @param filaname file name
     */
	public void setFilaname(String filaname) {
		this.filaname = filaname;
	}

	/**
	 * set Thumbnail List 
	 * @param setmapobject thumbnails
	 */
    public void setThumbnailList(Set<ThumbnailList> setmapobject) {
        this.thumbnailList = setmapobject;
    }

    /**
    * get File path 
    * @return file path
    */
    public String getFilepath() {
        return filepath;
    }
    
    /**
    * set File path 
    * @param filepath file path
    */

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    /**
    * Compare by start date
    * @param comparableObj other ThumbnailviewEntity
    * @return result of collation
     */
    public int compareTo(Object comparableObj) {
        // Throws ClassCastException for arguments that are not ThumbnailviewEntity.
        return compareStartDate((ThumbnailviewEntity) comparableObj);
    }
    
    /**
    * get ThumbNail List
    * @return thumbnails
    */
    public Set<ThumbnailList> getThumbnailList() {
        return thumbnailList;
    }

    /**
     * Replaces the tag list with the comma separated tags
     * @param tags comma separated tags
     */
    public void setFolderTags(String tags) {
        // Reuses the current list, so a list handed to setFolderTagList is cleared and refilled in
        // place.
        if (folderTagList == null) {
            folderTagList = new ArrayList<String>();
        } else {
            folderTagList.clear();
        }

        // An empty string gives one empty tag, and trailing empty parts are dropped; for example,
        // "a,b," gives [a, b]. A null tags argument throws.
        String[] split = tags.split(",");
        for (String s : split) {
            folderTagList.add(s);
        }
    }

    public List<String> getFolderTagList() {
        return folderTagList;
    }

    /**
     * Entities are equal when their dates match, and two null dates count as equal; this matches
     * hashCode. The instanceof check lets subclasses compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        boolean status = true;
        if (this == obj) {
            status = true;
        } else if (obj == null) {
            status = false;
        } else if (!(obj instanceof ThumbnailviewEntity)) {
            status = false;
        } else {
            ThumbnailviewEntity other = (ThumbnailviewEntity) obj;
            if (date == null) {
                if (other.date != null)
                    status = false;
            } else
                status = date.equals(other.date);
        }
        return status;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((date == null) ? 0 : date.hashCode());
        return result;
    }
	
	/**
    * get Total Size
    * @return total size
    */
	public long getTotalSize() {
		return totalSize;
	}

}
