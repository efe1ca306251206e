package com.zenrivio.logging;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * An implementation of the {@link com.zenrivio.logging.Logger Logger} that
 * forwards messages to the standard {@link android.util.Log} class. In
 * addition, log messages are persisted to a file on disk.
 * <p>
 * The log file is named PCM.log and is placed in the PCM-CM directory on the
 * external storage volume. Log files rotate every so often to prevent filling
 * the entire disk with log messages.
 */
public class FileLogger implements Logger {
	/**
	 * Only ever switched on: init ORs in the debug result, so it never returns to false.
	 */
	private static boolean enabled = false;

	/**
	 * Volatile so the double-checked lazy creation below publishes a fully started writer.
	 */
	private static volatile LogWriter logger = null;
	/**
	 * Indexed from Log.VERBOSE (2) through Log.ASSERT (7). For example, Log.WARN (5) gives index
	 * 3, which is "W". Out-of-range levels print as their number.
	 */
	private static final String[] LEVEL_NAMES = { "V", "D", "I", "W", "E", "A" };

	/**
	 * The default constructor.
	 * 
	 * @param context
	 *            The application context.
	 */
	public FileLogger(Context context) {
		init(context);
	}

	/**
	 * Root of external storage plus "/PCM-CM".
	 */
	public static String getLogDirectory() {
		StringBuilder builder = new StringBuilder();
		builder.append(Environment.getExternalStorageDirectory().getAbsolutePath());
		builder.append(File.separatorChar);
		builder.append("PCM-CM");
		
		return builder.toString();
	}

	private static String levelName(int level) {
		int index = level - Log.VERBOSE;
		return (index >= 0 && index < LEVEL_NAMES.length) ? LEVEL_NAMES[index] : String.valueOf(level);
	}

	private static String formatEntry(String msg, Throwable tr) {
		StringBuilder sb = new StringBuilder();
		sb.append("Thread: ");
		sb.append(Thread.currentThread().getId());
		sb.append("\t ");
		sb.append(msg);
		if (tr != null) {
			sb.append('\n');
			sb.append(Log.getStackTraceString(tr));
		}
				
		return sb.toString();
	}

	private static void log(int level, String tag, String msg, Throwable tr) {
		// ERROR and ASSERT always pass. Lower levels pass only when enabled, the same rule
		// isLoggable reports.
		if (enabled || Log.ERROR <= level) { // isLoggable filter
			String formatted = formatEntry(msg, tr);
			Log.println(level, tag, formatted);

			// The writer thread starts on the first message that passes the filter. It is a
			// daemon, so it does not keep the process alive.
			if (logger == null) {
				synchronized(FileLogger.class) {
					if (logger == null) {
						logger = new LogWriter(getLogDirectory(), "PCM");
						logger.setDaemon(true);
						logger.start();
					}
				}
			}
			logger.append(levelName(level), tag, formatted);
		}
	}

	/**
	 * Detect whether the application is running in debug mode.
	 * 
	 * @param context
	 *            The Android Context.
	 */
	public static void init(Context context) {
		enabled |= DebugDetector.isDebuggable(context,
				"debuglog_enabled", false);
		LogConfig.setEnabled(enabled);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param tag
	 *            tag
	 * @param msg
	 *            msg
	 */
	@Override
	public void verbose(String tag, String msg) {
		log(Log.VERBOSE, tag, msg, null);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param tag
	 *            tag
	 * @param msg
	 *            msg
	 * @param tr Throwable
	 */
	@Override
	public void warnWithThrowable(String tag, String msg, Throwable tr) {
		log(Log.WARN, tag, msg, tr);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @param tag
	 *            tag
	 * @param level
	 *            level
	 */
	@Override
	public boolean isLoggable(String tag, int level) {
		return (enabled || Log.ERROR <= level);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param tag
	 *            tag
	 * @param msg
	 *            msg
	 */
	@Override
	public void debug(String tag, String msg) {
		log(Log.DEBUG, tag, msg, null);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param tag
	 *            tag
	 * @param msg
	 *            msg
	 * @param tr Throwable
	 */
	@Override
	public void errorWithThrowable(String tag, String msg, Throwable tr) {
		log(Log.ERROR, tag, msg, tr);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param tag
	 *            tag
	 * @param msg
	 *            msg
	 */
	@Override
	public void info(String tag, String msg) {
		log(Log.INFO, tag, msg, null);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param tag
	 *            tag
	 * @param msg
	 *            msg
	 */
	@Override
	public void warn(String tag, String msg) {
		log(Log.WARN, tag, msg, null);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @param tag
	 *            tag
	 * @param msg
	 *            msg
	 */
	@Override
	public void error(String tag, String msg) {
		log(Log.ERROR, tag, msg, null);
	}
}
