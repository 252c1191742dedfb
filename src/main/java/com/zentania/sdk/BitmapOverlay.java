package com.zentania.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * A simple renderer that shows a single bitmap image as an overlay.
 */
class BitmapOverlay extends TransformAnimator {
    /**
     * Owned once set: recycled by recycleOverlay and by clearListener.
     */
    Bitmap overlayBitmap;

    BitmapOverlay(Context context, Scheduler scheduler) {
        super(context, scheduler);
    }

    synchronized void setOverlayBitmap(Bitmap overlayBitmap) {
        this.overlayBitmap = overlayBitmap;
        this.drawPending = true;
    }

    synchronized void replaceOverlay(Bitmap overlayBitmap, boolean recyclePrevious) {
        // With recyclePrevious the previous bitmap is recycled before the swap, so the same bitmap
        // must not be passed back in that case.
        if (recyclePrevious) {
            recycleOverlay();
        }
        setOverlayBitmap(overlayBitmap);
    }

    @Override
    void onDraw(Canvas canvas) {
        if (overlayBitmap != null) {
            canvas.save();
            // Position comes from the tweens' current values, not from x and y.
            canvas.translate(animators.get(1).currentValue, animators.get(2).currentValue);
            canvas.drawBitmap(overlayBitmap, 0, 0, null);
            canvas.restore();
        }
    }

    synchronized void moveTo(int newX, int duration) {
        // Starts from the current x.
        moveToAnimated(x, newX, duration, null);
    }

    synchronized void moveToWithCallback(int newX, int duration, AnimationCallback cb) {
        moveToAnimated(x, newX, duration, cb);
    }

    synchronized void moveToAnimated(int startX, int endX, int duration, AnimationCallback cb) {
        PropertyTween tween = animators.get(1).reset()
                .setStartValue(startX).setEndValue(endX);
        if (endX == 0) {
            tween.pause();
        }
        tween.startWithCallback(duration, cb);
    }

    synchronized void recycleOverlay() {
        if (overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }
    }

    @Override
    synchronized void clearListener() {
        super.clearListener();
        recycleOverlay();
    }

    @Override
    void log(String message) {
        ZentaniaHelper.logWithTag("<21>", message);
    }
}
