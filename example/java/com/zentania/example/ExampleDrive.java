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
        AndroidSystem.startHostApp(app);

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
        settle(app);
        windows(app, "notified");

        // 4. a tap on the bubble opens the sidebar, which launches the current mini-app
        tap(bubble(app));
        settle(app);
        say("sidebar open " + SdkProbe.sidebarOpen(ui));
        ActivityController<? extends Activity> notesActivity = startLaunched(app);
        windows(app, "panel");

        // 6. the sidebar's search and settings pages; a settings toggle is saved and sent
        View sidebar = window(app, "SidebarLayout");
        find(sidebar, v -> Long.valueOf(-1).equals(SdkProbe.itemId(v))).performClick();
        settle(app);
        say("search chosen: pages shown " + SdkProbe.shownPages(ui));
        windows(app, "search");
        tap(SdkProbe.menuButton(ui));
        settle(app);
        windows(app, "menu");
        SdkProbe.settingsButton(ui).performClick();
        settle(app);
        say("settings chosen: pages shown " + SdkProbe.shownPages(ui));
        windows(app, "settings");
        find(window(app, "SidebarLayout"), v -> v.getClass().getName().endsWith("SettingsView$ToggleSwitch")).performClick();
        settle(app);
        say("settings saved " + app.getSharedPreferences("sprf", 0).getAll() + ", sent to other host apps: " + sent(app, "com.zentania.sdk.trb4"));

        // 4. a mini-app chosen in the footer opens in the panel; back sends it to the background
        long newsId = main.newsId;
        find(window(app, "SidebarLayout"), v -> Long.valueOf(newsId).equals(SdkProbe.itemId(v))).performClick();
        settle(app);
        ActivityController<? extends Activity> newsActivity = startLaunched(app);
        windows(app, "news");
        newsActivity.get().onBackPressed();
        settle(app);
        say("after back: sidebar open " + SdkProbe.sidebarOpen(ui) + ", visible app " + zentania.getVisibleAppId()
                + ", bubble window touchable " + bubble(app).isClickable());

        // 8. filter lists: notes are black-listed in the browser
        AndroidSystem.foreground(app, "com.android.chrome", "com.google.android.apps.chrome.Main");
        settle(app);
        say("browser in front: sidebar lists " + SdkProbe.sidebarTitles(ui));
        AndroidSystem.foreground(app, app.getPackageName(), MainActivity.class.getName());
        settle(app);
        say("host app in front: sidebar lists " + SdkProbe.sidebarTitles(ui));

        // 7. commands from another host app, then a reboot
        app.sendBroadcast(command("com.zentania.sdk.trb3").putExtra("com.zentania.sdk.p30", main.newsId)
                .putExtra("com.zentania.sdk.p31", 1765000000000L));
        app.sendBroadcast(command("com.zentania.sdk.trb4").putExtra("com.zentania.sdk.p37", "sprf2")
                .putExtra("com.zentania.sdk.p38", false).putExtra("com.zentania.sdk.p39", 4).putExtra("com.zentania.sdk.p40", "sprf"));
        settle(app);
        say("after trb3 and trb4: uprf " + app.getSharedPreferences("uprf", 0).getAll() + ", sprf " + app.getSharedPreferences("sprf", 0).getAll());
        app.sendBroadcast(command("com.zentania.sdk.trb1").putExtra("com.zentania.sdk.p29", false));
        settle(app);
        say("after trb1 (p29=false): UI service enabled " + uiServiceEnabled(app) + ", windows " + windowNames(app));
        app.sendBroadcast(command("com.zentania.sdk.trb1").putExtra("com.zentania.sdk.p29", true));
        settle(app);
        say("after trb1 (p29=true): UI service enabled " + uiServiceEnabled(app) + ", rebind sent " + sentAction(app, "com.zentania.sdk.aab1"));

        AndroidSystem.startProcess(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(command("com.zentania.sdk.trb2"));
        settle(app);
        zentania = Zentania.getInstance(app);
        ui = (ZentaniaUIService) AndroidSystem.services.get(ZentaniaUIService.class.getName()).get();
        say("after reboot the store holds " + titles(zentania.getAllMiniApps()) + ", sidebar lists " + SdkProbe.sidebarTitles(ui));

        // 5. removing mini-apps
        ZentaniaMiniApp again = new com.zentania.sdk.ZentaniaPopOutMiniApp(app, NewsActivity.class);
        long againId = zentania.addMiniApp(again);
        settle(app);
        zentania.removeMiniApp(main.notesId);
        settle(app);
        say("notes removed: store " + titles(zentania.getAllMiniApps()) + ", sidebar " + SdkProbe.sidebarTitles(ui));
        zentania.removeAllMiniApps();
        settle(app);
        say("all removed (" + againId + " too): store " + titles(zentania.getAllMiniApps()) + ", windows left " + windowNames(app)
                + ", stopped services " + stopped(app));
    }

    public static List<String> windowNames(Application app) {
        List<String> out = new java.util.ArrayList<>();
        for (View v : windowViews(app)) out.add(v.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(v)));
        return out;
    }

    public static Intent command(String command) {
        return new Intent("com.zentania.sdk.ZENTANIA_ACTION").putExtra("com.zentania.sdk.p28", command)
                .putExtra("com.zentania.sdk.p4", "com.other.host");
    }

    public static boolean uiServiceEnabled(Application app) {
        return app.getPackageManager().getComponentEnabledSetting(new android.content.ComponentName(app, ZentaniaUIService.class))
                != android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    public static int sentAction(Application app, String action) {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) n++;
        return n;
    }

    public static List<String> titles(List<ZentaniaMiniApp> apps) {
        List<String> out = new java.util.ArrayList<>();
        for (ZentaniaMiniApp a : apps) out.add(a.getAppId() + ":" + a.getClass().getSimpleName());
        return out;
    }

    public static List<String> stopped(Application app) {
        List<String> out = new java.util.ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) out.add(i.getComponent().getShortClassName());
        for (String name : AndroidSystem.services.keySet()) {
            if (shadowOf(AndroidSystem.services.get(name).get()).isStoppedBySelf()) out.add(name + " (by itself)");
        }
        return out;
    }

    /** The ZENTANIA_ACTION broadcasts with the given command that the app has sent. */
    public static List<String> sent(Application app, String command) {
        List<String> out = new java.util.ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (command.equals(i.getStringExtra("com.zentania.sdk.p28"))) out.add(String.valueOf(i.getExtras()));
        }
        return out;
    }

    /** The system starts the activity that the agent launched last; returns its controller. */
    public static ActivityController<? extends Activity> startLaunched(Application app) throws Exception {
        Intent launched = shadowOf(app).getNextStartedActivity();
        say("agent launched " + launched.getComponent().getShortClassName() + " " + launched.getExtras());
        ActivityController<? extends Activity> controller = AndroidSystem.launch(launched);
        settle(app);
        say(controller.get().getClass().getSimpleName() + " " + SdkProbe.hosting(controller.get()) + ", visible app "
                + Zentania.getInstance(app).getVisibleAppId());
        return controller;
    }

    /**
     * Lets the main looper, the render thread and the system catch up. The sprites' tweens run on
     * wall-clock time, the looper on Robolectric's clock: both move on.
     */
    public static void settle(Application app) throws Exception {
        for (int i = 0; i < 6; i++) {
            AndroidSystem.settle(app);
            idle(Duration.ofMillis(300));
            Thread.sleep(150);
        }
        AndroidSystem.settle(app);
    }

    public static View window(Application app, String className) {
        for (View v : windowViews(app)) {
            if (v.getClass().getSimpleName().equals(className)) return v;
        }
        throw new IllegalStateException("no window " + className);
    }

    public static View find(View root, java.util.function.Predicate<View> test) {
        if (test.test(root)) return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void say(String line) {
        System.out.println("example: " + line);
    }

    public static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    public static List<View> windowViews(Application app) {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    public static View bubble(Application app) {
        for (View v : windowViews(app)) {
            if (v.getClass().getSimpleName().equals("BubbleView")) return v;
        }
        throw new IllegalStateException("no bubble window");
    }

    public static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** Prints each overlay window and writes it as a PNG under target/example. */
    public static void windows(Application app, String stage) throws Exception {
        OUT.mkdirs();
        int n = 0;
        for (View v : windowViews(app)) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
            String name = v.getClass().getSimpleName().isEmpty() ? "View" : v.getClass().getSimpleName();
            String line = stage + " window " + name + " type " + lp.type + " at " + lp.x + "," + lp.y + " size " + v.getWidth() + "x" + v.getHeight()
                    + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)");
            if (v.getWidth() > 1 && v.getHeight() > 1 && !(v.getContext() instanceof Activity)) {
                Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                SdkProbe.draw(v, new Canvas(bmp));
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
