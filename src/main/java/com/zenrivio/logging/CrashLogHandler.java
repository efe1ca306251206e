/*
 * Handles uncaught exceptions by logging the exception's stack trace and then its direct cause
 * through LogRouter. It then hands the crash on to whatever default handler existed when this one
 * was constructed.
 */
package com.zenrivio.logging;

/**
 * Log the details on uncaught exception.
 */
public class CrashLogHandler implements Thread.UncaughtExceptionHandler {

	private java.lang.Thread.UncaughtExceptionHandler previousHandler;

	/**
	 * The default constructor.
	 */
	public CrashLogHandler() {
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
		StackTraceElement[] stackTrace = paramThrowable.getStackTrace();

		String msgPayload = "";

		String report = paramThrowable.toString() + "\n\n";
		report += "--------- Stack Trace ---------\n\n";
		for (int i = 0; i < stackTrace.length; i++) {
			report += "    " + stackTrace[i].toString() + "\n";
		}
		report += "-------------------------------\n\n";

		msgPayload += report;

		// Does nothing when no logger was set on LogRouter.
		LogRouter.error("Exception", msgPayload);

		// Cause section, filled in if a cause is present
		String causeMsgPayload = "";
		// Only the direct cause is reported, not deeper links; with no cause this section holds
		// just the header and footer.
		String causeReport = "--------- CAUSE ---------\n\n";
		Throwable sourceThrowable = paramThrowable.getCause();
		if (sourceThrowable != null) {
			causeReport += sourceThrowable.toString() + "\n\n";
			StackTraceElement[] sourceStackTrace = sourceThrowable.getStackTrace();

			for (int i = 0; i < sourceStackTrace.length; i++) {
				causeReport += "    " + sourceStackTrace[i].toString() + "\n";
			}
		}
		causeReport += "-------------------------------\n\n";

		causeMsgPayload += causeReport;

		LogRouter.error("Exception Cause", causeMsgPayload);

		// Forwarding keeps the normal crash handling running after logging.
		previousHandler.uncaughtException(paramThread, paramThrowable);
	}
}
