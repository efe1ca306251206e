/*
 * Represents one media or document file row, built from a database cursor or restored from a
 * Parcel, and used in sorted collections. Identity rests on cacheFileName, the device id and file
 * id joined by an underscore; equals and hashCode compare it, and sorting uses it to break ties.
 * Natural order puts the newest modified time first. The cursor constructor sets exactly one of
 * the video, photo and document flags from the MIME type and file name, or none when nothing
 * matches.
 */
package com.zenrivio.storage;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenrivio.utils.MimeTypes;

import java.io.Serializable;

/**
 * Thumbnail list 
 *
 */
public class ThumbnailList implements Parcelable, Serializable, Comparable {

	private static final long serialVersionUID = -7864442462778977877L;
	public boolean isSelected;

    public int dupCount;
    public int dupSrcCount;
    public long totalDupSize;
    public long mSourceId;
    public long size;
    public long _id;
    public boolean isDoc;
    public boolean isvideo;
    public boolean isPhoto;
    public String[] duplicateFiles;
    public String tid;
    public String deviceid;
    public String fileName;
    public String filePath;
    public String mime;
    public String remoteId;

    public String sourceName;

    public String mdt;
    public String cacheFileName;
    public String operation;
    public int isCloudFile;
    public String cloudToken; 
    public String mPath;
    public String mDownloadPath;
	   
    /**
     * Empty entry with every field at its default, for callers that fill the fields directly.
     */
    public ThumbnailList() {

    }

   
    /**
     * Builds an entry from the current row of the cursor
     * @param cursor cursor positioned on the row to read
     */
    public ThumbnailList(final Cursor cursor) {
    	
        // Columns read without a check must exist in the query, since getColumnIndex returns -1
        // for a missing column and that index goes straight to the cursor.
        mdt = cursor.getString(cursor
                .getColumnIndex("lastmodified"));
        _id = cursor.getLong(cursor
                .getColumnIndex("_id"));
        tid = cursor.getString(cursor
                .getColumnIndex("fileId"));
        fileName = cursor.getString(cursor
                .getColumnIndex("filename"));
        filePath = cursor.getString(cursor
                .getColumnIndex("path"));
        deviceid = cursor.getString(cursor
                .getColumnIndex("deviceId"));
        
        // These three columns are optional; when a column is absent, its field stays 0.
        if(cursor.getColumnIndex("duplicateCount") >= 0){
            dupCount = cursor.getInt(cursor
                    .getColumnIndex("duplicateCount"));
        }
        
        if(cursor.getColumnIndex("srcCount") >= 0){
            dupSrcCount = cursor.getInt(cursor
                    .getColumnIndex("srcCount"));
        }
        
        
        if (cursor.getColumnIndex("total_size") >= 0){
                totalDupSize = cursor.getLong(cursor
                        .getColumnIndex("total_size"));
        }
        
        size = cursor.getLong(cursor
                .getColumnIndex("sizeinbytes"));
        mime = cursor.getString(cursor
                .getColumnIndex("mimetype"));

        mSourceId = cursor.getLong(cursor.getColumnIndex("sourceId"));
        mPath = cursor.getString(cursor.getColumnIndex("_data"));
        mDownloadPath = cursor.getString(cursor.getColumnIndex("original_path"));
        isCloudFile = cursor.getInt(cursor.getColumnIndex("iscloudfile"));
        
        // Example: deviceId 5 and fileId 42 give 5_42; a null device id gives null_42.
        cacheFileName = deviceid + "_" + tid;

        remoteId = cursor.getString(cursor.getColumnIndex("remoteId"));

        // Video wins over image, and the document check runs only when neither matches, using the
        // path and name joined without a separator.
        if(MimeTypes.isVideoMime(mime)){
        	setVideo(true);
        }else if(MimeTypes.isImageMime(mime)){
        	setPhoto(true);
        }else if(MimeTypes.getDocumentTypeCode(filePath + fileName) > 0){
        	setDoc(true);
        }

        int idx =  cursor.getColumnIndex("duplicate_files");
        if(idx >= 0){
            // The comma separated list becomes an array; for example a,b gives two entries.
            duplicateFiles = cursor.getString(idx).split(",");
		}
    }

    
   
    /**
     * Sets the device id
     * @param deviceid device id
     */
    public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}

	/**
	 * Passing true clears the video and photo flags, so only the document type stays marked.
	 */
	public void setDoc(boolean isDoc) {
		this.isDoc = isDoc;
		isvideo = !isDoc;
		isPhoto = !isDoc;
	}

	public boolean isDoc() {
		return isDoc;
	}

	/**
	 * Follows the same exclusive rule as setDoc, with video as the flag that is kept.
	 */
	public void setVideo(boolean isvideo) {
		this.isvideo = isvideo;
		this.isDoc = !isvideo;
		this.isPhoto = !isvideo;
	}

	public boolean isVideo() {
		return isvideo;
	}

	public void setPhoto(boolean isPhoto) {
		this.isvideo = !isPhoto;
		this.isDoc = !isPhoto;
		this.isPhoto = isPhoto;
	}

	public boolean isPhoto() {
		return isPhoto;
	}
	
    /**
     * Orders entries by modified time, newest first; entries with the same
     * time that are not the same file are ordered by cache file name
     * @param another entry to compare with
     * @return result of collation
     */
    public int compareWith(ThumbnailList another) {
        final int GRATER = 1;
        final int SAME = 0;
        final int LESS = -1;
        int result = SAME;
        // Entries without a modified time sort ahead of timed ones: a null other or a null other
        // time returns 1, and a null own time returns -1.
        if (another != null && another.mdt != null) {
            if (mdt == null) {
                result = LESS;
            } else if (this.equals(another)) {
                result = SAME;
            } else {

                // Because the comparison is reversed, later times come first as long as the
                // strings sort the way the times do; for example, own 200 against other 100 gives
                // a negative result, so this entry comes first.
                result = another.mdt.compareTo(mdt); // descending order
                if (result == SAME) {
                	
                    // The same name, path and device id (device id compared case-insensitively)
                    // count as the same file, which stays at 0 even if the cache names differ.
                    boolean isSameFiles = (fileName != null && fileName
                            .equals(another.fileName)
                            && filePath != null
                            && filePath.equals(another.filePath) && deviceid != null && deviceid
                            .equalsIgnoreCase(another.deviceid));
                    // for same file dates ,, compare ids.
                    if (!isSameFiles) {
                        // Other files with equal times are ordered by cache file name, also
                        // descending, so distinct files never compare as 0, which sorted sets
                        // would treat as a duplicate.
                        result = another.cacheFileName.compareTo(cacheFileName);
                    }

                }
            }
        } else {
            result = GRATER;
        }
        return result;
    }

    /**
     * Compares by modified time
     * @param comparableObj other ThumbnailList
     * @return result of collation
     */
    @Override
    public int compareTo(final Object comparableObj) {
        // Throws ClassCastException for an object that is not a ThumbnailList.
        return compareWith((ThumbnailList) comparableObj);

    }

    public String getDeviceid() {
        return deviceid;
    }

    /** {@inheritDoc} */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(final Object other) {
        boolean result = false;
        if (this == other) {
            result = true;
        } else if (other != null && getClass() == other.getClass()) {
            ThumbnailList that = (ThumbnailList) other;
            // Only cacheFileName decides equality, matching hashCode, so two rows with the same
            // device and file id are equal whatever their other fields hold.
            result = (that.cacheFileName == null) ? cacheFileName == null
                    : that.cacheFileName.equals(cacheFileName);
        }
        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((cacheFileName == null) ? 0 : cacheFileName.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "deviceid=" + deviceid + " :filename=" + fileName + " "
                + cacheFileName + " : isVideo=" + isvideo + " :isImage="
                + isPhoto + " :isDoc=" + isDoc + " :operation=" + operation
                + " :dupCount=" + dupCount;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The field order here must match the Parcel constructor exactly; mime, isSelected,
        // duplicateFiles, sourceName, cloudToken, mPath and mDownloadPath are not written and come
        // back null or false.
        dest.writeString(tid);
        dest.writeString(deviceid);
        dest.writeString(fileName);
        dest.writeString(filePath);
        dest.writeString(remoteId);
        dest.writeLong(size);
        dest.writeString(mdt);
        dest.writeLong(_id);
        dest.writeString(cacheFileName);
        dest.writeString(operation);
        dest.writeInt(dupCount);
        dest.writeInt(dupSrcCount);
        dest.writeLong(mSourceId);
        // Booleans are written as 1 or 0 ints.
        dest.writeInt(isDoc ? 1 : 0);
        dest.writeInt(isvideo ? 1 : 0);
        dest.writeInt(isPhoto ? 1 : 0);
        dest.writeInt(isCloudFile);
        dest.writeLong(totalDupSize);
    }

    private ThumbnailList(final android.os.Parcel in) {
        this.tid = in.readString();
        this.deviceid = in.readString();
        this.fileName = in.readString();
        this.filePath = in.readString();
        this.remoteId = in.readString();
        this.size = in.readLong();
        this.mdt = in.readString();
        this._id = in.readLong();
        this.cacheFileName = in.readString();
        this.operation = in.readString();

        this.dupCount = in.readInt();
        this.dupSrcCount = in.readInt();
        this.mSourceId = in.readLong();

        // Flags are read back exactly as written, so the exclusive type rule is not applied again.
        this.isDoc = (in.readInt() == 1);
        this.isvideo = (in.readInt() == 1);
        this.isPhoto = (in.readInt() == 1);
        this.isCloudFile = in.readInt();
        this.totalDupSize = in.readLong();
        
    }

	/**
	 * Parcelable requires this so the platform can rebuild entries, and arrays of them, from a
	 * Parcel.
	 */
	public static final Creator<ThumbnailList> CREATOR = new Parcelable.Creator<ThumbnailList>() {
        public ThumbnailList createFromParcel(android.os.Parcel source) {
            return new ThumbnailList(source);
        }

        public ThumbnailList[] newArray(final int size) {
            return new ThumbnailList[size];
        }
    };

}
