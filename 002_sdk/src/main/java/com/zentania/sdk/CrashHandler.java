package com.zentania.sdk;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Reports qualifying uncaught exceptions and then always hands the throwable to the previous
 * handler.
 */
class CrashHandler implements Thread.UncaughtExceptionHandler
{
	private Thread.UncaughtExceptionHandler defaultHandler;
	private CrashReporter reporter;
	private AnalyticsTracker storage;

	private boolean enabled = false;
	private boolean restrictToZentania;
	private Runnable cleanupTask;

	static final boolean DEBUG = false;

	public CrashHandler(Context context, Thread.UncaughtExceptionHandler defaultHandler, boolean restrictToZentania, Runnable cleanupTask)
	{
		this.defaultHandler = defaultHandler;
		this.restrictToZentania = restrictToZentania;
		this.reporter = CrashReporter.getInstance(context.getApplicationContext());
		this.storage = AnalyticsTracker.getInstance(context.getApplicationContext());
		this.cleanupTask = cleanupTask;
		
		enabled = DeviceInfo.isReportAllEnabled(context);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable)
	{
		// With restrictToZentania false and report-all disabled, a throwable is handled exactly
		// when it is not excluded.
		boolean handled = (!restrictToZentania || DeviceInfo.isZentaniaThrowable(throwable)) && (enabled || !DeviceInfo.isExcludedThrowable(throwable));

		if (!handled)
		{
			logInfo("<312>");
		}
		else
		{
			// A cleanup failure tracks the throwable here, and it is tracked again below.
			try { if (cleanupTask != null) cleanupTask.run(); } catch (Exception ex)
			{
				logWarning("<313>" + Utils.describeThrowable(ex));
				try { storage.trackException(throwable, true); } catch (Exception ex2) { logError("<314>", ex2); }
			}

			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			throwable.printStackTrace(printWriter);

			// If building the JSON fails, an empty report is still submitted.
			String stacktrace = "";
			try {
				stacktrace = reporter.buildReportJson(stringWriter.toString(), true);
			} catch (Exception ex) { logError("<315>", ex); }

			reporter.submitReport(stacktrace, true);

			try {
				storage.trackException(throwable, true);
			} catch(Exception ex) { logError("<314>", ex); }

			// This waits 2500 ms before the default handler runs, and an interruption cuts the
			// wait short.
			try { Thread.sleep(2500); }
			catch (InterruptedException e) {}
		}

		// Called on every path, so defaultHandler must be non-null.
		defaultHandler.uncaughtException(thread, throwable);
	}

	static void logInfo(String message) {
		Utils.logMessage("<316>", message);
	}

	static void logWarning(String message) {
		Utils.logEvent("<316>", message);
	}

	static void logError(String message, Throwable exception) {
		Utils.logExceptionWithTag("<316>", message, exception);
	}
}
