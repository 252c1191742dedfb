/*
 * Keeps three display settings in a PrefsStore named "sprf": a full-screen flag, a balloon flag
 * and a bubble size. One shared instance serves all callers. Each setter stores its value, commits
 * it, and then broadcasts it. The save method writes nothing and only rebroadcasts the current
 * values.
 */
package com.zentania.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

class SdkSettings {
    static final int NONE = -1;

    static SdkSettings getInstance(Context context) {
        // The first call creates the instance under the lock, and later calls ignore their context
        // argument.
        synchronized (lock) {
            if (instance == null) {
                instance = new SdkSettings(context);
            }
        }

        return instance;
    }

    private SdkSettings(Context context) {
        this.context = context;

        prefs = new PrefsStore("sprf", this.context);
    }

    boolean isFullScreen() {
        boolean fullScreen = false;
        // default to true when the device lacks app widget or USB accessory support
        PackageManager packageManager = context.getPackageManager();
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_APP_WIDGETS)
                || !packageManager.hasSystemFeature(PackageManager.FEATURE_USB_ACCESSORY)) {
            fullScreen = true;
        }

        // A stored "sprf1" value overrides the feature-based default.
        return prefs.getBoolean("sprf1", fullScreen);
    }

    boolean isBalloonEnabled() {
        return prefs.getBoolean("sprf2", true);
    }

    int getBubbleSize() {
        // Returns NONE (-1) while no size has been stored.
        return prefs.getInt("sprf3", NONE);
    }

    void setFullScreen(boolean value) {
        prefs.putBoolean("sprf1", value);
        // The commit comes before the broadcast, so the value is stored before it is announced.
        prefs.commit();
        prefs.broadcastBoolean(context, "sprf1", value);
    }

    void setBalloonEnabled(boolean enabled) {
        prefs.putBoolean("sprf2", enabled);
        prefs.commit();
        prefs.broadcastBoolean(context, "sprf2", enabled);
    }

    void setBubbleSize(int value) {
        prefs.putInt("sprf3", value);
        prefs.commit();
        prefs.broadcastInt(context, "sprf3", value);
    }

    void save() {
        // For unset keys this broadcasts the computed defaults, such as NONE for the size.
        prefs.broadcastBoolean(context, "sprf1", isFullScreen());
        prefs.broadcastInt(context, "sprf3", getBubbleSize());
        prefs.broadcastBoolean(context, "sprf2", isBalloonEnabled());
    }

    String getVersion() {
        return "0.9.8.40";
    }

    private static SdkSettings instance = null;
    private static final Object lock = new Object();

    Context context;
    private PrefsStore prefs;

}
