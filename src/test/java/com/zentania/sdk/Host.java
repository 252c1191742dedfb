package com.zentania.sdk;

import android.app.Application;
import com.zentania.example.AndroidSystem;
import java.lang.reflect.Field;
import org.robolectric.RuntimeEnvironment;

/** Test support: does the system's part for the example host app before each test. */
final class Host {
    private Host() {
    }

    /**
     * Starts from a fresh process (the SDK's singletons cleared) with the permissions that the host
     * manifest requests granted, as the installer does.
     */
    static Application start() throws Exception {
        for (Class<?> c : new Class<?>[] {Zentania.class, MiniAppAgent.class, AnalyticsTracker.class,
                CrashReporter.class, SidebarPrefs.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        AndroidSystem.install(app);
        return app;
    }
}
