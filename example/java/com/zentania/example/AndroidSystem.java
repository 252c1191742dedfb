package com.zentania.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Android's part for the example host app, done by hand under Robolectric. */
public final class AndroidSystem {
    private AndroidSystem() {
    }

    /** Installs the host app: grants the permissions that its manifest requests. */
    public static void install(Application app) throws PackageManager.NameNotFoundException {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    /**
     * Starts the activity that a started intent names, as the system does: create, start, resume,
     * window shown.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }
}
