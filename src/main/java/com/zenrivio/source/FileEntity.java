/*
 * Holds the metadata of one file or folder from a storage source and turns it into a gallery
 * thumbnail item. Identity rests on the source name plus the remote id, compared ignoring case,
 * together with the folder flag, and hashCode follows equals whenever both keys are set. Ordering
 * uses the file id instead. isEntityUpdated builds on equals to tell apart a different entity, an
 * unchanged one, and one whose name, MIME type, modified time or child count changed. Most fields
 * are package-private, so classes in this package can set them directly as well as through the
 * setters.
 */
package com.zenrivio.source;

import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.utils.MimeTypes;

public class FileEntity implements Comparable<FileEntity>
{
	/**
	 * Results of isEntityUpdated.
	 */
	public static final int NOT_SAME = -1;
	public static final int UPDATED = 1;
	public static final int SAME = 0;
	
	/**
	 * Starts at -1 until setId or setDbRowId assigns it; getId and getDbRowId both read this same
	 * field.
	 */
	long mId = -1;
	long mSourceId;
	/**
	 * Not copied by clone, so a clone keeps the target's own value.
	 */
	private boolean mIsThumbExists;
	String mPath; 
	String mName; 
	/**
	 * With mSourceName, the identity key used by equals and hashCode; equals returns false for any
	 * other object while either is null.
	 */
	String mRemoteId;
	long mSizeInBytes;
	String mThumbnailPath; 
	String mPermission; 
	String mLastModifiedTime;
	String mFullName;
	String mDownloadLink;
	String mCreatedTime;
	String mExt;
	/**
	 * Sole key for compareTo ordering.
	 */
	String mFileId;
	String mSizeReadable;
	long mLastAccessedTimeInMS; 
	FileEntity mParent;
	boolean mIsFolder;
	boolean mIsRootFolder;
	boolean mIsDeleted;
	int mChildCount;
	boolean mCanUpload;
	Object mCompleteContent;
	String mMimeType;
	/**
	 * The three sync markers are only stored and returned here and are not copied by clone.
	 */
	int mBasicInfoSynced;
	int mDelayedInfoSynced;
	int mExtendedInfoSynced;
	String mSourceName;	
	
	/**
	 * Prefix of the cache file name built in toGalleryItem.
	 */
	public String cloudDeviceID;
	
	public boolean CanUpload() {
		return mCanUpload;
	}


	/**
	 * Copies fields into fileClone, or into a new entity when it is null, and returns it.
	 * References are shared, so the copy points at the same mParent and mCompleteContent objects.
	 * mRemoteId, the sync markers, the deleted and thumbnail flags, and cloudDeviceID are left as
	 * the target had them.
	 */
	public FileEntity clone(FileEntity fileClone)
	{
		if(fileClone==null)
			fileClone=new FileEntity();
		
		fileClone.mCreatedTime=mCreatedTime;
		fileClone.mCanUpload=mCanUpload;
		fileClone.mChildCount=mChildCount;
		fileClone.mCompleteContent= mCompleteContent;
		fileClone.mDownloadLink= mDownloadLink;
		fileClone.mExt= mExt;
		fileClone.mFileId= mFileId;
		fileClone.mFullName= mFullName;
		fileClone.mId= mId;
		fileClone.mIsFolder= mIsFolder;
		fileClone.mIsRootFolder= mIsRootFolder;
		fileClone.mLastAccessedTimeInMS= mLastAccessedTimeInMS;
		fileClone.mLastModifiedTime= mLastModifiedTime;
		fileClone.mMimeType= mMimeType;
		fileClone.mName= mName;
		fileClone.mParent= mParent;
		fileClone.mPath= mPath;
		fileClone.mPermission= mPermission;
		fileClone.mSizeInBytes= mSizeInBytes;
		fileClone.mSizeReadable= mSizeReadable;
		fileClone.mSourceId= mSourceId;
		fileClone.mSourceName= mSourceName;
		fileClone.mThumbnailPath= mThumbnailPath;
		
		return fileClone;
	}
   
	@Override
	public int compareTo(FileEntity another)
	{
		// With a null mFileId this returns -1, or 0 when the other entity's file id is also null.
		int compare = -1; 
		if(mFileId != null)
		{
			if(another == null)
			{
				return 1; 
			}
			
			// A set id sorts after a null one; otherwise String order, which is case-sensitive and
			// character by character, so "a10" sorts before "a9".
			compare = another.mFileId == null ? 1 : mFileId.compareTo(another.mFileId);
		}
		else if(another != null && another.mFileId == null)
		{
			compare = 0;
		}
		return compare;
	}
	@Override
	public boolean equals(Object obj) 
	{
		boolean equalStatus = false;
		// The same instance is equal even when its keys are null.
		if(obj == this)
		{
			equalStatus = true;
		}
		else if(obj != null)
		{
			if(mSourceName == null || mRemoteId == null)
				return false;
			
			try
			{
			// A non-FileEntity argument throws ClassCastException here, which the catch turns into
			// false.
			FileEntity fileEntity = (FileEntity)obj;  
			if(mSourceName.equalsIgnoreCase(fileEntity.getSourceName()) && mRemoteId.equalsIgnoreCase(fileEntity.getRemoteId()))
			{
				// True only when both are folders or both are files.
				return (mIsFolder && fileEntity.mIsFolder) ||(!mIsFolder && !fileEntity.mIsFolder);
			}
			}
			catch (Exception e) 
			{
			}
		}
		return equalStatus;
	}
	
	public int getBasicInfoSynced() {
		return mBasicInfoSynced;
	}


	public int getChildCount() {
		return mChildCount;
	}


	public Object getCompleteContent() {
		return mCompleteContent;
	}


	public String getCreatedTime() {
		return mCreatedTime;
	}
	public long getDbRowId()
	{
		return mId; 
	}

	public int getDelayedInfoSynced() {
		return mDelayedInfoSynced;
	}


	public String getDownloadLink() {
		return mDownloadLink;
	}


	public String getExt() {
		return mExt;
	}

	
	public int getExtendedInfoSynced() {
		return mExtendedInfoSynced;
	}


	public String getFileId() {
		return mFileId;
	}


	public String getFullName() {
		return mFullName;
	}


	public long getId() {
		return mId;
	}



	public long getLastAccessedTimeInMS() {
		return mLastAccessedTimeInMS;
	}


	public String getLastModifiedTime() {
		return mLastModifiedTime;
	}
	public String getMimeType() {
		return mMimeType;
	}
	public String getName() {
		return mName;
	}
	public FileEntity getParent() {
		return mParent;
	}
	public String getPath()
	{
		return mPath;
	}
	
	public String getPermission() {
		return mPermission;
	}
	
	public String getRemoteId()
	{
		return mRemoteId;
	}

	@Override
	public int hashCode() 
	{
		// With a source name and a remote id, hashes those keys ignoring case and the folder flag,
		// matching equals().
		if(mSourceName!=null&&mRemoteId!=null)
		{
			return caseInsensitiveHash(mSourceName)*31+caseInsensitiveHash(mRemoteId)+(mIsFolder?1:0);
		}
		// Otherwise adds up three times each character of the name and the MIME type, so the order of
		// characters does not affect the hash. For example, name "ab", size 10, no children and no
		// MIME type give 17 + 291 + 294 + 10 = 612.
		int hash=17;
		if(mName!=null&&mName.trim().length()>0)
		{
			char[] nameSet=mName.toCharArray();
			for(char c : nameSet)
			{
				hash=hash+3*c;	
			}
		}
		// Adds the long size and keeps the low 32 bits of the sum.
		hash=(int) (hash+mSizeInBytes);
		hash=hash+mChildCount;
		
		if(mMimeType!=null&&mMimeType.trim().length()>0)
		{
			char[] mimeSet=mMimeType.toCharArray();
			for(char c : mimeSet)
			{
				hash=hash+3*c;	
			}
		}
		
		return hash;
	}

	/**
	 * Upper-casing then lower-casing each character mirrors the per-character test of
	 * equalsIgnoreCase, so keys equal ignoring case hash alike. For example, "Ab" and "aB" both
	 * give 31*97 + 98 = 3105.
	 */
	private static int caseInsensitiveHash(String value)
	{
		int hash=0;
		for(char c : value.toCharArray())
			hash=31*hash+Character.toLowerCase(Character.toUpperCase(c));
		return hash;
	}
	public long getSizeInBytes() {
		return mSizeInBytes;
	}
	public String getSizeReadable() {
		return mSizeReadable;
	}

	
	public long getSourceId() {
		return this.mSourceId;
	}


	public String getSourceName()
	{
		return mSourceName;
	}
	
	public String getThumbnailPath()
	{
		return mThumbnailPath;
	}

	public boolean isDeleted() {
		return mIsDeleted;
	}

	/*
	 * Compares the metadata of an equal entity: NOT_SAME if the entities differ,
	 * SAME if the metadata matches, UPDATED otherwise.
	 */
	public int isEntityUpdated(Object obj) {
		// Any result other than NOT_SAME implies obj is a FileEntity equal to this one.
		if (!equals(obj)) {
			return NOT_SAME;
		}
		// Cannot fail, since equals returned true.
		FileEntity fileEntity = (FileEntity) obj;
		// Goes on only when the full names are both null or both set, and the same holds for the
		// MIME types; any mismatch in nullness is UPDATED.
		if (!(mFullName == null && fileEntity.mFullName != null)
				&& !(mFullName != null && fileEntity.mFullName == null)
				&& !(mMimeType == null && fileEntity.mMimeType != null)
				&& !(mMimeType != null && fileEntity.mMimeType == null)) {

			// A null value here means both are null, which counts as matching; set values are
			// compared ignoring case.
			if ((mFullName == null || mFullName
					.equalsIgnoreCase(fileEntity.mFullName))
					&& (mMimeType == null || mMimeType
							.equalsIgnoreCase(fileEntity.mMimeType))) {
				// A null modified time on this entity always reports UPDATED, even when the other
				// is also null. For example, equal names and MIME types with times "t1" and "t1"
				// and child counts 3 and 4 give UPDATED; with child counts 3 and 3 they give SAME.
				if (mLastModifiedTime == null
						|| !mLastModifiedTime
								.equalsIgnoreCase(fileEntity.mLastModifiedTime))
					return UPDATED;
				else if (mChildCount != fileEntity.mChildCount)
					return UPDATED;
				else
					return SAME;
			}
			return UPDATED;
		}
		return UPDATED;
	}
	public boolean isIsFile() {
		return !mIsFolder;
	}


	public boolean isIsFolder() {
		return mIsFolder;
	}
	public boolean ismIsRootFolder() {
		return mIsRootFolder;
	}
	
	
	public boolean isThumbExists() {
		return mIsThumbExists;
	}

	public void setBasicInfoSynced(int mBasicInfoSynced) {
		this.mBasicInfoSynced = mBasicInfoSynced;
	}
	public void setCanUpload(boolean canUpload) {
		this.mCanUpload = canUpload;
	}
	public void setChildCount(int mChildCount) {
		this.mChildCount = mChildCount;
	}
	public void setCompleteContent(Object mCompleteContent) {
		this.mCompleteContent = mCompleteContent;
	}


	public void setCreatedTime(String createdTime) {
		this.mCreatedTime = createdTime;
	}
	public void setDbRowId(long id)
	{
		mId=id; 
	}
	
	public void setDelayedInfoSynced(int mDelayedInfoSynced) {
		this.mDelayedInfoSynced = mDelayedInfoSynced;
	}


	public void setDeleted(boolean isDeleted) {
		this.mIsDeleted = isDeleted;
	}


	public void setDownloadLink(String downloadLink) {
		this.mDownloadLink = downloadLink;
	}


	public void setExt(String mExt) {
		this.mExt = mExt;
	}


	public void setExtendedInfoSynced(int mExtendedInfoSynced) {
		this.mExtendedInfoSynced = mExtendedInfoSynced;
	}

	public void setFileId(String mFileId) {
		this.mFileId = mFileId;
	}

	public void setFullName(String mFullName) {
		this.mFullName = mFullName;
	}
	public void setId(long mId) {
		this.mId = mId;
	}


	public void setIsFolder(boolean isFolder) {
		this.mIsFolder = isFolder;
	}


	public void setIsRootFolder(boolean mIsRootFolder) {
		this.mIsRootFolder = mIsRootFolder;
	}
	public void setIsThumbExists(boolean mIsThumbExists) {
		this.mIsThumbExists = mIsThumbExists;
	}
	

	public void setLastAccessedTimeInMS(long lastAccessedTimeInMS) {
		this.mLastAccessedTimeInMS = lastAccessedTimeInMS;
	}
	public void setLastModifiedTime(String lastModifiedTime) {
		this.mLastModifiedTime = lastModifiedTime;
	}
	public void setMimeType(String mimeType) {
		this.mMimeType = mimeType;
	}
   
	public void setName(String name) {
		this.mName = name;
	}
	
	public void setParent(FileEntity parent) {
		this.mParent = parent;
	}
	
	public void setPath(String path)
	{
		mPath=path; 
	}
	
	public void setPermission(String permission) {
		this.mPermission = permission;
	}
	
	public void setRemoteId(String remoteId)
	{
		mRemoteId=remoteId; 
	}
	
	public void setSizeInBytes(long size) {
		this.mSizeInBytes = size;
	}
	
	public void setSizeReadable(String sizeReadable) {
		this.mSizeReadable = sizeReadable;
	}
	
	public void setSourceId(long sourceId) {
		this.mSourceId = sourceId;
	}

	
	public void setSourceName(String sourceName)
	{
		mSourceName=sourceName; 
	}

	
	public void setThumbnailPath(String thumbFilePath)
	{
		mThumbnailPath=thumbFilePath; 
	}
	

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		// Appends the fields in a fixed order; null fields print as "null".
		builder.append("ID=").append(mId)
		.append(",DATA=").append(mThumbnailPath)
		.append(",NAME=").append(mName)
		.append("remoteID="+mRemoteId)
		.append(",PATH=").append(mPath)
		.append(",DOWNLOAD:"+mDownloadLink)
		.append(",MOD TIME").append(mLastModifiedTime)
		.append(",FILEID=").append(mFileId) 
		.append(",SOURCEID=").append(mSourceId)
		.append("isFolder").append(mIsFolder)
		; 
		
		return builder.toString(); 
	}
	
	public ThumbnailList toGalleryItem() {
		ThumbnailList ThumbnailList = new ThumbnailList();
		ThumbnailList.fileName = mName;
		ThumbnailList.filePath = mPath;
		// String.valueOf turns a null file id into "null", which then also appears in
		// cacheFileName.
		ThumbnailList.tid = String.valueOf(mFileId);
		ThumbnailList.deviceid = cloudDeviceID;
		// For example, device "dev1" and file id "42" give "dev1_42".
		ThumbnailList.cacheFileName = cloudDeviceID + "_" + ThumbnailList.tid;
		ThumbnailList.mSourceId = mSourceId;
		ThumbnailList.mDownloadPath = mDownloadLink;
		ThumbnailList.size = mSizeInBytes;
		// Marks every converted item as coming from a cloud source.
		ThumbnailList.isCloudFile = 1;
		ThumbnailList.remoteId = mRemoteId;
		// The image check runs first, then the video check; anything else, including a null MIME
		// type that matches neither, becomes a document.
		if (MimeTypes.isImageMime(mMimeType))
			ThumbnailList.isPhoto = true;
		else if (MimeTypes.isVideoMime(mMimeType))
			ThumbnailList.isvideo = true;
		else
			ThumbnailList.isDoc = true;
		return ThumbnailList;
	}
}
