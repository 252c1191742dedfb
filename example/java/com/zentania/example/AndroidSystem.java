package com.zentania.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/** Android's part for the example host app, done by hand under Robolectric. */
public final class AndroidSystem {
    /** What reached Android's default handler for uncaught exceptions (which kills the process). */
    public static final List<Throwable> fatal = new CopyOnWriteArrayList<>();

    private AndroidSystem() {
    }

    /** Installs the host app: grants the permissions that its manifest requests. */
    public static void install(Application app) throws PackageManager.NameNotFoundException {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    /**
     * Starts a new process of the host app as Android does, before {@link #install} (Robolectric
     * grants permissions to the pid): a pid whose /proc entry exists, none of the SDK's singletons
     * from the last process, the runtime's default handler for uncaught exceptions, and networks
     * named by their type ("WIFI", "MOBILE"; Robolectric leaves them unnamed).
     */
    public static void startProcess(Application app) throws ReflectiveOperationException {
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        for (String name : new String[] {"Zentania", "MiniAppAgent", "AnalyticsTracker", "CrashReporter", "SidebarPrefs"}) {
            Field instance = Class.forName("com.zentania.sdk." + name).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        fatal.clear();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            fatal.add(e);
            System.err.println("AndroidRuntime: FATAL EXCEPTION: " + thread.getName() + ": " + e);
        });
        for (NetworkInfo network : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            ReflectionHelpers.setField(network, "mTypeName", ConnectivityManager.getNetworkTypeName(network.getType()));
        }
    }
}

