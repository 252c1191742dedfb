/*
 * Defines a mini-app kind, passed to the base class as type code 6, whose filter list is a white
 * list holding only the home-screen filter. Each public constructor builds the base mini-app and
 * then overwrites filterList. The package-private constructors skip that step.
 */
package com.zentania.sdk;

import android.content.Context;
import android.content.Intent;

public class ZentaniaHomeMiniApp extends ZentaniaMiniApp {

    /*
     ****************************************************************************
     * Constructors                                                             *
     ****************************************************************************
     */

    /**
     * @param context
     * @param intent (the activity to be started)
     */
    public ZentaniaHomeMiniApp(Context context, Intent intent) {
        super(context, intent, 6);
        // Runs after super, so it replaces any filter list the base constructor set; the other
        // public constructors do the same.
        setupHomeFilter();
    }

    /**
     * @param context
     * @param className
     */
    public ZentaniaHomeMiniApp(Context context, String className) {
        super(context, className, 6);
        setupHomeFilter();
    }

    /**
     * @param context
     * @param clazz
     */
    public ZentaniaHomeMiniApp(Context context, Class<?> clazz) {
        super(context, clazz, 6);
        setupHomeFilter();
    }

    ZentaniaHomeMiniApp() {/* Internal use */
        ;
    }

    /**
     * Unlike the public constructors, this one does not call setupHomeFilter, so the filter list
     * is whatever the base copy constructor produces from app.
     */
    ZentaniaHomeMiniApp(ZentaniaMiniApp app) {
        super(app);
    }

    private void setupHomeFilter() {
        ZentaniaApplicationFilterList.WhiteList home = new ZentaniaApplicationFilterList.WhiteList();
        home.addFilter(ZentaniaApplicationFilterList.CONTEXTUAL_HOME_SCREEN);
        // A fresh list each time, so mini-apps never share a filter list instance through this
        // method.
        this.filterList = home;
    }

    /*
     ****************************************************************************
     * State                                                                    *
     ****************************************************************************
     */

    public void allowUserToDismiss(boolean isDismissible) {
        // Changes only the dismissible flag; the filter list is left as it is.
        super.dismissible = isDismissible;
    }
}
