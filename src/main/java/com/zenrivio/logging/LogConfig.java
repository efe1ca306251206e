/*
 * Holds a static logging-enabled flag that FileLogger.init sets from the debuggable check.
 */
package com.zenrivio.logging;

public class LogConfig {
	@SuppressWarnings("unused")
	private static final String TAG = LogConfig.class.getSimpleName();
	private static boolean enabled = false;

	public static void setEnabled(boolean enabledFlag) {
		enabled = enabledFlag;
	}

}
