package com.zentania.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the example host app under Robolectric (Android's stand-in here) and prints what the SDK
 * did. Each drive class does the system's part for one area of the SDK.
 */
public final class ExampleMain {
    public static void main(String[] args) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        // the outside servers' URLs point at this machine, as in the tests; ReportsDrive starts stand-ins there
        if (System.getProperty("com.zentania.sdk.analyticsUrl") == null) {
            System.setProperty("com.zentania.sdk.analyticsUrl", "http://127.0.0.1:9/collect");
        }
        if (System.getProperty("com.zentania.sdk.crashReportUrl") == null) {
            System.setProperty("com.zentania.sdk.crashReportUrl", "http://127.0.0.1:9/api/errors");
        }
        Result r = JUnitCore.runClasses(ExampleDrive.class, HostingDrive.class, AdsDrive.class, ReportsDrive.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.out.println("example finished: run=" + r.getRunCount() + " failures=" + r.getFailureCount());
        // Robolectric leaves a non-daemon main thread behind; exec:java would wait for it forever.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
