/*
 * Facebook string constants: permission names, MIME type prefixes, a timestamp pattern, a batch
 * size, error code strings and app configuration. Every value is a String, so callers must compare
 * with equals rather than ==.
 */
package com.zenrivio.source.facebook;

/**
 * 
 * FB specific constants
 * 
 */
public class FBConstants {
	
	
	/**
	 * FBPolicy matches these names with equalsIgnoreCase, so "USER_PHOTOS" and "user_photos" both
	 * grant photo fetching.
	 */
	public interface PERMISSION{
		public static final String READ_STREAM = "read_stream";
		public static final String EMAIL = "email";
		public static final String USER_ABOUT_ME = "user_about_me";
		public static final String USER_PHOTOS = "user_photos";
		public static final String USER_VIDEOS = "user_videos";
		public static final String FRIENDS_PHOTOS = "friends_photos";
		public static final String PUBLIC_PROFILE = "public_profile";
		
	}
	
    // facebook MIME
    public static final String MIME_IMAGE = "image/";
    /**
     * These are prefixes, so a full type such as "video/mp4" starts with MIME_VIDEO.
     */
    public static final String MIME_VIDEO = "video/";
    public static final String MIME_AUDIO = "audio/";
    /**
     * SimpleDateFormat pattern: 'T' is a literal, and Z parses numeric zone offsets such as +0000.
     */
    public static final String FACEBOOK_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    public static final String LIMIT_BATCH_FILE_FETCH_SIZE = "100";
    
 // FAcebook specific constant values
    public static final String ACCESSTOKEN_EXPIRE = "467";
    public static final String PASSWORD_CHANGED = "460";
    public static final String APP_NOT_INSTALLED = "458";
    public static final String PASSWORD_EXPIRED = "463";
    
    /**
     * FBPersistentDataStorage.fillSourceToken copies APP_ID and APP_SECREAT into every token it
     * loads.
     */
    public interface CONFIG{
    	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
		public static final String APP_SECREAT = "";
		public static final String SOURCE_NAME = "Facebook";
    }
}
