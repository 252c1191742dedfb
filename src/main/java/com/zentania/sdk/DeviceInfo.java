/*
 * Static helpers that read device state: network and GPS status codes, screen size, orientation
 * and density, and the running process count. Other helpers classify a throwable by searching its
 * printed stack trace for fixed text, and one reads a manifest flag for exception reporting. The
 * permission-based helpers first check the given package's permission and return a distinct value
 * when it is missing.
 */
package com.zentania.sdk;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

class DeviceInfo {

    /**
     * Returns 1 if any network whose type name matches case-insensitively is connected, and 2
     * otherwise. A missing ACCESS_NETWORK_STATE permission also gives 2, so the two outcomes share
     * a code.
     */
    static int getNetworkState(Context context, String packageName, String network) {
        int result = 2;

        if (context.getPackageManager().checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, packageName) == PackageManager.PERMISSION_GRANTED) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (manager != null) {
                for (NetworkInfo info : manager.getAllNetworkInfo()) {
                    if (info.getTypeName().equalsIgnoreCase(network)) {
                        if (info.isConnected()) {
                            result = 1;
                        }
                    }
                }
            }
        }

        return result;
    }

    static int getWifiState(Context context, String packageName) {
        return getNetworkState(context, packageName, "WIFI");
    }

    static int getMobileState(Context context, String packageName) {
        return getNetworkState(context, packageName, "MOBILE");
    }

    /**
     * Codes: 1 when the GPS provider is enabled, 0 when disabled, 2 without fine-location
     * permission. The initial 1 is overwritten on every path.
     */
    static int getLocationState(Context context, String packageName) {
        int result = 1;

        if (context.getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            result = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? 1 : 0;
        } else {
            result = 2;
        }

        return result;
    }

    /**
     * Returns five strings: width and height in pixels, an orientation label, then xdpi and ydpi.
     * Every "Not available" default is overwritten before returning.
     */
    static String[] getScreenInfo(Context context) {
        String[] info = new String[]{"Not available", "Not available", "Not available", "Not available", "Not available"};
        final DisplayMetrics metrics = new DisplayMetrics();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final String NORMAL = "normal", Y90 = "90", Y180 = "180", Y270 = "270", BLANK = "";
        int width = 0, height = 0, rot = 0;
        String orient = BLANK;

        // From HONEYCOMB_MR2 on, the size comes from getSize and the rotation from getOrientation;
        // on older versions it comes from getWidth, getHeight and getRotation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
            rot = display.getOrientation();
        } else {
            width = display.getWidth();
            height = display.getHeight();
            rot = display.getRotation();
        }

        // Accepts both rotation constants and plain degree values
        switch (rot) {
            case Surface.ROTATION_0:
                orient = NORMAL;
                break;
            // The Surface.ROTATION_* constants are 0 to 3, so the degree cases cannot collide with
            // them; any other value leaves orient as the blank string.
            case 90:
            case Surface.ROTATION_90:
                orient = Y90;
                break;
            case Surface.ROTATION_180:
            case 180:
                orient = Y180;
                break;
            case 270:
            case Surface.ROTATION_270:
                orient = Y270;
                break;
        }

        info[0] = Integer.toString(width);
        info[1] = Integer.toString(height);
        info[2] = orient;

        // xdpi and ydpi are the physical pixels per inch along each axis.
        display.getMetrics(metrics);

        info[3] = Float.toString(metrics.xdpi);
        info[4] = Float.toString(metrics.ydpi);

        return info;
    }

    /**
     * Returns the process count as text: "0" when the list is null, and "no_permissions" when
     * GET_TASKS is not granted.
     */
    static String getRunningAppCount(Context context, String packageName) {
        String result = "";

        if (context.getPackageManager().checkPermission(Manifest.permission.GET_TASKS, packageName) == PackageManager.PERMISSION_GRANTED) {
            ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> list = manager.getRunningAppProcesses();

            if (list == null) {
                result = "0";
            } else {
                result = String.valueOf(list.size());
            }
        } else {
            result = "no_permissions";
        }

        return result;
    }

    /**
     * Longer strings become the first 125 characters plus "...", exactly 128 in all, so a
     * 200-character message yields 128 characters. Null or empty input yields "". Lengths up to
     * 128 pass through unchanged.
     */
    static String truncate(String msg) {

        if ((msg == null) || (msg.length() < 1)) {
            return "";
        } else if (msg.length() == 128) {
            return msg;
        } else if (msg.length() > 128) {
            return msg.substring(0, 125) + "...";
        } else {
            return msg;
        }
    }

    /**
     * Matches the package name anywhere in the rendered trace, including the message and any
     * "Caused by" sections.
     */
    static boolean isSdkException(Throwable throwable) {
        boolean result = false;

        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);

        throwable.printStackTrace(pw);

        final String stackTrace = sw.toString();

        pw.close();

        if (stackTrace.contains("com.zentania.sdk")) {
            result = true;
        }

        return result;
    }

    /**
     * Only checks when the process name is null or contains ":UIService"; in any other process it
     * returns false whatever the trace says.
     */
    static boolean isWindowTypeError(Throwable throwable) {
        boolean result = false;

        String processName = ZentaniaHelper.getProcessName();

        if ((processName == null) || (processName.contains(":UIService"))) {
            final String stackTrace = getStackTrace(throwable);

            if (stackTrace.contains("Window type can not be changed after the window is added")) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Uses the same process gate as isWindowTypeError, but matches the EGL surface allocation
     * message instead.
     */
    static boolean isEglSurfaceError(Throwable throwable) {
        boolean result = false;

        String processName = ZentaniaHelper.getProcessName();

        if ((processName == null) || (processName.contains(":UIService"))) {
            final String stackTrace = getStackTrace(throwable);

            if (stackTrace.contains("createWindowSurface failed EGL_BAD_ALLOC")) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Matches the simple class name as plain text, so any frame, message or cause mentioning
     * ZentaniaException counts.
     */
    static boolean isZentaniaException(Throwable throwable) {
        boolean result = false;
        final String stackTrace = getStackTrace(throwable);

        if (stackTrace.contains(ZentaniaException.class.getSimpleName())) {
            result = true;
        }

        return result;
    }

    static String getStackTrace(Throwable throwable) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);

        throwable.printStackTrace(pw);

        final String stackTrace = sw.toString();

        pw.close();

        return stackTrace;
    }

    /**
     * Reads a boolean meta-data entry from this app's manifest. A missing key, missing meta-data
     * or any lookup exception yields false.
     */
    static boolean isExceptionReportingEnabled(Context context) {
        boolean result = false;

        try {
            ApplicationInfo app = null;

            if (context.getPackageManager() != null) {
                app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            }

            if (app != null && app.metaData != null) {
                result = app.metaData.getBoolean("com.zentania.sdk.reportZentaniaExceptions", false);
            }
        } catch (Exception e) {
            result = false;
        }

        return result;
    }
}
