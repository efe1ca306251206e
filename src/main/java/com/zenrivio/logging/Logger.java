package com.zenrivio.logging;

/**
 * Logging tool.
 */

public interface Logger {
	/**
	 * @param tag The tag.
	 * @param msg The msg.
	 */
	public void verbose(String tag, String msg);

	/**
	 * @param tag The tag.
	 * @param msg The msg.
	 * @param tr The Throwable.
	 */
	public void warnWithThrowable(String tag, String msg, Throwable tr);

	/**
	 * @param tag The tag.
	 * @param level The level.
	 * @return boolean
	 */
	public boolean isLoggable(String tag, int level);

	/**
	 * This function can be used for debug.
	 * @param tag The tag.
	 * @param msg The msg.
	 */
	public void debug(String tag, String msg);

	/**
	 * This function can be used for error.
	 * @param tag The tag.
	 * @param msg The msg.
	 * @param tr The Throwable.
	 */
	public void errorWithThrowable(String tag, String msg, Throwable tr);

	/**
	 * This function can be used for info.
	 * @param tag The tag.
	 * @param msg The msg.
	 */
	public void info(String tag, String msg);

	/**
	 * This function can be used for warning.
	 * @param tag The tag.
	 * @param msg The msg.
	 */
	public void warn(String tag, String msg);
	
	/**
	 * This function can be used for error.
	 * @param tag The tag.
	 * @param msg The msg.
	 */
	public void error(String tag, String msg);
}
