/*
 * Keeps process-wide lookup tables keyed by device id, for display name and source type, plus a
 * bitmap cache keyed by source name, and answers per-device questions from them. The setters
 * replace whole maps, so later lookups read whichever map was installed last. getSourceBitmap
 * chains two lookups, device id to name to bitmap, and getSourceIcon maps the name to a built-in
 * drawable. isFacebookDevice instead scans the linked devices reported by SyncStateManager.
 */
package com.zenrivio.xd1.ui.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.zenrivio.storage.LinkedDeviceInfo;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.xd1ui.ResourceIds;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SourceInfoUtils {

	/**
	 * Public static mutable state shared by every caller of this class; any code can also replace
	 * these maps through the setters below.
	 */
	public static HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
	public static HashMap<String, String> sourceNames = new HashMap<String, String>();
	public static HashMap<String, String> sourceTypes = new HashMap<String, String>();

	/**
	 * @param sourceNames the sourceNames to set
	 */
	public static void setSourceNames(HashMap<String, String> sourceNames) {
		SourceInfoUtils.sourceNames = sourceNames;
	}

	/**
	 * @param bitmapCache the bitmapCache to set
	 */
	public static void setBitmapCache(HashMap<String, Bitmap> bitmapCache) {
		SourceInfoUtils.bitmapCache = bitmapCache;
	}

	/**
	 * @param sourceTypes the sourceTypes to set
	 */
	public static void setSourceTypes(HashMap<String, String> sourceTypes) {
		SourceInfoUtils.sourceTypes = sourceTypes;
	}

	public static String getSourceType(String deviceId) {

		String srcType = sourceTypes.get(deviceId);

		return srcType;
	}

	public static String getSourceName(String deviceId) {

		String srcName = sourceNames.get(deviceId);

		return srcName;
	}

	/**
	 * Looks up the cached bitmap by source name, falling back to the lower-case name.
	 */
	public static Bitmap  getSourceBitmap (String deviceId) {
		// An unknown device id gives a null name, and HashMap.get(null) returns null, so the
		// method returns null. For a name "Dropbox" cached as "dropbox", the first lookup misses
		// and the lower-case retry hits.
		String name =  sourceNames.get(deviceId);
		Bitmap bitmap = bitmapCache.get(name);
		if (bitmap == null && name != null) {
			name = name.toLowerCase(Locale.US);
			bitmap = bitmapCache.get(name);
		}
		return bitmap;
	}


	public static Drawable getSourceIcon(Context context, String deviceId) {

		Drawable sourceIcon = null;
		Resources mResources = context.getResources();
		String src_name = sourceNames.get(deviceId);

		if (src_name != null) {
			// Names match case-insensitively; Desktop and Laptop share the Windows icon, and
			// unknown or missing names fall back to the phone icon.
			if (src_name.equalsIgnoreCase("Tablet")) {
				sourceIcon = mResources.getDrawable(ResourceIds.DrawableRes.source_tab_icon);
			} else if (src_name.equalsIgnoreCase("Mobile")) {
				sourceIcon = mResources.getDrawable(ResourceIds.DrawableRes.source_phone_icon);
			} else if (src_name.equalsIgnoreCase("DeskTop")) {
				sourceIcon = mResources.getDrawable(ResourceIds.DrawableRes.source_windows_icon);
			} else if (src_name.equalsIgnoreCase("LapTop")) {
				sourceIcon = mResources.getDrawable(ResourceIds.DrawableRes.source_windows_icon);
			} else if (src_name.equalsIgnoreCase("Facebook")) {
				sourceIcon = mResources.getDrawable(ResourceIds.DrawableRes.facebookicon);
			} else if (src_name.equalsIgnoreCase("GoogleDrive")) {
				sourceIcon = mResources.getDrawable(ResourceIds.DrawableRes.googledrive);
			} else if (src_name.equalsIgnoreCase("Dropbox")) {
				sourceIcon = mResources.getDrawable(ResourceIds.DrawableRes.dropboxicon);
			} else {
				sourceIcon = mResources.getDrawable(ResourceIds.DrawableRes.source_phone_icon);
			}
		} else {
			sourceIcon = mResources.getDrawable(ResourceIds.DrawableRes.source_phone_icon);
		}
		return sourceIcon;
	}

	/**
	 * isFacebookDevice.
	 * @param deviceId
	 * @param context
	 * @return boolean
	 */
	public static boolean isFacebookDevice (String deviceId, Context context) {
		boolean rv = false;
		List<LinkedDeviceInfo> list = SyncStateManager.getInstance(context).getLinkedDevices();
		if (list != null) {
			for (LinkedDeviceInfo info : list) {
				// deviceId is compared with the linked Facebook account's service user id,
				// case-sensitively, unlike the name matching in getSourceIcon.
				if (info != null && info.mDeviceType != null &&  info.mDeviceType.equals("Facebook")
					&& info.mServiceUserid != null && info.mServiceUserid.equals(deviceId)) {
						return true;
				}
			}
		}
		// Reached with false when the device list is null or no Facebook entry matches.
		return rv;
	}
}
