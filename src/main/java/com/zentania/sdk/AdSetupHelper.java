/*
 * Static helpers used during ad setup: an enabled check, a persistent notification warning that
 * the Zentania API key is missing or invalid, an ad unit id check and a connectivity check. The
 * helpers keep no state between calls. The notification method relies on isEnabled to decide
 * whether to show anything and on SignatureVerifier.hasMetaData to choose its wording.
 */
package com.zentania.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

class AdSetupHelper {

    private static final int CACHE_SIZE_BYTES = 1024 * 1024 * 30;

    static boolean isEnabled(Context context) {
        return true;
    }

    /**
     * The notification is built only when isEnabled reports false. It is posted 500 ms later
     * through a Handler on the main looper, so it runs on the main thread whichever thread calls
     * this. When SignatureVerifier.hasMetaData returns true the invalid-key wording is used,
     * otherwise the missing-key wording.
     */
    static void showMissingKeyNotification(final Context context) {
        if (!isEnabled(context)) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String ticker;
                    String title;

                    if (SignatureVerifier.hasMetaData(context)) {
                        ticker = "Running ZentaniaAds with an invalid api key";
                        title = "Invalid Zentania API key";
                    } else {
                        ticker = "Running ZentaniaAds without an api key";
                        title = "Missing Zentania API key";
                    }

                    String notificationMessage;
                    String appName = null;

                    // When the label is not a string resource, labelRes is 0 and getString throws.
                    // The exception is ignored and the package name is used as the app name.
                    try {
                        int appNameId = context.getApplicationInfo().labelRes;
                        appName = context.getString(appNameId);
                    } catch (Exception e) {
                    }
                    if (TextUtils.isEmpty(appName)) {
                        appName = context.getPackageName();
                    }

                    notificationMessage = appName + " - " + "Contact support to get a valid api key";

                    Notification notification = null;

                    Intent intent = new Intent();
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);

                    // The branches split on API level. Before Honeycomb the notification uses the
                    // legacy constructor plus setLatestEventInfo. From Honeycomb up to Jelly Bean
                    // it uses Builder.getNotification. From Jelly Bean on it uses a BigTextStyle
                    // so the full message can expand.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        notification = new Notification(17301543, ticker, System.currentTimeMillis());
                        notification.setLatestEventInfo(context, title, notificationMessage, contentIntent);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        notification = new Notification.Builder(context)
                                .setContentTitle(title)
                                .setContentText(notificationMessage)
                                .setTicker(ticker)
                                .setContentIntent(contentIntent)
                                .setSmallIcon(17301543)
                                .getNotification();
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        notification = new Notification.BigTextStyle(new Notification.Builder(context)
                                .setContentTitle(title)
                                .setContentText(notificationMessage)
                                .setTicker(ticker)
                                .setContentIntent(contentIntent)
                                .setSmallIcon(17301543))
                                .bigText(notificationMessage)
                                .build();
                    }

                    if (notification != null) {
                        // Keep the notification ongoing
                        notification.flags = Notification.FLAG_ONGOING_EVENT;
                        // The plain assignment above replaces any flags the builder set. The fixed
                        // id means a repeat call replaces the earlier notification instead of
                        // adding another.
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(34050, notification);
                    }

                }
            }, 500);
        }
    }

    /**
     * Null and empty strings are both rejected with a log entry; any non-empty id passes, with no
     * further format check.
     */
    static boolean isAdUnitIdValid(String adUnitId) {
        if (TextUtils.isEmpty(adUnitId)) {
            Log.e("ZentaniaAds", "No ad unit id found");
            return false;
        }
        return true;
    }

    /**
     * Reports false when there is no active network, when it is not connected, or when any
     * exception is thrown while querying the service.
     */
    static boolean isNetworkAvailable(Context context) {
        boolean ret = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            ret = (info != null && info.isConnected());
        } catch (Exception e) {
        }
        return ret;
    }
}
