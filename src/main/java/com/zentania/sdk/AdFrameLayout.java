/*
 * A FrameLayout for ad content whose isInteractive reports false; nothing else is overridden.
 */
package com.zentania.sdk;

import android.content.Context;
import android.widget.FrameLayout;

class AdFrameLayout extends FrameLayout {

    AdFrameLayout(Context context) {
        super(context);
    }

    public boolean isInteractive() {
        return false;
    }
}
