package com.zenrivio.csp.common.logging;

import android.content.Context;

import com.zenrivio.logging.LogRouter;

/**
 * Error log of the CSP client's cloud channel, passed on to LogRouter.
 */
public class CloudLogger {

	private static CloudLogger instance;

	private CloudLogger() {
	}

	public static synchronized CloudLogger getInstance(Context context) {
		if (instance == null) {
			instance = new CloudLogger();
		}
		return instance;
	}

	public void e(String tag, String msg) {
		LogRouter.error(tag, msg);
	}
}
