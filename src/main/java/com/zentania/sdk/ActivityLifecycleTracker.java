/*
 * Keeps one process-wide tracker that maps activity class names to callbacks and runs a callback
 * when an activity of that class is destroyed. The first track call on API 14 or later registers
 * one lifecycle listener on that activity's application, and later calls only add or replace map
 * entries. Keys are class names, so two live instances of one activity class share one entry, and
 * the first of them to be destroyed fires it. Below API 14, track does nothing.
 */
package com.zentania.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
final class ActivityLifecycleTracker {

    /**
     * LOCK guards only the creation of the instance; the map and the registered flag are read and
     * written without it.
     */
    private static final Object LOCK = new Object();
    private HashMap<String, ActivityDestroyCallback> callbacks;
    private static ActivityLifecycleTracker instance = null;

    private boolean registered;

    private ActivityLifecycleTracker() {
    }

    static ActivityLifecycleTracker getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new ActivityLifecycleTracker();
            }
        }
        return instance;
    }

    private void registerLifecycle(Activity activity) {
        // The map is created here, so it stays null until the first track call on API 14 or later,
        // which is why untrack checks for null.
        callbacks = new HashMap<String, ActivityDestroyCallback>();
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // The lookup goes by class name, so any destroyed activity of a tracked class
                // fires the entry, not just the instance that was passed to track.
                if (callbacks.containsKey(activity.getClass().getName())) {
                    callbacks.get(activity.getClass().getName()).onActivityDestroyed();
                    // The entry is removed after it fires, so each track call produces at most one
                    // callback.
                    untrack(activity);
                }
            }
        });
        registered = true;
    }

    void track(Activity activity, ActivityDestroyCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            //Activity lifecycle callbacks are only available from API 14
            return;
        }
        if (!registered) {
            registerLifecycle(activity);
        }
        // put replaces any earlier callback for the same class name, so only the latest caller for
        // that class is notified.
        callbacks.put(activity.getClass().getName(), callback);
    }

    private void untrack(Activity activity) {
        if (callbacks != null) {
            callbacks.remove(activity.getClass().getName());
        }
    }

    interface ActivityDestroyCallback {
        void onActivityDestroyed();
    }

}
