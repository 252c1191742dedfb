/*
 * Installs as a thread's uncaught-exception handler that decides whether a throwable is reported,
 * records it through CrashReporter and AnalyticsTracker, and then passes it to the handler it
 * replaced. Two kinds of error, those DeviceInfo classes as window-type or EGL-surface errors, are
 * saved as non-crash reports and end the process with exit status 0. Every other reported
 * throwable runs the optional beforeCrash hook first and is saved as a crash.
 */
package com.zentania.sdk;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Handles uncaught exceptions thrown by the app.
 */
class CrashHandler implements Thread.UncaughtExceptionHandler {
	static final boolean DEBUG = false;
	private Thread.UncaughtExceptionHandler defaultHandler;
	private CrashReporter reporter;
	private AnalyticsTracker tracker;
	private Runnable beforeCrash;
	/**
	 * Read from DeviceInfo in the constructor; while false, throwables that DeviceInfo marks as
	 * Zentania exceptions are forwarded without being reported.
	 */
	private boolean reportZentaniaExceptions = false;
	/**
	 * When true, only throwables that DeviceInfo.isSdkException accepts are reported; all others
	 * go straight to the previous handler.
	 */
	private boolean reportOnly;

	public CrashHandler(Context context,
			Thread.UncaughtExceptionHandler defaultHandler, boolean reportOnly, Runnable beforeCrash) {
		this.defaultHandler = defaultHandler;
		this.reportOnly = reportOnly;
		this.reporter = CrashReporter.getInstance(context.getApplicationContext());
		this.tracker = AnalyticsTracker.getInstance(context.getApplicationContext());
		this.beforeCrash = beforeCrash;
		this.reportZentaniaExceptions = DeviceInfo.isExceptionReportingEnabled(context);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		// Either skip condition is enough: in reportOnly mode a non-SDK throwable, or a Zentania
		// exception while that reporting is switched off.
		if ((reportOnly && !DeviceInfo.isSdkException(throwable))
				|| (!reportZentaniaExceptions && DeviceInfo.isZentaniaException(throwable))) {
			logInfo("<392>");
		} else {
			if (DeviceInfo.isWindowTypeError(throwable)) {
				logInfo("<393>");
				saveCrash(throwable, false);
				// System.exit does not return, so for these two error kinds the previous handler
				// below is never called.
				System.exit(0);
			} else if (DeviceInfo.isEglSurfaceError(throwable)) {
				logInfo("<394>");
				saveCrash(throwable, false);
				System.exit(0);
			} else {
				// Handle crash
				try {
					if (beforeCrash != null) {
						beforeCrash.run();
					}
				} catch (Exception e) {
					logWarning("<395>" + DeviceInfo.getStackTrace(e));
					try {
						tracker.trackException(throwable, true);
					} catch (Exception ex2) {
						logError("<396>", ex2);
					}
				}
				saveCrash(throwable, true);
			}
		}
		// Reached on every path except the two that exit, so the previous handler still gets the
		// throwable.
		defaultHandler.uncaughtException(thread, throwable);
	}

	private void saveCrash(Throwable throwable, boolean crash) {
		StringWriter stackTrace = new StringWriter();
		throwable.printStackTrace(new PrintWriter(stackTrace));

		// Stays empty if building the JSON fails, and that empty report is still submitted.
		String report = "";
		try {
			report = reporter.buildReportJson(stackTrace.toString(), crash);
		} catch (Exception e) {
			logError("<397>", e);
		}

		reporter.submitReport(report, crash);

		try {
			tracker.trackException(throwable, true);
		} catch (Exception ex2) {
			logError("<396>", ex2);
		}

		// Short pause before the crash is handed on
		try {
			// Waits 2500 ms before returning; an interrupt only cuts the wait short.
			Thread.sleep(2500);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * The three log helpers share one tag and differ only in level.
	 */
	static void logInfo(String message) {
		ZentaniaHelper.logWithTag("<398>", message);
	}

	static void logWarning(String message) {
		ZentaniaHelper.logTagged("<398>", message);
	}

	static void logError(String message, Throwable throwable) {
		ZentaniaHelper.logErrorWithTrace("<398>", message, throwable);
	}
}
