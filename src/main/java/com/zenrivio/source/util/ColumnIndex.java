/*
 * Holds one public int cursor column position per field; each defaults to 0 until the code reading
 * the cursor assigns it.
 */
package com.zenrivio.source.util;

/**
 * <p>
 * Holds cursor column indexes.
 * </p>
 * 
 */
public class ColumnIndex {
	// Column Indexes
	public int ID;
	public int REMOTE_ID;
	public int FILEID;
	public int FILENAME;
	public int PATH;
	public int MIMETYPE;
	public int LAST_MODIFIED_DATE;
	public int SIZE_IN_BYTES;
	public int EXT;
	public int THUMBNAIL_PATH;
	public int DOWNLOAD_PATH;
	public int SOURCE_ID;
	public int DIRTY;
	public int DELETED;
	public int DEVICE_ID;
}
