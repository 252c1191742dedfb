package com.zentania.sdk;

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
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.WindowManager;
import com.zentania.example.AndroidSystem;
import com.zentania.example.NewsActivity;
import com.zentania.stubs.ShadowNativeActivity;
import com.zentania.stubs.SidebarStandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * Activity hosting (MiniAppHost behind each ZentaniaActivities base): launched by the sidebar
 * (message 2 to the agent, which starts the activity), the activity's content runs in the floating
 * panel, an overlay window of ZentaniaAppService's window manager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeActivity.class)
public class HostingTest {
    private Application app;
    private SidebarStandIn sidebar;
    private ServiceController<ZentaniaAppService> service;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        sidebar = SidebarStandIn.bind(app);
        service = Robolectric.buildService(ZentaniaAppService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private long add(Class<?> type) {
        long id = Zentania.getInstance(app).addMiniApp(new ZentaniaPopOutMiniApp(app, type));
        idle();
        return id;
    }

    /** The sidebar opens the mini-app (request number request): the agent starts its activity. */
    private Activity open(long id, long request) throws Exception {
        sidebar.open(id, request, 100, 50);
        idle();
        return AndroidSystem.launch(shadowOf(app).getNextStartedActivity()).get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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
            sidebar.received.clear();
            Activity a = open(id, id);
            assertTrue(name, ((ZentaniaStartInfo) a).isStartedByZentania());
            assertEquals(name, id, ((ZentaniaStartInfo) a).getZentaniaAppId());
            ViewGroup panel = panel(a);
            assertNotNull(name, panel);
            // placed from the layout bundle: 80% of the screen width, below the sidebar header
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) panel.getLayoutParams();
            assertEquals(name, (int) (app.getResources().getDisplayMetrics().widthPixels * 0.8f), lp.width);
            assertEquals(name, 100, lp.y);
            assertTrue(name, sidebar.received.contains(102));

            // back: to the background, the decor back in its hidden window, the sidebar told
            a.onBackPressed();
            idle();
            assertTrue(name, shadowOf(a).isTaskMovedToBack());
            assertFalse(name, a.isFinishing());
            assertNull(name, panel(a));
            assertTrue(name, sidebar.received.contains(103));
        }
    }

    @Test
    public void theServiceClosesTheMiniAppAndAStaleLaunchGoesStraightToTheBackground() throws Exception {
        long id = add(Bases.Plain.class);
        Activity a = open(id, 1);
        sidebar.close(id);
        idle();
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertNull(panel(a));
        assertEquals(103, (int) sidebar.received.get(sidebar.received.size() - 1));

        // a launch the sidebar has already replaced by a newer request never shows
        sidebar.open(id, 2, 100, 50);
        idle();
        Intent stale = shadowOf(app).getNextStartedActivity();
        sidebar.open(id, 3, 100, 50);
        idle();
        sidebar.received.clear();
        Activity late = AndroidSystem.launch(stale).get();
        assertTrue(shadowOf(late).isTaskMovedToBack());
        assertNull(panel(late));
        assertFalse(sidebar.received.contains(102));
    }

    @Test
    public void theMetaDataThemeAppliesInThePanelOnly() throws Exception {
        int paper = app.getResources().getColor(com.zentania.example.R.color.news_paper, null);
        TypedValue v = new TypedValue();
        Activity plain = Robolectric.buildActivity(NewsActivity.class).setup().get();
        plain.getTheme().resolveAttribute(android.R.attr.windowBackground, v, true);
        assertFalse(v.type >= TypedValue.TYPE_FIRST_COLOR_INT && v.data == paper);

        Activity a = open(add(NewsActivity.class), 1);
        a.getTheme().resolveAttribute(android.R.attr.windowBackground, v, true);
        assertEquals(paper, v.data);
        assertEquals(paper, ((ColorDrawable) panel(a).getBackground()).getColor());
    }

    @Test
    public void aCompatibleDialogShowsAboveThePanelAndATouchOutsideDismissesIt() throws Exception {
        Bases.Plain a = (Bases.Plain) open(add(Bases.Plain.class), 1);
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
        idle();
        // the dialog's content is in an overlay window of its own, the dialog's window hidden
        View wrapper = message.getRootView();
        assertTrue(wrapper.getParent() instanceof ViewRootImpl);
        assertEquals(View.INVISIBLE, dialog.getWindow().getDecorView().getVisibility());

        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        View outside = decor.getChildAt(decor.getChildCount() - 1);
        long now = SystemClock.uptimeMillis();
        outside.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle();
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

        Bases.Plain a = (Bases.Plain) open(add(Bases.Plain.class), 1);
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
}
