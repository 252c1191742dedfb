/*
 * Mini-app kind whose constructors pass type 4 to ZentaniaMiniApp, the type that
 * MiniAppAgent.getMiniApp maps back to this class. It also lets callers set the filter list that
 * MiniAppAgent.buildMiniAppBundle sends when present.
 */
package com.zentania.sdk;

import android.content.Context;
import android.content.Intent;

final class ZentaniaStandaloneMiniApp extends ZentaniaMiniApp {
    
    ZentaniaStandaloneMiniApp (Context context, String intentClassName) {
        super(context, intentClassName, 4);
    }
    
    ZentaniaStandaloneMiniApp(final Context context, final Class<?> intentClass) {
        super(context, intentClass, 4);
    }
    
    ZentaniaStandaloneMiniApp (final Context context, final Intent intent) {
        super(context, intent, 4);
    }
    
    ZentaniaStandaloneMiniApp() {

    }

    ZentaniaStandaloneMiniApp(ZentaniaMiniApp miniApp) {
        super(miniApp);
    }

    void setFilterList(final FilterBase filterList) {
        this.filterList = filterList;
    }
}
