/*
 * Holds the Dropbox source name, app credentials and the date patterns that DropBoxFileFetcher
 * uses to rewrite Dropbox timestamps.
 */
package com.zenrivio.source.dropbox;

public class DropBoxConstants {

	public interface CONFIG {
		 String SOURCE_NAME        = "Dropbox";

		public static final String DROPBOX_APP_KEY        = "YOUR_DROPBOX_APP_KEY";
		public static final String DROPBOX_APP_SECRET     = "YOUR_DROPBOX_APP_SECRET";

	}

	/**
	 * Parsed in the default locale, so day and month names must match that locale's spelling.
	 */
	public static final String DROPBOXFILE_DATE_FORMAT = "EEE, dd MMM yyyy kk:mm:ss ZZZZZ";
	public static final String DROPBOXFILE_REQUIRED_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

}
