package com.zentania.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import com.zentania.sdk.SdkProbe;
import com.zentania.sdk.Zentania;
import com.zentania.sdk.ZentaniaMiniApp;
import com.zentania.sdk.ZentaniaUIService;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The example host app's start: its launcher activity, and the system's part around the SDK. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleDrive {
    private static final File OUT = new File(System.getProperty("example.out", "target/example"));

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidSystem.install(app);
        AndroidSystem.makeUiServiceBindable(app);

        // 1-2. the launcher starts the SDK and adds two mini-apps; the agent binds the UI service
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AndroidSystem.settle(app);
        Zentania zentania = Zentania.getInstance(app);
        ZentaniaUIService ui = (ZentaniaUIService) AndroidSystem.services.get(ZentaniaUIService.class.getName()).get();
        say("services running " + AndroidSystem.services.keySet());
        for (ZentaniaMiniApp stored : zentania.getAllMiniApps()) {
            say("store holds " + stored.getClass().getSimpleName() + " " + stored.getAppId() + " '" + stored.contentText + "'");
        }
        say("sidebar lists " + SdkProbe.sidebarTitles(ui));
        windows(app, "start");

        // 3. notifications reach the bubble
        ZentaniaMiniApp notes = zentania.getMiniApp(main.notesId);
        notes.contentText = "3 new notes";
        zentania.updateMiniAppAndNotify(main.notesId, notes);
        zentania.buildNotification(main.notesId).incrementBadge().setNotificationText("Shopping list updated").buildAndNotify();
        AndroidSystem.settle(app);
        say("badge of " + main.notesId + " = " + zentania.getMiniAppNotificationBadge(main.notesId)
                + ", bubble badge " + SdkProbe.bubbleBadge(ui) + ", balloon '" + SdkProbe.balloonText(ui) + "'");

        // 4. a tap on the bubble opens the sidebar, which launches the chosen mini-app
        tap(bubble(app));
        idle(Duration.ofSeconds(1));
        AndroidSystem.settle(app);
        Thread.sleep(300);
        idle(Duration.ofSeconds(1));
        say("sidebar open " + SdkProbe.sidebarOpen(ui));
        Intent launched = shadowOf(app).getNextStartedActivity();
        say("agent launched " + (launched == null ? null : launched.getComponent().getShortClassName() + " " + launched.getExtras()));
        windows(app, "sidebar");

        // the system starts the launched activity; it runs inside the sidebar's panel
        ActivityController<NotesActivity> notesController = Robolectric.buildActivity(NotesActivity.class, launched).setup();
        NotesActivity notesActivity = notesController.get();
        AndroidSystem.settle(app);
        say("NotesActivity started by Zentania " + notesActivity.isStartedByZentania() + " as mini-app " + notesActivity.getZentaniaAppId()
                + ", visible app " + zentania.getVisibleAppId());
        windows(app, "panel");
        // back sends it to the background and the sidebar closes
        notesActivity.onBackPressed();
        notesController.pause().stop(); // the system's part once the task moved to the back
        AndroidSystem.settle(app);
        idle(Duration.ofSeconds(1));
        Thread.sleep(300);
        AndroidSystem.settle(app);
        say("after back: sidebar open " + SdkProbe.sidebarOpen(ui) + ", activity finishing " + notesActivity.isFinishing()
                + ", visible app " + zentania.getVisibleAppId());
    }

    static void say(String line) {
        System.out.println("example: " + line);
    }

    static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    static List<View> windowViews(Application app) {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    static View bubble(Application app) {
        for (View v : windowViews(app)) {
            if (v.getClass().getSimpleName().equals("BubbleView")) return v;
        }
        throw new IllegalStateException("no bubble window");
    }

    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** Prints each overlay window and writes it as a PNG under target/example. */
    static void windows(Application app, String stage) throws Exception {
        OUT.mkdirs();
        int n = 0;
        for (View v : windowViews(app)) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
            String name = v.getClass().getSimpleName().isEmpty() ? "View" : v.getClass().getSimpleName();
            String line = stage + " window " + name + " type " + lp.type + " at " + lp.x + "," + lp.y + " size " + v.getWidth() + "x" + v.getHeight()
                    + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)");
            if (v.getWidth() > 1 && v.getHeight() > 1 && !(v.getContext() instanceof Activity)) {
                Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                v.draw(new Canvas(bmp));
                File f = new File(OUT, stage + "-" + (n++) + "-" + name + ".png");
                try (FileOutputStream out = new FileOutputStream(f)) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                line += " -> " + f;
            }
            say(line);
        }
    }
}
