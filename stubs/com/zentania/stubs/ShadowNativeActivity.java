package com.zentania.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands in for the native side of android.app.NativeActivity under Robolectric, which has no
 * shadow of it: NativeActivity.onCreate casts the class loader to dalvik's BaseDexClassLoader and
 * loads the app's native library (lib main.so or meta-data android.app.lib_name), neither of which
 * exists in a JVM. This onCreate runs the activity's creation without a native library; the
 * native callbacks of the other lifecycle methods are no-ops under Robolectric already.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        reflector(ActivityOnCreate.class, realActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityOnCreate {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
