package com.zentania.sdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

/**
 * Performs validation checks for the application manifest.
 */
class ManifestValidator {

    private Context context;

    ManifestValidator(Context context) {
        this.context = context;
    }

    /**
     * Checks if the activity for the specific mini app is properly defined in the application manifest
     * and uses the Zentania activity class from the Zentania SDK.
     *
     * @param app the mini app to check.
     * @throws ZentaniaException if the activity is not properly defined in the manifest or it uses the Android SDK activity class.
     */
    void checkActivity(ZentaniaMiniApp app) {
        // check activity class
        try {
            // The class must exist and extend ZentaniaStartInfo. A class that only extends the
            // Android activity class fails here, before the manifest is consulted.
            Class<?> c = Class.forName(app.className);
            if (!ZentaniaStartInfo.class.isAssignableFrom(c))
                throw new ZentaniaException("Class of type \"" + app.className + "\" is not a valid Zentania " +
                    "activity class. \nDid you remember to inherit from the Zentania activity class instead of the Android activity class?");
        }
        catch (ClassNotFoundException e) {
            // The lookup failure is kept as the cause, so the original stack trace survives in the
            // ZentaniaException.
            throw new ZentaniaException("Mini app class \"" + app.className + "\" not found", e);
        }

        // check activity in manifest
        if (!Utils.hasActivity(context, app.packageName, app.className))
            throw new ZentaniaException("Activity \"" + app.className + "\" is defined incorrectly in the application manifest. " +
                "\nDid you remember to put \"com.zentania.sdk.ZENTANIA_SHOW\" action in the activity <intent-filter> tag?");
    }

    /**
     * Each check throws on the first missing item, so one call reports only the earliest problem
     * in this order. Moving a check changes which message a developer sees first.
     */
    void checkPermissions() {
        // check overlay permission
        if (!Utils.hasPermission(context, Manifest.permission.SYSTEM_ALERT_WINDOW))
            throw new ZentaniaException("Missing \"" + Manifest.permission.SYSTEM_ALERT_WINDOW +
                "\" permission in manifest");

        // check internet permission
        if (!Utils.hasPermission(context, Manifest.permission.INTERNET))
            throw new ZentaniaException("Missing \"" + Manifest.permission.INTERNET +
                "\" permission in manifest");

        // check network state permission
        if (!Utils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE))
            throw new ZentaniaException("Missing \"" + Manifest.permission.ACCESS_NETWORK_STATE +
                "\" permission in manifest");

        // check running tasks permission
        if (!Utils.hasPermission(context, Manifest.permission.GET_TASKS))
            throw new ZentaniaException("Missing \"" + Manifest.permission.GET_TASKS +
                "\" permission in manifest");

        // check UI service
        if (!Utils.isUiServiceAvailable(context))
            throw new ZentaniaException("Missing definition of service of type \"" +
                "ZentaniaUIService" + "\" in manifest");
        // Checked after the service itself is found, so a declared service without the
        // "com.zentania.sdk.BIND_UI_SERVICE" filter gets its own message.
        if (!Utils.isUiServiceBound(context))
            throw new ZentaniaException("Missing definition of an intent filter of type \"com.zentania.sdk.BIND_UI_SERVICE\" " +
                "in service of type \"" + "ZentaniaUIService" + "\"");

        // check app service
        if (!Utils.isAppServiceAvailable(context))
            throw new ZentaniaException("Missing definition of service of type \"" +
                "ZentaniaAppService" + "\" in manifest");

        // check intent filters in receiver
        if (!Utils.isActionHandled(context, "com.zentania.sdk.ZENTANIA_ACTION", null))
            throw new ZentaniaException("Missing definition of an intent filter of type \"" +
                "com.zentania.sdk.ZENTANIA_ACTION" + "\" in broadcast receiver of type \"" +
                "ZentaniaReceiver" + "\"");
        // ACTION_PACKAGE_REPLACED must be declared with a "package" data scheme. The action alone
        // does not pass this check.
        if (!Utils.isActionHandled(context, Intent.ACTION_PACKAGE_REPLACED, "package"))
            throw new ZentaniaException("Missing definition of an intent filter of type \"" +
                Intent.ACTION_PACKAGE_REPLACED + "\" " +
                "with data parameter of type \"package\" in broadcast receiver of type \"" +
                "ZentaniaReceiver" + "\"");
    }

    /**
     * Boot checks apply only to persistent and home mini apps. The history permission check below
     * applies to every app.
     */
    void checkBootPermissions(ZentaniaMiniApp app) {
        if (app instanceof ZentaniaPersistentMiniApp || app instanceof ZentaniaHomeMiniApp) {
            // check boot permission
            if (!Utils.hasPermission(context, Manifest.permission.RECEIVE_BOOT_COMPLETED))
                throw new ZentaniaException("Missing \"" + Manifest.permission.RECEIVE_BOOT_COMPLETED +
                    "\" permission in manifest");

            // check intent filter in receiver
            if (!Utils.isActionHandled(context, Intent.ACTION_BOOT_COMPLETED, null))
                throw new ZentaniaException("Missing definition of an intent filter of type \"" +
                    Intent.ACTION_BOOT_COMPLETED + "\" " +
                    "in broadcast receiver of type \"" + "ZentaniaReceiver" + "\"");
	    }

        // The null and empty tests short-circuit before getClass(), so an app without filters
        // never needs the history permission and never hits a null dereference.
        if (app.filterList != null && app.filterList.filters != null && !app.filterList.filters.isEmpty() &&
            FilterBase.class.isAssignableFrom(app.filterList.getClass())) {
            if (!Utils.hasPermission(context, "com.android.browser.permission.READ_HISTORY_BOOKMARKS"))
                throw new ZentaniaException("Missing \"" + "com.android.browser.permission.READ_HISTORY_BOOKMARKS" +
                    "\" permission in manifest");
        }
    }
}
