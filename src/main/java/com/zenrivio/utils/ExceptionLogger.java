package com.zenrivio.utils;

import com.zenrivio.logging.LogRouter;

/**
 * Utility methods to log exceptions that a developer would otherwise silently ignore.
 */
public class ExceptionLogger {

	/**
	 * Logs the exception's stack trace and, under a separate tag, its cause.
	 */
	public static void logException(String tag, Throwable ex) {
		// A null exception logs a single marker line under the tag and nothing under the Cause
		// tag.
		if(ex == null) {
			LogRouter.error(tag, "=====The exception is null=====");
			return;
		}
		
		StackTraceElement[] elements = ex.getStackTrace();

		// draw the exception head
		String strTrace = ex.toString() + "\n\n";

		// draw the exception stack
		strTrace += "---------Handled Exception Stack Trace ---------\n\n";
		for (int i = 0; i < elements.length; i++) {
			strTrace += "    " + elements[i].toString() + "\n";
		}
		strTrace += "-------------------------------\n\n";
		
		// write log
		LogRouter.error(tag, strTrace);

		// check the cause and draw the cause
		strTrace = "---------Handled Exception CAUSE ---------\n\n";
		// Only the direct cause is printed, and deeper causes in the chain are not walked. The
		// Cause entry is logged even when there is no cause, and then it holds only the
		// separators.
		Throwable cause = ex.getCause();
		
		if (cause != null) {
			strTrace += cause.toString() + "\n\n";
			elements = cause.getStackTrace();
			for (int i = 0; i < elements.length; i++) {
				strTrace += "    " + elements[i].toString() + "\n";
			}
		}
		strTrace += "-------------------------------\n\n";
		
		// write log
		LogRouter.error(tag + " Cause", strTrace);
	}
}
