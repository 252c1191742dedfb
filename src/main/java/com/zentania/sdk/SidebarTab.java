package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

/**
 * Dims the screen beside the open sidebar. It slides with the sidebar panel: its x runs from 0
 * (closed) to 120 (open) over the same time, and is drawn as the black level of the dim. It is
 * drawn before the panel, so only the part beside the sidebar shows.
 */
class SidebarTab extends TransformAnimator {

    SidebarTab(Context context, Scheduler scheduler) {
        super(context, scheduler);
    }

    /**
     * Starts from the current x.
     */
    synchronized void slideTo(int newX, int duration) {
        animators.get(Property.X).reset()
                .setStartValue(x).setEndValue(newX).startWithCallback(duration, null);
    }

    @Override
    void onDraw(Canvas canvas) {
        canvas.drawColor(Color.argb(x * alpha / 255, 0, 0, 0));
    }
}
