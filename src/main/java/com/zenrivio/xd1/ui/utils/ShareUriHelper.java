package com.zenrivio.xd1.ui.utils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * content:// URIs of local files for sharing: the MediaStore row whose path matches, or a new row
 * when the file exists but is not indexed yet, else null.
 */
public class ShareUriHelper {

	public static Uri getImageContentUri(Context context, String path) {
		return getContentUri(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path);
	}

	public static Uri getVideoContentUri(Context context, String path) {
		return getContentUri(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path);
	}

	public static Uri getDocumentContentUri(Context context, String path) {
		return getContentUri(context, MediaStore.Files.getContentUri("external"), path);
	}

	private static Uri getContentUri(Context context, Uri base, String path) {
		Cursor cursor = context.getContentResolver().query(base,
				new String[] { MediaStore.MediaColumns._ID },
				MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				return ContentUris.withAppendedId(base, cursor.getLong(0));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (path != null && new File(path).exists()) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			return context.getContentResolver().insert(base, values);
		}
		return null;
	}
}
