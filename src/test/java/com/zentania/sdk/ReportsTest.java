package com.zentania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import com.zentania.example.AndroidSystem;
import com.zentania.example.NotesActivity;
import com.zentania.stubs.FormPostServer;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Crash and exception reports, and analytics hits, posted to the stand-in servers (stubs/). */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private static final String CRASH_URL = "com.zentania.sdk.crashReportUrl";
    private static final String ANALYTICS_URL = "com.zentania.sdk.analyticsUrl";
    private final FormPostServer crashEndpoint;
    private final FormPostServer collector;
    private final String closedCrashUrl = System.getProperty(CRASH_URL);
    private final String closedAnalyticsUrl = System.getProperty(ANALYTICS_URL);
    private Application app;

    public ReportsTest() throws Exception {
        crashEndpoint = new FormPostServer("/api/errors");
        collector = new FormPostServer("/collect");
    }

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        System.setProperty(CRASH_URL, crashEndpoint.url());
        System.setProperty(ANALYTICS_URL, collector.url());
    }

    @After
    public void tearDown() {
        System.setProperty(CRASH_URL, closedCrashUrl);
        System.setProperty(ANALYTICS_URL, closedAnalyticsUrl);
        crashEndpoint.close();
        collector.close();
    }

    @Test
    public void uncaughtSdkExceptionIsPostedAndHandedToTheDefaultHandler() throws Exception {
        Zentania zentania = Zentania.getInstance(app);
        Thread worker = new Thread(() -> zentania.addMiniApp(null));
        worker.start();
        worker.join();

        Throwable crash = AndroidSystem.fatal.get(0);
        assertTrue(crash instanceof NullPointerException);
        JSONObject report = new JSONObject(received(crashEndpoint, "data", "java.lang.NullPointerException", 1).get(0).get("data")).getJSONObject("exception");
        assertEquals("java.lang.NullPointerException", report.getString("klass"));
        assertEquals("java.lang.NullPointerException: " + crash.getMessage(), report.getString("message"));
        Map<String, String> hit = received(collector, "exd", "NullPointerException: " + crash.getMessage(), 1).get(0);
        assertEquals("true", hit.get("exf"));
    }

    @Test
    public void caughtExceptionsAreSavedAndPostedAtTheNextStart() throws Exception {
        Zentania.getInstance(app);
        ErrorReporter.reportException(app, new IllegalStateException("reported"));
        ErrorReporter.queueException(app, new IllegalArgumentException("queued"));
        File reports = new File(app.getFilesDir(), "reports");
        assertEquals(2, files(reports, 2).length);
        assertTrue(received(crashEndpoint, "data", "reported", 0).isEmpty());

        Host.start();
        Zentania.getInstance(app);
        assertEquals(1, received(crashEndpoint, "data", "\"java.lang.IllegalStateException: reported\"", 1).size());
        assertEquals(1, received(crashEndpoint, "data", "\"java.lang.IllegalArgumentException: queued\"", 1).size());
        assertEquals(0, files(reports, 0).length);
    }

    @Test
    public void storedReportsPastThePassLimitAreKeptForTheNextStart() throws Exception {
        System.setProperty(CRASH_URL, closedCrashUrl);
        Zentania.getInstance(app);
        for (int i = 0; i < 6; i++) {
            ErrorReporter.queueException(app, new IllegalStateException("queued " + i));
        }
        File reports = new File(app.getFilesDir(), "reports");
        assertEquals(6, files(reports, 6).length);

        System.setProperty(CRASH_URL, crashEndpoint.url());
        Host.start();
        Zentania.getInstance(app);
        assertEquals(5, received(crashEndpoint, "data", "IllegalStateException: queued ", 5).size());
        assertEquals(1, files(reports, 1).length);
    }

    @Test
    public void eventsWaitForConnectivityThenGoInBatchesAndExceptionsGoAtOnce() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Zentania zentania = Zentania.getInstance(app);
        for (int i = 0; i < 11; i++) {
            zentania.addMiniApp(new ZentaniaNotificationMiniApp(app, NotesActivity.class));
        }
        Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        List<BroadcastReceiver> waiting = shadowOf(app).getReceiversForIntent(connectivity);
        assertFalse(waiting.isEmpty());

        shadowOf(cm).setActiveNetworkInfo(online);
        for (BroadcastReceiver receiver : waiting) receiver.onReceive(app, connectivity);
        // 11 "Add MiniApp" events and the first-run one, labelled with the mini-app type 2
        List<Map<String, String>> events = received(collector, "el", "2", 12);
        assertEquals(12, events.size());
        assertEquals("Developer", events.get(0).get("ec"));
        assertEquals("Add MiniApp", events.get(0).get("ea"));
        // ten go at once (5 s after they were queued); the next batch 2 s later
        long queued = Long.parseLong(events.get(9).get("qt"));
        assertTrue(queued >= 5000);
        assertTrue(Long.parseLong(events.get(10).get("qt")) - queued >= 1500);

        ErrorReporter.reportException(app, new IllegalStateException("at once"));
        Map<String, String> exception = received(collector, "exd", "IllegalStateException: at once", 1).get(0);
        assertEquals("false", exception.get("exf"));
        assertTrue(exception.get("qt"), Long.parseLong(exception.get("qt")) < 1000);
    }

    @Test
    public void crashHandlerReportsSdkThrowablesOnlyAndKeepsWhatItCannotPost() throws Exception {
        Zentania.getInstance(app);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        IllegalStateException hostCrash = new IllegalStateException("host");
        hostCrash.setStackTrace(new StackTraceElement[] {new StackTraceElement("com.zentania.example.MainActivity", "onCreate", "MainActivity.java", 1)});
        ZentaniaException misuse = new ZentaniaException("misuse");
        handler.uncaughtException(Thread.currentThread(), hostCrash);
        handler.uncaughtException(Thread.currentThread(), misuse);
        assertEquals(List.of(hostCrash, misuse), AndroidSystem.fatal);
        assertTrue(received(crashEndpoint, "data", "IllegalStateException: host", 0).isEmpty());
        assertTrue(received(crashEndpoint, "data", "misuse", 0).isEmpty());

        // with the host's meta-data flag a ZentaniaException is reported; a failed post keeps it
        Bundle metaData = new Bundle();
        metaData.putBoolean("com.zentania.sdk.reportZentaniaExceptions", true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        System.setProperty(CRASH_URL, closedCrashUrl);
        new CrashHandler(app, (thread, e) -> { }, true, null).uncaughtException(Thread.currentThread(), misuse);
        String[] kept = files(new File(app.getFilesDir(), "reports"), 1);
        assertEquals(1, kept.length);
        assertTrue(Utils.readFileAsString(app.getFilesDir() + "/reports/" + kept[0]).contains("ZentaniaException: misuse"));
    }

    /**
     * Waits up to 10 s until the stand-in has received count forms whose field contains the text
     * (forms that an earlier test's SDK objects post late are left out); returns them.
     */
    private static List<Map<String, String>> received(FormPostServer server, String field, String text, int count)
            throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            List<Map<String, String>> found = new ArrayList<>();
            for (Map<String, String> form : server.forms()) {
                if (form.containsKey(field) && form.get(field).contains(text)) found.add(form);
            }
            if (found.size() >= count || System.currentTimeMillis() > end) return found;
            Thread.sleep(100);
        }
    }

    /** Waits up to 5 s until the directory holds count files; returns their names. */
    private static String[] files(File dir, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while ((dir.list() == null || dir.list().length != count) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return dir.list();
    }
}
