package com.zenrivio.csp.common.logging;

import com.zenrivio.logging.LogRouter;

/**
 * Log of the CSP client code, passed on to LogRouter.
 */
public class Tracer {

	public static void e(String tag, String msg) {
		LogRouter.error(tag, msg);
	}

	public static void d(String tag, String msg) {
		LogRouter.debug(tag, msg);
	}

	public static void i(String tag, String msg) {
		LogRouter.info(tag, msg);
	}
}
