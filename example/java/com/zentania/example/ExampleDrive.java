package com.zentania.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The example host app's start: its launcher activity, and the system's part around the SDK. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleDrive {
    @Test
    public void run() throws Exception {
        AndroidSystem.install(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("example: launcher started, mini-apps " + main.notesId + " and " + main.newsId);
    }
}
