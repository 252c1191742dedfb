package com.zentania.sdk;

import static com.zentania.example.ExampleDrive.bubble;
import static com.zentania.example.ExampleDrive.command;
import static com.zentania.example.ExampleDrive.find;
import static com.zentania.example.ExampleDrive.sent;
import static com.zentania.example.ExampleDrive.settle;
import static com.zentania.example.ExampleDrive.startLaunched;
import static com.zentania.example.ExampleDrive.stopped;
import static com.zentania.example.ExampleDrive.tap;
import static com.zentania.example.ExampleDrive.uiServiceEnabled;
import static com.zentania.example.ExampleDrive.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import com.zentania.example.AndroidSystem;
import com.zentania.example.MainActivity;
import com.zentania.example.NewsActivity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJsResult;

/** The UI service as the example host app joins it (GUIDE jobs 1-7). */
@RunWith(RobolectricTestRunner.class)
public class UiServiceTest {
    private Application app;
    private MainActivity main;
    private Zentania zentania;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(app);
        zentania = Zentania.getInstance(app);
    }

    private ZentaniaUIService ui() {
        return (ZentaniaUIService) AndroidSystem.services.get(ZentaniaUIService.class.getName()).get();
    }

    private boolean listed(long id) {
        for (String title : SdkProbe.sidebarTitles(ui())) {
            if (title.startsWith(id + ":")) return true;
        }
        return false;
    }

    @Test
    public void startBindsTheUiServiceWhichShowsBothMiniAppsBesideTheBubble() {
        assertTrue(bubble(app).isClickable());
        assertEquals(2, zentania.getAllMiniApps().size());
        assertTrue(listed(main.notesId) && listed(main.newsId));
        assertEquals(7546613, shadowOf(ui()).getLastForegroundNotificationId());
    }

    @Test
    public void miniAppsAddedInTheSameMillisecondAreBothListed() throws Exception {
        AndroidSystem.startProcess(app);
        MiniAppStore store = new MiniAppStore(app);
        for (MenuItem item : store.getAllMiniApps()) {
            item.endDate = new Date(1000);
            store.saveMiniApp(item);
        }
        Zentania.getInstance(app);
        settle(app);
        assertTrue(listed(main.notesId) && listed(main.newsId));
    }

    @Test
    public void notificationSetsTheBadgeAndTheBalloonText() throws Exception {
        zentania.buildNotification(main.notesId).incrementBadge().setNotificationText("Shopping list updated").buildAndNotify();
        settle(app);
        assertEquals(1, zentania.getMiniAppNotificationBadge(main.notesId));
        assertEquals("1 shown", SdkProbe.bubbleBadge(ui()));
        assertEquals("Shopping list updated", SdkProbe.balloonText(ui()));
    }

    @Test
    public void chosenMiniAppRunsInThePanelAndBackClosesTheSidebar() throws Exception {
        tap(bubble(app));
        settle(app);
        assertTrue(SdkProbe.sidebarOpen(ui()));
        startLaunched(app);
        long first = zentania.getVisibleAppId();
        long other = first == main.newsId ? main.notesId : main.newsId;
        find(window(app, "SidebarLayout"), v -> Long.valueOf(other).equals(SdkProbe.itemId(v))).performClick();
        settle(app);
        ActivityController<? extends Activity> news = startLaunched(app);
        assertEquals(other == main.newsId, news.get() instanceof NewsActivity);
        assertEquals("started by Zentania true as mini-app " + other, SdkProbe.hosting(news.get()));
        assertEquals(other, zentania.getVisibleAppId());

        news.get().onBackPressed();
        settle(app);
        assertFalse(SdkProbe.sidebarOpen(ui()));
        assertEquals(0, zentania.getVisibleAppId());
    }

    @Test
    public void removedMiniAppsLeaveStoreAndSidebarAndTheServicesStop() throws Exception {
        zentania.removeMiniApp(main.notesId);
        settle(app);
        assertEquals(1, new MiniAppStore(app).getAllMiniApps().size());
        assertFalse(listed(main.notesId));

        zentania.removeAllMiniApps();
        settle(app);
        assertTrue(zentania.getAllMiniApps().isEmpty());
        assertTrue(stopped(app).contains(ZentaniaUIService.class.getName() + " (by itself)"));
    }

    @Test
    public void searchAndSettingsPagesOpenAndASettingIsSavedAndSent() throws Exception {
        tap(bubble(app));
        settle(app);
        find(window(app, "SidebarLayout"), v -> Long.valueOf(-1).equals(SdkProbe.itemId(v))).performClick();
        settle(app);
        assertEquals(List.of("SearchView"), SdkProbe.shownPages(ui()));

        tap(SdkProbe.menuButton(ui()));
        settle(app);
        SdkProbe.settingsButton(ui()).performClick();
        settle(app);
        assertEquals(List.of("SettingsView"), SdkProbe.shownPages(ui()));
        find(window(app, "SidebarLayout"), v -> v instanceof SettingsView.ToggleSwitch).performClick();
        settle(app);
        assertEquals(true, app.getSharedPreferences("sprf", 0).getBoolean("sprf1", false));
        assertTrue(sent(app, "com.zentania.sdk.trb4").toString().contains("com.zentania.sdk.p37=sprf1"));
    }

    @Test
    public void receiverRestoresPersistentMiniAppsAtBootAndRunsCommands() throws Exception {
        app.sendBroadcast(command("com.zentania.sdk.trb3").putExtra("com.zentania.sdk.p30", main.newsId));
        app.sendBroadcast(command("com.zentania.sdk.trb4").putExtra("com.zentania.sdk.p37", "sprf2")
                .putExtra("com.zentania.sdk.p38", false).putExtra("com.zentania.sdk.p39", 4).putExtra("com.zentania.sdk.p40", "sprf"));
        app.sendBroadcast(command("com.zentania.sdk.trb1").putExtra("com.zentania.sdk.p29", false));
        settle(app);
        assertEquals(main.newsId, app.getSharedPreferences("uprf", 0).getLong("uiprf1", 0));
        assertFalse(app.getSharedPreferences("sprf", 0).getBoolean("sprf2", true));
        assertFalse(uiServiceEnabled(app));
        app.sendBroadcast(command("com.zentania.sdk.trb1").putExtra("com.zentania.sdk.p29", true));
        settle(app);
        assertTrue(uiServiceEnabled(app));

        AndroidSystem.startProcess(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle(app);
        List<ZentaniaMiniApp> left = Zentania.getInstance(app).getAllMiniApps();
        assertEquals(1, left.size());
        assertEquals(main.notesId, left.get(0).getAppId());
        assertTrue(listed(main.notesId) && !listed(main.newsId));
    }

    @Test
    public void blackListedMiniAppHidesWhileTheListedAppIsInFront() throws Exception {
        AndroidSystem.foreground(app, "com.android.chrome", "com.google.android.apps.chrome.Main");
        settle(app);
        assertFalse(listed(main.notesId));
        assertTrue(listed(main.newsId));
        AndroidSystem.foreground(app, app.getPackageName(), MainActivity.class.getName());
        settle(app);
        assertTrue(listed(main.notesId));
    }

    @Test
    public void aMiniAppHiddenInTheBrowserLeavesTheChosenOneCurrent() throws Exception {
        zentania.addMiniApp(new ZentaniaPopOutMiniApp(app, Bases.Plain.class));
        tap(bubble(app));
        settle(app);
        find(window(app, "SidebarLayout"), v -> Long.valueOf(main.newsId).equals(SdkProbe.itemId(v))).performClick();
        settle(app);
        assertEquals(main.newsId, app.getSharedPreferences("uprf", 0).getLong("uiprf1", 0));

        AndroidSystem.foreground(app, "com.android.chrome", "com.google.android.apps.chrome.Main");
        settle(app);
        assertFalse(listed(main.notesId));
        assertEquals(main.newsId, app.getSharedPreferences("uprf", 0).getLong("uiprf1", 0));
    }

    @Test
    public void filteredMiniAppsAreDecidedWhileNoTopActivityIsKnown() throws Exception {
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of());
        shadowOf(app).grantPermissions("com.android.browser.permission.READ_HISTORY_BOOKMARKS");
        ZentaniaMiniApp byUrl = new ZentaniaPopOutMiniApp(app, Bases.Plain.class);
        byUrl.filterList = new UrlBlackList();
        byUrl.filterList.addFilter("*.example.com/*");
        long id = zentania.addMiniApp(byUrl);
        settle(app);
        assertTrue(listed(id));

        app.getContentResolver().notifyChange(SdkConstants.CHROME_BOOKMARKS_URI, null);
        settle(app);
        assertTrue(listed(id));
    }

    @Test
    public void screenOffPausesTheForegroundChecksUntilTheScreenIsOn() throws Exception {
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle(app);
        AndroidSystem.foreground(app, "com.android.chrome", "com.google.android.apps.chrome.Main");
        settle(app);
        assertTrue(listed(main.notesId));

        shadowOf(power).setIsInteractive(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        settle(app);
        assertFalse(listed(main.notesId));
    }

    private View searchPage() throws Exception {
        tap(bubble(app));
        settle(app);
        find(window(app, "SidebarLayout"), v -> Long.valueOf(-1).equals(SdkProbe.itemId(v))).performClick();
        settle(app);
        return window(app, "SidebarLayout");
    }

    @Test
    public void searchFieldIsATextField() throws Exception {
        EditText field = (EditText) find(searchPage(), v -> v instanceof EditText);
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType() & InputType.TYPE_MASK_CLASS);
    }

    @Test
    public void searchLinkWithoutEspvLoadsOnlyTheRewrittenAddress() throws Exception {
        WebView web = (WebView) find(searchPage(), v -> v instanceof WebView);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.google.com/search?q=notes"));
        assertEquals("https://www.google.com/search?q=notes&espv=1", shadowOf(web).getLastLoadedUrl());
        assertEquals(0, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void pageDialogsAreAnsweredSoTheScriptGoesOn() throws Exception {
        WebView web = (WebView) find(searchPage(), v -> v instanceof WebView);
        List<JsResult> answered = new ArrayList<>();
        JsResult alert = new JsResult(answered::add);
        JsResult confirm = new JsResult(answered::add);
        JsPromptResult prompt = new JsPromptResult(answered::add);
        shadowOf(web).getWebChromeClient().onJsAlert(web, "https://www.google.com/", "Saved", alert);
        shadowOf(web).getWebChromeClient().onJsConfirm(web, "https://www.google.com/", "Leave?", confirm);
        shadowOf(web).getWebChromeClient().onJsPrompt(web, "https://www.google.com/", "Name?", "", prompt);
        assertEquals(List.of(alert), answered);
        assertTrue(alert.getResult());
        assertTrue(((ShadowJsResult) Shadow.extract(confirm)).wasCancelled());
        assertTrue(((ShadowJsResult) Shadow.extract(prompt)).wasCancelled());
    }

    @Test
    public void tweensEndOnceAfterTheirDelayAndDurationAndReportAValueSetTwice() {
        final List<String> told = new ArrayList<>();
        ValueTracker tracker = new ValueTracker(Scheduler.createMain()) {
            protected void onStart(float start, float end, int id) { told.add("start"); }
            protected void onBegin(float start, float end, int id) { told.add("begin"); }
            protected void onStop(float start, float end, int id) { told.add("stop"); }
            protected void onRepeat(float start, float end, int id) { told.add("repeat"); }
        };
        PropertyTween tween = new PropertyTween(new LinearInterpolator(), 1, tracker).setEndValue(10);
        tween.startTimed(400, 100, null);
        assertEquals(400, tween.endTime - tween.startTime);

        final List<String> callback = new ArrayList<>();
        tween.startWithCallback(0, new AnimationCallback(null) {
            void onEnd(boolean natural) { callback.add("end " + natural); }
            void onAnimationDiscarded() { callback.add("discarded"); }
        });
        tween.update();
        tween.update();
        tween.start(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("end true"), callback);
        assertEquals(1, Collections.frequency(told, "begin"));

        Tween indicatorTween = new Tween(new LinearInterpolator(), 1, null);
        indicatorTween.update();
        indicatorTween.setCurrentValue(7).setCurrentValue(7);
        assertTrue(indicatorTween.update());
    }

    @Test
    public void widthAnimationStartsFromTheBeginningAfterAResumedRun() {
        View panel = new View(app);
        panel.setLayoutParams(new ViewGroup.LayoutParams(150, 10));
        WidthAnimation animation = new WidthAnimation(panel, 300);
        animation.setDuration(300);
        animation.expand();
        animation.setStartTime(0);
        assertEquals(-150, animation.getStartOffset());
        panel.getLayoutParams().width = 0;
        animation.setStartTime(0);
        assertEquals(0, animation.getStartOffset());
    }

    @Test
    public void overlayWithoutAListenerEndsItsMove() {
        BitmapOverlay overlay = new BitmapOverlay(app, Scheduler.createMain());
        overlay.moveTo(10, 0);
        overlay.updateState(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, overlay.x);
    }
}
