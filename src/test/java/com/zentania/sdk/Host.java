package com.zentania.sdk;

import android.app.Application;
import com.zentania.example.AndroidSystem;
import org.robolectric.RuntimeEnvironment;

/** Test support: does the system's part for the example host app before each test. */
final class Host {
    private Host() {
    }

    /**
     * Starts from a fresh process (the SDK's singletons cleared) with the permissions that the host
     * manifest requests granted, as the installer does, the UI service bindable and the host's
     * launcher in front.
     */
    static Application start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidSystem.startHostApp(app);
        return app;
    }
}
