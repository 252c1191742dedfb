package com.zentania.sdk;

import android.content.Context;

/**
 * Built by MiniAppHost just before a mini app hands a launch to ZentaniaProxyActivity. Its one
 * caller keeps no reference and reads no value, so nothing more of its job can be told from the
 * code; refresh has nothing to do here.
 */
final class ActivityTracker {

    ActivityTracker(Context context) {
    }

    void refresh() {
    }
}
