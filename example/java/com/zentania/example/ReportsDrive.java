package com.zentania.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.zentania.sdk.Zentania;
import com.zentania.stubs.FormPostServer;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example host app's crash reports and analytics: two runs of the app against the stand-in
 * crash-report endpoint and analytics collector (stubs/), then what each stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsDrive {
    private static final String CRASH_URL = "com.zentania.sdk.crashReportUrl";
    private static final String ANALYTICS_URL = "com.zentania.sdk.analyticsUrl";

    @Test
    public void run() throws Exception {
        String crashUrl = System.getProperty(CRASH_URL);
        String analyticsUrl = System.getProperty(ANALYTICS_URL);
        try (FormPostServer crashEndpoint = new FormPostServer("/api/errors");
                FormPostServer collector = new FormPostServer("/collect")) {
            System.setProperty(CRASH_URL, crashEndpoint.url());
            System.setProperty(ANALYTICS_URL, collector.url());
            Application app = RuntimeEnvironment.getApplication();
            AndroidSystem.startHostApp(app);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("example: first run, mini-apps " + main.notesId + " and " + main.newsId + " added");

            // caught exceptions: the SDK reports them through its ErrorReporter (package-private)
            report(app, "reportException", new IllegalStateException("example caught exception"));
            report(app, "queueException", new IllegalArgumentException("example queued exception"));
            Thread.sleep(500);
            System.out.println("example: saved under files/reports: "
                    + Arrays.toString(new File(app.getFilesDir(), "reports").list()));

            // an uncaught exception in SDK code: the host hands addMiniApp a null on a worker thread
            // (in the top thread group, whose uncaught exceptions go to the default handler as on
            // Android; exec:java's own group would keep them)
            ThreadGroup top = Thread.currentThread().getThreadGroup();
            while (top.getParent() != null) top = top.getParent();
            Thread worker = new Thread(top, () -> Zentania.getInstance(app).addMiniApp(null), "worker");
            worker.start();
            worker.join();
            System.out.println("example: Android's default handler got " + AndroidSystem.fatal);

            // connectivity lost (no network, nothing reachable): the next SDK event waits; when
            // connectivity returns the system's broadcast sends it on
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo online = cm.getActiveNetworkInfo();
            shadowOf(cm).setActiveNetworkInfo(null);
            System.setProperty(ANALYTICS_URL, analyticsUrl);
            int before = collector.forms().size();
            Zentania.getInstance(main).removeMiniApp(main.newsId);
            Thread.sleep(6000);
            System.out.println("example: offline for 6 s, analytics hits that arrived meanwhile: "
                    + (collector.forms().size() - before));
            shadowOf(cm).setActiveNetworkInfo(online);
            System.setProperty(ANALYTICS_URL, collector.url());
            Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
            for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(connectivity)) {
                receiver.onReceive(app, connectivity);
            }
            collector.await(before + 1, 10000);

            // the next start of the app: the reports saved in the first run go out
            AndroidSystem.startHostApp(app);
            Robolectric.buildActivity(MainActivity.class).setup();
            crashEndpoint.await(3, 10000);
            collector.await(collector.forms().size() + 1, 10000);
            System.out.println("example: second run, files/reports now "
                    + Arrays.toString(new File(app.getFilesDir(), "reports").list()));

            for (Map<String, String> form : crashEndpoint.forms()) {
                JSONObject exception = new JSONObject(form.get("data")).getJSONObject("exception");
                System.out.println("example: crash-report endpoint received: " + exception.getString("message")
                        + " at " + exception.getString("where"));
            }
            for (Map<String, String> hit : collector.forms()) {
                String what = "event".equals(hit.get("t"))
                        ? hit.get("ec") + " / " + hit.get("ea") + (hit.containsKey("el") ? " / " + hit.get("el") : "")
                        : hit.get("exd") + " (fatal " + hit.get("exf") + ")";
                System.out.println("example: analytics collector received " + hit.get("t") + ": " + what
                        + ", queued " + hit.get("qt") + " ms");
            }
        } finally {
            System.setProperty(CRASH_URL, crashUrl);
            System.setProperty(ANALYTICS_URL, analyticsUrl);
        }
    }

    private static void report(Context context, String method, Exception e) throws Exception {
        Method report = Class.forName("com.zentania.sdk.ErrorReporter").getDeclaredMethod(method, Context.class, Exception.class);
        report.setAccessible(true);
        report.invoke(null, context, e);
    }
}
