package com.zenrivio.logging;

import android.text.format.DateFormat;

import com.zenrivio.utils.ExceptionLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes buffered text to a log file on a background thread.
 */
public class LogWriter extends Thread {
	private static final String TAG = LogWriter.class.getSimpleName();
	/**
	 * 5 KB is only the initial capacity, and the buffer grows as appends arrive.
	 */
	private final StringWriter buffer = new StringWriter(5 * 1024);
	private final String logDir;
	private final String logName;
	/**
	 * Guards buffer. append notifies waiters on it to wake the writer thread.
	 */
	public final Object lock = new Object();

	/**
	 * Initializes a new instance of the LogWriter class.
	 * 
	 * @param logDir
	 *            The parent directory of the file.
	 * @param logName
	 *            The name of the file.
	 */
	public LogWriter(String logDir, String logName) {
		super(TAG);
		this.logDir = logDir;
		this.logName = logName;
	}

	private PrintWriter openWriter() throws IOException {
		PrintWriter writer = null;

		File dir = new File(logDir);
		boolean ok = dir.exists() || dir.mkdir();
		if (ok && dir.canWrite()) {
			rotateLogFile();
			writer = new PrintWriter(new FileWriter(logDir + File.separator + logName + ".log", true));
		}

		return writer;
	}

	/**
	 * Past 1 MiB, the current log becomes logName1.log after older backups shift up, keeping at
	 * most logName1 to logName10.
	 */
	private void rotateLogFile() {
		File logFile = new File(logDir, logName + ".log");
		if (logFile.exists() && logFile.length() > 1024 * 1024) {
			shiftBackups();
			logFile.renameTo(new File(logDir, logName + "1.log"));
		}
	}

	/**
	 * The oldest backup is deleted first and renames go from highest to lowest, so no rename lands
	 * on an existing file.
	 */
	private void shiftBackups() {
		new File(logDir, logName + "10.log").delete();
		for (int i = 9; i >= 1; --i) {
			File oldFile = new File(logDir, logName + i + ".log");
			if (oldFile.exists()) {
				oldFile.renameTo(new File(logDir, logName + (i + 1) + ".log"));
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread#run()
	 */
	public void run() {
		CharSequence msg;
		PrintWriter writer;
		long lastWriteTime = 0;
		while (true) {
			synchronized (lock) {
				// The buffer length is checked again after waking, because wait can return on an
				// interrupt or spuriously with nothing queued.
				if (buffer.getBuffer().length() == 0) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						ExceptionLogger.logException(TAG, e);
					}
				}
				if (buffer.getBuffer().length() == 0) {
					continue;
				}
			}

			// Writes at most once per 5 s. For example, a write 2 s ago means sleeping 3000 ms. A
			// negative interval, from a clock moved back, sleeps the full 5000 ms.
			long interval = System.currentTimeMillis() - lastWriteTime;
			if (interval < 5000) {
				if (interval < 0)
					interval = 5000;
				else
					interval = 5000 - interval;

				try {
					sleep(interval);
				} catch (InterruptedException e) {
					ExceptionLogger.logException(TAG, e);
				}
			}

			writer = null;
			try {
				// The file is reopened, rotated if needed, and closed for every batch.
				writer = openWriter();
				if (writer != null) {
					// The buffer is taken and cleared under the lock, so appends made during the
					// file write go into the next batch.
					synchronized (lock) {
						msg = buffer.toString();
						buffer.getBuffer().setLength(0);
					}
					writer.write(msg.toString());
				}
			} catch (IOException e) {
				ExceptionLogger.logException(TAG, e);
			} finally {
				if (writer != null) {
					writer.flush();
					writer.close();
				}
				// Clear local buffer if log data is more than 10KB and could not be written.
				synchronized (lock) {
					if (writer == null && buffer.getBuffer().length() > (5 * 1024* 2)) {
						buffer.getBuffer().setLength(0);
					}
				}

				lastWriteTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Write the message to the file.
	 * 
	 * @param level
	 *            The message level.
	 * @param tag
	 *            Used to identify the source of a log message.
	 * @param msg
	 *            The message itself.
	 */
	public void append(String level, String tag, String msg) {
		synchronized (lock) {
			buffer.append(DateFormat.format("MM/dd/yyyy kk:mm:ss", System.currentTimeMillis()));
			buffer.append("\t");
			buffer.append(tag);
			buffer.append("\t");
			buffer.append(msg);
			buffer.append("\n");
			lock.notifyAll();
		}
	}
}
