package com.zentania.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** Android's part for the example host app, done by hand under Robolectric. */
public final class AndroidSystem {
    private AndroidSystem() {
    }

    /** Installs the host app: grants the permissions that its manifest requests. */
    public static void install(Application app) throws PackageManager.NameNotFoundException {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }
}
