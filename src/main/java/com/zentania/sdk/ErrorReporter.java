/*
 * Installs a crash handler as the default uncaught-exception handler and turns caught exceptions
 * into stored crash reports and analytics events, all through the CrashReporter singleton for the
 * given context. reportException saves its report asynchronously and queueException saves it
 * synchronously; storeValue attaches custom data to later reports.
 */
package com.zentania.sdk;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/*
 * Class to handle error reporting.
 */
class ErrorReporter {

    private static final boolean DEBUG = false;

    /**
     * Same as the three-argument form, with no onWillQuit callback.
     */
    static void install(Context context, boolean reportUncaught) { install(context, reportUncaught, null); }

    static void install(Context context, boolean reportUncaught, Runnable onWillQuit) {
        // Instantiate crash reporter.
        CrashReporter.getInstance(context);

        // Install exception handler.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Skipping an existing CrashHandler keeps repeated install calls from wrapping one
        // CrashHandler in another; any other prior handler is passed to the new one.
        if (!(handler instanceof CrashHandler)) {
            CrashHandler crashHandler = new CrashHandler(context,
                    handler,
                    reportUncaught,
                    onWillQuit);
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        }
    }

    static void storeValue(Context context, String key, String value) {
        // The value is shortened by DeviceInfo.truncate before it is stored.
        CrashReporter.getInstance(context).addCustomData(key,
                DeviceInfo.truncate(value));
    }

    static void reportException(Context context, Exception ex) {
        try {
            CrashReporter reporter = CrashReporter.getInstance(context);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);

            // Starting from an empty string means that if building the JSON fails, saveReportAsync
            // still runs, with an empty report.
            String data = "";
            logException(ex);
            try {
                data = reporter.buildReportJson(sw.toString(), false);
            } catch (Exception e2) {
                logError("<315>", e2);
            }

            reporter.saveReportAsync(data, false);

            // This separate catch logs analytics failures under their own message instead of
            // letting the outer catch discard them silently.
            try {
                AnalyticsTracker.getInstance(context).trackException(ex, false);
            } catch (Exception e) {
                logError("<314>", e);
            }

        } catch (Exception e) {
            // Failures while reporting are ignored.
        }
    }

    static void queueException(Context context, Exception ex) {
        try {
            CrashReporter reporter = CrashReporter.getInstance(context);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);

            String data = "";
            logException(ex);
            try {
                data = reporter.buildReportJson(sw.toString(), false);
            } catch (Exception e2) {
                logError("<315>", e2);
            }

            // Unlike reportException, this save runs on the calling thread, and a failing
            // analytics call below reaches the outer catch without being logged.
            reporter.saveReport(data, false);

            AnalyticsTracker.getInstance(context).trackException(ex, false);

        } catch (Exception e) {
            // Failures while reporting are ignored.
        }
    }

    /**
     * The logging helpers all use the same tag.
     */
    private static void logInfo(String message) {
        Utils.logMessage("<317>",
                message);
    }

    private static void logDebug(String message) {
        Utils.logEvent("<317>",
                message);
    }

    private static void logError(String message, Exception ex) {
        Utils.logExceptionWithTag("<317>",
                message,
                ex);
    }

    private static void logException(Exception ex) {
        Utils.logThrowable(ex);
    }
}
