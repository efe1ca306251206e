package com.zenrivio.source.facebook;

import com.zenrivio.source.Policy;

/*
 * Policy for facebook
 */
public class FBPolicy extends Policy {
	// Default permission
    private final static String[] DEFAULT_PERMISSION = new String[] { "email",
    	"public_profile", "user_photos", "user_videos" };
    
	//heart beat time set to 6 hrs
    private static final long DEFAULT_HEART_BEAT = 6 * 60 * 60;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; unlike DEFAULT_HEART_BEAT this is already in
     * milliseconds.
     */
    private static final long FULL_SYNC_TIME_INTERVAL = 24 * 60 * 60 * 1000;
	private String[] mFbPermissions;
	
	// Constructor
	public FBPolicy() {
		super();
		
		mThumbnailFetch = THUMBNAIL_FETCH.FETCH_META_DATA_THEN_EXT;
		//Default permission to be set
		mFbPermissions = DEFAULT_PERMISSION;
		
		//setting the default sync interval
    	mSyncInterval = SYNC_INTERVAL.CUSTOM;
    	// Set this value to 6 hours
        mCustomIntervalTimeInMS = (DEFAULT_HEART_BEAT) * 1000;
	}
	
	// Constructor with user specified permission 
	public FBPolicy(String[] permission) {
		// Null or empty arrays fall back to the defaults. This constructor sets only permissions,
		// so sync interval and thumbnail fetch keep what super() set.
		if(permission != null && permission.length > 0) {
			mFbPermissions = permission;
		} else {
			mFbPermissions = DEFAULT_PERMISSION;
		}
	}
	/*
	 * Returns default policy for the application
	 */
	public static String[] getDefaultFbPolicy() {
		// Returns the shared array itself; changing its elements changes the defaults of every
		// policy that uses them.
		return FBPolicy.DEFAULT_PERMISSION;
	}
	
	/*
	 * Check if photos can be fetched
	 */
	public boolean canFetchPhotos() {
		boolean canFetchPhoto = false;
		if(isFbPermissionEmty() == false) {
			for(String permission : mFbPermissions) {
				// Either the user's or friends' photo permission enables photos; case is ignored.
				if(FBConstants.PERMISSION.FRIENDS_PHOTOS.equalsIgnoreCase(permission) || FBConstants.PERMISSION.USER_PHOTOS.equalsIgnoreCase(permission)) {
					canFetchPhoto = true;
					break;
				}
			}
		}
		return canFetchPhoto;
	}
	
	
	/*
	 * Check to see if tags will be fetched
	 */
	public boolean canFetchTagsAndComments() {
		boolean canFetchComments = false;
		if(isFbPermissionEmty() == false) {
			for(String permission : mFbPermissions) {
				// Only read_stream enables this, and it is not among the defaults, so a default
				// policy never fetches tags or comments.
				if(FBConstants.PERMISSION.READ_STREAM.equalsIgnoreCase(permission)) {
					canFetchComments = true;
					break;
				}
			}
		}
		return canFetchComments;
	}
	
	/*
	 * Check if videos are fetched
	 */
	public boolean canFetchVideos() {
		boolean canFetchVideo = false;
		if(isFbPermissionEmty() == false) {
			for(String permission : mFbPermissions) {
				if(FBConstants.PERMISSION.USER_VIDEOS.equalsIgnoreCase(permission)) {
					canFetchVideo = true;
					break;
				}
			}
		}
		return canFetchVideo;
	}
	
	public String[] getFbPermissions() {
		return mFbPermissions;
	}
	
	public long getFullSyncInterval() {
		return FULL_SYNC_TIME_INTERVAL;
	}
	/**
	 * True for null or zero-length permissions; every canFetch check then returns false.
	 */
	public boolean isFbPermissionEmty() {
		return (mFbPermissions == null || mFbPermissions.length == 0);
		
	}
}
