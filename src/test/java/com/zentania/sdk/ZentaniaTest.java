package com.zentania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import com.zentania.example.AndroidSystem;
import com.zentania.example.NotesActivity;
import com.zentania.example.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The public API against the host manifest (example/AndroidManifest.xml). */
@RunWith(RobolectricTestRunner.class)
public class ZentaniaTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
    }

    @Test
    public void addedMiniAppComesBackFromTheStore() {
        ZentaniaMiniApp notes = new ZentaniaPersistentMiniApp(app, NotesActivity.class);
        notes.contentText = "Your notes";
        long id = Zentania.getInstance(app).addMiniApp(notes);

        ZentaniaMiniApp stored = Zentania.getInstance(app).getMiniApp(id);
        assertEquals(id, stored.getAppId());
        assertTrue(stored instanceof ZentaniaPersistentMiniApp);
        assertEquals("Your notes", stored.contentText.toString());
        ArrayList<ZentaniaMiniApp> all = Zentania.getInstance(app).getAllMiniApps();
        assertEquals(1, all.size());
        assertEquals(id, all.get(0).getAppId());
        // a new agent reads it from the SQLite store
        assertEquals(1, new MiniAppStore(app).getAllMiniApps().size());
    }

    @Test
    public void miniAppOfAnotherTypeIsAddedAndReadBack() {
        long id = Zentania.getInstance(app).addMiniApp(new ZentaniaMiniApp(app, NotesActivity.class, 5));

        MenuItem stored = new MiniAppStore(app).getAllMiniApps().get(0);
        assertEquals(id, stored.appId);
        assertEquals(5, stored.app.appType);
    }

    @Test
    public void emptyVibrationPatternIsReadBack() {
        ZentaniaMiniApp notes = new ZentaniaPersistentMiniApp(app, NotesActivity.class);
        notes.vibrationPattern = new long[0];
        Zentania.getInstance(app).addMiniApp(notes);

        assertEquals(0, new MiniAppStore(app).getAllMiniApps().get(0).app.vibrationPattern.length);
    }

    @Test
    public void iconIsSetFromAVectorDrawable() {
        ZentaniaMiniApp notes = new ZentaniaPersistentMiniApp(app, NotesActivity.class);
        byte[] icon = notes.setIcon(app, R.drawable.abc_ic_ab_back_material).icon;
        assertTrue(BitmapFactory.decodeByteArray(icon, 0, icon.length).getWidth() > 0);
    }

    @Test
    public void handlersForTwoMessageTypesAreBothKept() {
        long id = Zentania.getInstance(app).addMiniApp(new ZentaniaPersistentMiniApp(app, NotesActivity.class));
        List<Integer> received = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), message -> received.add(message.what));
        MiniAppAgent.getInstance(app).registerHandler(id, 4, handler);
        MiniAppAgent.getInstance(app).registerHandler(id, 5, handler);

        Zentania.getInstance(app).removeMiniApp(id);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(4), received);
    }

    @Test
    public void agentAskedToRestoreKeepsOnlyPersistentMiniApps() throws Exception {
        Zentania.getInstance(app).addMiniApp(new ZentaniaPopOutMiniApp(app, NotesActivity.class));
        AndroidSystem.startProcess(app);

        MiniAppAgent.getInstance(true, app);
        assertTrue(new MiniAppStore(app).getAllMiniApps().isEmpty());
    }

    @Test
    public void missingPermissionDeclarationIsNamed() {
        shadowOf(app).denyPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW);
        try {
            Zentania.getInstance(app);
            fail();
        } catch (ZentaniaException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(Manifest.permission.SYSTEM_ALERT_WINDOW));
        }
    }

    @Test
    public void activityWithoutTheShowActionIsNamed() {
        try {
            Zentania.getInstance(app).addMiniApp(new ZentaniaPopOutMiniApp(app, Undeclared.class));
            fail();
        } catch (ZentaniaException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(Undeclared.class.getName()));
        }
    }

    @Test
    public void missingReceiverDeclarationIsNamed() {
        shadowOf(app.getPackageManager()).removeReceiver(new ComponentName(app, ZentaniaReceiver.class));
        try {
            Zentania.getInstance(app);
            fail();
        } catch (ZentaniaException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("com.zentania.sdk.ZENTANIA_ACTION"));
        }
    }

    @Test
    public void anotherHostAppsCodeIsNotLoadedToReadItsSdkVersion() {
        PackageManager pm = app.getPackageManager();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.host";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        // another app, so another user id
        other.applicationInfo.uid = app.getApplicationInfo().uid + 1;
        shadowOf(pm).installPackage(other);
        ComponentName show = new ComponentName("com.other.host", "com.other.host.ShowActivity");
        shadowOf(pm).addActivityIfNotPresent(show);
        shadowOf(pm).addIntentFilterForActivity(show, new IntentFilter("com.zentania.sdk.ZENTANIA_SHOW"));

        assertNull(Utils.getSdkVersion(app, "com.other.host"));
        assertEquals(app.getPackageName(), Utils.getLatestSdkPackage(app));
        assertEquals(app.getPackageName(), ZentaniaHelper.getNewestSdkPackage(app));
    }

    /** A mini-app activity that the host manifest does not declare. */
    public static class Undeclared extends ZentaniaActivities.Activity {
    }
}
