package com.zentania.sdk;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

class CrashReporter {

    private static final boolean DEBUG = false;

    static void init(Context context, boolean sendReports) {
        installCrashHandler(context, sendReports, null);
    }

    static void installCrashHandler(Context context, boolean sendReports, Runnable onException) {
        Thread.UncaughtExceptionHandler currentHandler;

        // Creates the logger before the handler is installed, so it exists when a crash arrives.
        CrashLogger.getInstance(context);

        currentHandler = Thread.getDefaultUncaughtExceptionHandler();

        // Stops repeated calls from wrapping a CrashHandler again; the previous default handler is
        // passed on to the new one.
        if (!(currentHandler instanceof CrashHandler)) {
            CrashHandler handler = new CrashHandler(context, currentHandler, sendReports, onException);
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    static void logEvent(Context context, String event, String msg) {
        CrashLogger logger = CrashLogger.getInstance(context);
        // Messages are truncated to at most 128 characters.
        logger.record(event, DeviceInfo.truncate(msg));
    }

    static void reportException(Context context, Exception e) {
        // Every failure is swallowed so reporting never throws to the caller. If formatting fails,
        // an empty report is still saved.
        try {
            CrashLogger logger = CrashLogger.getInstance(context);
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));

            String error = "";

            logException(e);

            try {
                error = logger.formatTrace(errors.toString(), false);
            } catch (Exception e1) {
                logError("<397>", e1);
            }

            logger.saveReport(error, false);

            try {
                CrashStore.getInstance(context).save(e, false);
            } catch (Exception e1) {
                logError("<396>", e1);
            }
        } catch (Exception othe) {

        }
    }

    static void reportNonFatal(Context context, Exception e) {
        try {
            CrashLogger logger = CrashLogger.getInstance(context);
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));

            String error = "";

            logException(e);

            try {
                error = logger.formatTrace(errors.toString(), false);
            } catch (Exception e1) {
                logError("<397>", e1);
            }

            // Unlike reportException, this saves a log rather than a report, and skips CrashStore
            // when context is null.
            logger.saveLog(error, false);

            if (context != null) {
                CrashStore.getInstance(context).save(e, false);
            }
        } catch (Exception othe) {

        }
    }

    private static void logDebug(String msg) {
        ZentaniaHelper.logWithTag("<399>", msg);
    }

    private static void logWarning(String msg) {
        ZentaniaHelper.logTagged("<399>", msg);
    }

    private static void logError(String msg, Exception e) {
        ZentaniaHelper.logErrorWithException("<399>", msg, e);
    }

    private static void logException(Exception e) {
        ZentaniaHelper.logException(e);
    }
}
