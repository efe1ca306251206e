/*
 * Each static call reads the current Logger under the class lock and forwards to it, doing nothing
 * when none is set; isLoggable then returns false.
 */
package com.zenrivio.logging;

/**
 * The class dispatch log messages to various targets.
 * <p>
 * By default nothing happens. Do not forget to call LogRouter.setLogger() to
 * {@link com.zenrivio.logging.FileLogger FileLogger} if you want to debug a
 * release package.
 */
public class LogRouter {
	/**
	 * The volatile field and the synchronized accessors let a setLogger call on one thread be seen
	 * by callers on other threads.
	 */
	private static volatile Logger logger = null;

	public static synchronized Logger getLogger() {
		return logger;
	}

	public static synchronized void setLogger(Logger instance) {
		logger = instance;
	}

	public static void verbose(String tag, String msg) {
		// Copying into a local means a concurrent setLogger(null) between the null check and the
		// call cannot cause a NullPointerException; every method repeats this pattern.
		Logger instance = getLogger();
		if (instance != null) {
			instance.verbose(tag, msg);
		}
	}

	public static void warnWithThrowable(String tag,
			String msg, Throwable tr) {
		Logger instance = getLogger();
		if (instance != null) {
			instance.warnWithThrowable(tag, msg, tr);
		}
	}

	public static boolean isLoggable(String tag, int level) {
		Logger instance = getLogger();
		return (instance != null && instance.isLoggable(tag, level));
	}

	public static void debug(String tag, String msg) {
		Logger instance = getLogger();
		if (instance != null) {
			instance.debug(tag, msg);
		}
	}

	public static void errorWithThrowable(String tag,
			String msg, Throwable tr) {
		Logger instance = getLogger();
		if (instance != null) {
			instance.errorWithThrowable(tag, msg, tr);
		}
	}

	public static void info(String tag, String msg) {
		Logger instance = getLogger();
		if (instance != null) {
			instance.info(tag, msg);
		}
	}

	public static void warn(String tag, String msg) {
		Logger instance = getLogger();
		if (instance != null) {
			instance.warn(tag, msg);
		}
	}
	
	public static void error(String tag, String msg) {
		Logger instance = getLogger();
		if (instance != null) {
			instance.error(tag, msg);
		}
	}
}
