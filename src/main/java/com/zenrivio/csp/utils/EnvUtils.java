package com.zenrivio.csp.utils;

import android.content.Context;

/**
 * Environment of the CSP client.
 */
public class EnvUtils {

	/**
	 * The app has one back end (NetworkUrlMgr) and EnvWriter writes no other, so this is always
	 * production.
	 */
	public static String getEnvironment(Context context) {
		return "production";
	}
}
