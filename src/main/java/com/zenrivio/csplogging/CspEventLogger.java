/*
 * Wraps another Logger so that each call goes to the delegate at once and, for every level but
 * verbose, is also formatted and queued for reporting to the CSP client service. A background
 * thread started by the constructor takes queued events one at a time, turns each into a JSON
 * event document and sends it through reportEvent. The JSON template is built once and reused,
 * with only the timestamp and per-event fields overwritten. stop() sets a flag and interrupts the
 * thread so it can leave its blocking take.
 */
package com.zenrivio.csplogging;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenrivio.core.csp.CspManager;
import com.zenrivio.csp.sdk.ICSPClientService;
import com.zenrivio.logging.Logger;
import com.zenrivio.storage.SyncStateManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class CspEventLogger implements Logger {
	private Logger delegate = null;
	private ICSPClientService cspClientService = null;
	/**
	 * Unbounded, so callers on any thread add without waiting; only the logging thread removes
	 * events.
	 */
	private BlockingQueue<LogEvent> eventQueue = new LinkedBlockingQueue<LogEvent>();
	private Thread loggingThread = null;
	private boolean stopped = false;
	private SyncStateManager settings;
	/**
	 * These three are static, so every instance shares one template, built by the first
	 * buildEventJson call.
	 */
	private static JSONObject rootEvent;
	private static JSONObject eventHeader;
	private static JSONObject eventData;
	private Context context;
	/**
	 * Holds the JSON string most recently handed to reportEvent.
	 */
	private String lastEventJson;

	public CspEventLogger(Logger delegate, Context context) {
		this.delegate = delegate;
		this.settings = SyncStateManager.getInstance(context);
		this.cspClientService = CspManager.getInstance(context)
				.getClientService();
		System.out.println("cspClientService = " + cspClientService);
		this.context = context;

		// Background thread that drains the queue and reports each event to CSP
		loggingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("CSPEventLogger", "starting CSP logging thread");
				while (!stopped) {
					try {
						// Blocks until an event arrives; the interrupt from stop() ends the wait
						// with InterruptedException, after which the loop re-checks stopped.
						LogEvent event = eventQueue.take();
						// The tag fills both component and methodname, and severity is the fixed
						// "Debug" whatever level the event was logged at.
						lastEventJson = buildEventJson(event.tag, "Debug",
								event.tag, event.message);
						Log.i(event.tag, event.message);
						cspClientService.reportEvent(lastEventJson);
					} catch (InterruptedException e) {
						Log.e("CSPEventLogger", "Logging Thread Interrupted");
					} catch (Exception e) {
						// Any failure is logged; a missing CSP client service
						// is acquired again.
						Log.e("CSPEventLogger", "error while logging to csp "
								+ e);
						if (cspClientService == null)
							cspClientService = CspManager
									.getInstance(CspEventLogger.this.context)
									.getClientService();
					}
				}
				Log.i("CSPEventLogger", "CSP logging thread stops");
			}
		});
		loggingThread.start();
	}

	private String buildEventJson(String component, String severity,
			String methodname, String message) {
		try {
			// Owner name, profile id and device id are read from settings only on this first
			// build; later calls reuse them.
			if (rootEvent == null) {
				rootEvent = new JSONObject();
				eventHeader = new JSONObject();
				eventHeader.put("applicationid",
						"YOUR_APPLICATION_ID");
				eventHeader.put("emailid", settings.getOwnerName());
				eventHeader.put("eventtype", "exception");
				eventHeader.put("profileid", settings.getCachedProfileId());
				eventHeader.put("userid", settings.getCachedDeviceId());
				eventData = new JSONObject();
				eventData.put("applicationname", "Personal Content Manager");
				eventData.put("logtype", "Log");
				eventHeader.put("event_data", eventData);
				rootEvent.put("event", eventHeader);
			}
			// Seconds since the epoch: 1700000000123 ms becomes "1700000000".
			eventHeader.put("timestamp",
					String.valueOf(System.currentTimeMillis() / 1000));
			// put replaces the previous event's values, because the same objects are reused for
			// every event.
			eventData.put("component", component);
			eventData.put("methodname", methodname);
			eventData.put("severity", severity);
			eventData.put("message", message);

		} catch (JSONException e) {
			// On a JSON error the stack trace is printed and rootEvent is still serialized and
			// returned as it stands.
			e.printStackTrace();
		}
		return rootEvent.toString();
	}

	static class LogEvent {
		String message;
		String tag;

		LogEvent(String tag, String message) {
			this.message = message;
			this.tag = tag;
		}
	}

	/**
	 * Produces e.g. "Thread: 12\t hello", with the throwable's stack trace appended after a
	 * newline when one is given.
	 */
	private static String formatMessage(String msg, Throwable e) {
		final java.lang.StringBuilder msgBuilder = new java.lang.StringBuilder();
		msgBuilder.append("Thread: ").append(Thread.currentThread().getId()) //$NON-NLS-1$
				.append("\t ").append(msg); //$NON-NLS-1$
		if (e != null) {
			msgBuilder.append('\n').append(Log.getStackTraceString(e));
		}
		return msgBuilder.toString();
	}

	/**
	 * Runs on the caller's thread, so the thread id in the message is the caller's, not the
	 * logging thread's.
	 */
	private void enqueue(final int level, final String tag, String msg,
			Throwable e) {
		msg = formatMessage(msg, e);
		LogEvent event = new LogEvent(tag, msg);
		eventQueue.add(event);
	}

	public void stop() {
		stopped = true;
		loggingThread.interrupt();
	}

	/**
	 * Sets a one-shot wall-clock alarm delay ms from now; because request code 0 and
	 * FLAG_UPDATE_CURRENT give the same PendingIntent each time, a later call replaces an earlier
	 * pending alarm.
	 */
	public void scheduleAlarm(long delay) {
		Intent intent = new Intent("com.zenrivio.xd1.ALARM");
		intent.putExtra("type", 1);

		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis()
				+ delay, alarmIntent);
	}

	/**
	 * Verbose messages only reach the delegate and are never queued for CSP.
	 */
	@Override
	public void verbose(String tag, String message) {
		delegate.verbose(tag, message);
	}

	@Override
	public void warnWithThrowable(String tag, String message,
			Throwable throwable) {
		delegate.warnWithThrowable(tag, message, throwable);
		enqueue(android.util.Log.WARN, tag, message, throwable);
	}

	@Override
	public boolean isLoggable(String tag, int level) {
		return true;
	}

	/**
	 * Each logging method writes to the delegate first, then queues the event, so CSP reporting
	 * happens later on the background thread.
	 */
	@Override
	public void debug(String tag, String message) {
		delegate.debug(tag, message);
		enqueue(android.util.Log.DEBUG, tag, message, null);
	}

	@Override
	public void errorWithThrowable(String tag, String message,
			Throwable throwable) {
		delegate.errorWithThrowable(tag, message, throwable);
		enqueue(android.util.Log.ERROR, tag, message, throwable);
	}

	@Override
	public void info(String tag, String message) {
		delegate.info(tag, message);
		enqueue(android.util.Log.INFO, tag, message, null);
	}

	@Override
	public void warn(String tag, String message) {
		delegate.warn(tag, message);
		enqueue(android.util.Log.WARN, tag, message, null);
	}

	@Override
	public void error(String tag, String message) {
		delegate.error(tag, message);
		enqueue(android.util.Log.ERROR, tag, message, null);
	}

}
