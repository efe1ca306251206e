package com.zenrivio.csp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences of the CSP client: the SDK version whose database is in place.
 */
public class SharedPrefUtils {

	private static final String PREFS = "csp_prefs";
	private static final String KEY_SDK_VERSION = "sdk_version";

	/**
	 * True when the version recorded by setSDKVersion differs from this SDK's, or none is recorded.
	 */
	public static boolean isNewVersion(Context context) {
		return getPrefs(context).getInt(KEY_SDK_VERSION, -1) != CoreUtils.getVersionCode(context);
	}

	public static void setSDKVersion(Context context, int version) {
		getPrefs(context).edit().putInt(KEY_SDK_VERSION, version).commit();
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
