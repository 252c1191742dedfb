package com.zentania.sdk;

import static com.zentania.example.ExampleDrive.bubble;
import static com.zentania.example.ExampleDrive.find;
import static com.zentania.example.ExampleDrive.settle;
import static com.zentania.example.ExampleDrive.startLaunched;
import static com.zentania.example.ExampleDrive.tap;
import static com.zentania.example.ExampleDrive.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.WindowManager;
import com.zentania.example.AndroidSystem;
import com.zentania.example.MainActivity;
import com.zentania.example.NewsActivity;
import com.zentania.stubs.ShadowNativeActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Activity hosting (MiniAppHost behind each ZentaniaActivities base): a mini-app opened in the real
 * UI service's sidebar (message 2 to the agent, which starts the activity) runs its content in the
 * floating panel, an overlay window of ZentaniaAppService's window manager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeActivity.class)
public class HostingTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        AndroidSystem.makeUiServiceBindable(app);
        AndroidSystem.foreground(app, app.getPackageName(), MainActivity.class.getName());
    }

    private ZentaniaUIService ui() {
        return (ZentaniaUIService) AndroidSystem.services.get(ZentaniaUIService.class.getName()).get();
    }

    /** Adds a mini-app; the UI service makes it the sidebar's current one. */
    private long add(Class<?> type) throws Exception {
        long id = Zentania.getInstance(app).addMiniApp(new ZentaniaPopOutMiniApp(app, type));
        AndroidSystem.settle(app);
        return id;
    }

    /** A tap on the bubble opens the sidebar, which sends the agent message 2: the system starts the activity. */
    private Activity open() throws Exception {
        tap(bubble(app));
        settle(app);
        return startLaunched(app).get();
    }

    /** A mini-app chosen in the sidebar's footer. */
    private void choose(long id) throws Exception {
        find(window(app, "SidebarLayout"), v -> Long.valueOf(id).equals(SdkProbe.itemId(v))).performClick();
        settle(app);
    }

    /** The panel window that holds the activity's decor, or null when the decor has a window of its own. */
    private static ViewGroup panel(Activity a) {
        Object parent = a.getWindow().getDecorView().getParent();
        return parent instanceof ViewGroup && ((View) parent).getParent() instanceof ViewRootImpl ? (ViewGroup) parent : null;
    }

    @Test
    public void everyBaseRunsPlainWhenStartedNormallyAndInThePanelWhenLaunchedByTheSidebar() throws Exception {
        for (Class<?> type : Bases.ALL) {
            String name = type.getSimpleName();
            @SuppressWarnings("unchecked")
            Activity plain = Robolectric.buildActivity((Class<Activity>) type).setup().get();
            assertFalse(name, ((ZentaniaStartInfo) plain).isStartedByZentania());
            assertEquals(name, 0, ((ZentaniaStartInfo) plain).getZentaniaAppId());
            assertTrue(name, plain.getWindow().getDecorView().getParent() instanceof ViewRootImpl);
            plain.onBackPressed();
            assertTrue(name, plain.isFinishing());

            long id = add(type);
            Activity a = open();
            assertTrue(name, ((ZentaniaStartInfo) a).isStartedByZentania());
            assertEquals(name, id, ((ZentaniaStartInfo) a).getZentaniaAppId());
            ViewGroup panel = panel(a);
            assertNotNull(name, panel);
            // placed from the service's layout bundle: 80% of the screen width, below the sidebar header
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) panel.getLayoutParams();
            assertEquals(name, (int) (app.getResources().getDisplayMetrics().widthPixels * 0.8f), lp.width);
            assertEquals(name, SdkProbe.headerHeight(ui()), lp.y);
            assertEquals(name, id, Zentania.getInstance(app).getVisibleAppId());

            // back: to the background, the decor back in its hidden window, the sidebar closed
            a.onBackPressed();
            settle(app);
            assertTrue(name, shadowOf(a).isTaskMovedToBack());
            assertFalse(name, a.isFinishing());
            assertNull(name, panel(a));
            assertFalse(name, SdkProbe.sidebarOpen(ui()));
            assertEquals(name, 0, Zentania.getInstance(app).getVisibleAppId());
        }
    }

    @Test
    public void theServiceClosesTheMiniAppAndAStaleLaunchGoesStraightToTheBackground() throws Exception {
        long list = add(Bases.List.class);
        long plain = add(Bases.Plain.class);
        Activity a = open();
        // List chosen in the footer: the service closes Plain (message 4) and opens List
        choose(list);
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertNull(panel(a));
        assertEquals(0, Zentania.getInstance(app).getVisibleAppId());

        // a launch of Plain that the sidebar replaced by a newer request never shows
        shadowOf(app).clearNextStartedActivities();
        choose(plain);
        Intent stale = shadowOf(app).getNextStartedActivity();
        choose(list);
        choose(plain);
        Activity late = AndroidSystem.launch(stale).get();
        settle(app);
        assertTrue(shadowOf(late).isTaskMovedToBack());
        assertNull(panel(late));
        assertEquals(0, Zentania.getInstance(app).getVisibleAppId());
    }

    @Test
    public void theMetaDataThemeAppliesInThePanelOnly() throws Exception {
        int paper = app.getResources().getColor(com.zentania.example.R.color.news_paper, null);
        TypedValue v = new TypedValue();
        Activity plain = Robolectric.buildActivity(NewsActivity.class).setup().get();
        plain.getTheme().resolveAttribute(android.R.attr.windowBackground, v, true);
        assertFalse(v.type >= TypedValue.TYPE_FIRST_COLOR_INT && v.data == paper);

        add(NewsActivity.class);
        Activity a = open();
        a.getTheme().resolveAttribute(android.R.attr.windowBackground, v, true);
        assertEquals(paper, v.data);
        assertEquals(paper, ((ColorDrawable) panel(a).getBackground()).getColor());
    }

    @Test
    public void aCompatibleDialogShowsAboveThePanelAndATouchOutsideDismissesIt() throws Exception {
        add(Bases.Plain.class);
        Bases.Plain a = (Bases.Plain) open();
        AlertDialog unshown = new AlertDialog.Builder(a).setMessage("Saved").create();
        try {
            a.makeDialogZentaniaCompatible(unshown);
            fail();
        } catch (ZentaniaException e) {
            assertTrue(e.getMessage().contains("makeDialogZentaniaCompatible"));
        }

        AlertDialog dialog = new AlertDialog.Builder(a).setMessage("Saved").show();
        View message = dialog.findViewById(android.R.id.message);
        a.makeDialogZentaniaCompatible(dialog);
        AndroidSystem.settle(app);
        // the dialog's content is in an overlay window of its own, the dialog's window hidden
        View wrapper = message.getRootView();
        assertTrue(wrapper.getParent() instanceof ViewRootImpl);
        assertEquals(View.INVISIBLE, dialog.getWindow().getDecorView().getVisibility());

        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        View outside = decor.getChildAt(decor.getChildCount() - 1);
        long now = SystemClock.uptimeMillis();
        outside.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        AndroidSystem.settle(app);
        assertFalse(dialog.isShowing());
        assertNull(wrapper.getParent());
    }

    @Test
    public void startActivityForResultInThePanelGoesThroughTheProxyAndTheResultComesBack() throws Exception {
        Intent pick = new Intent(Intent.ACTION_PICK).putExtra("where", Uri.parse("content://notes/1"));

        // a plain activity starts the target itself
        Bases.Plain plain = Robolectric.buildActivity(Bases.Plain.class).setup().get();
        plain.startActivityForResult(pick, 7);
        assertEquals(7, shadowOf(plain).getNextStartedActivityForResult().requestCode);

        add(Bases.Plain.class);
        Bases.Plain a = (Bases.Plain) open();
        a.startActivityForResult(pick, 7);
        ShadowActivity.IntentForResult viaProxy = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(-1, viaProxy.requestCode);
        Intent proxied = viaProxy.intent;
        assertEquals(ZentaniaProxyActivity.class.getName(), proxied.getComponent().getClassName());
        assertTrue((proxied.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        Activity proxy = AndroidSystem.launch(proxied).get();
        ShadowActivity.IntentForResult started = shadowOf(proxy).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        assertEquals(Uri.parse("content://notes/1"), started.intent.getParcelableExtra("where"));

        shadowOf(proxy).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("title", "Shopping"));
        assertTrue(proxy.isFinishing());
        assertEquals(7, a.result.getIntExtra("requestCode", 0));
        assertEquals(Activity.RESULT_OK, a.result.getIntExtra("resultCode", 0));
        assertEquals("Shopping", a.result.getStringExtra("title"));
    }

    @Test
    public void anEmptyBrowserHistoryGivesNoSessionKey() {
        shadowOf(app.getContentResolver()).setCursor(new RoboCursor());
        assertNull(ZentaniaHelper.getLastBrowserEntry(app));

        // Chrome's history provider, with no history yet
        ProviderInfo chrome = new ProviderInfo();
        chrome.authority = "com.android.chrome.browser";
        chrome.packageName = "com.android.chrome";
        chrome.name = "ChromeBrowserProvider";
        shadowOf(app.getPackageManager()).addOrUpdateProvider(chrome);
        ShadowContentResolver.registerProviderInternal(chrome.authority, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                return new MatrixCursor(projection);
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        assertNull(ZentaniaHelper.getLastBrowserEntry(app));
    }
}
