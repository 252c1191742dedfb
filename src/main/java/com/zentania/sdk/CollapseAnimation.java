/*
 * Animates a view's layout width between zero and targetWidth, growing after expand() and
 * shrinking after collapse(), so the direction must be set before the run starts. Each frame
 * writes the width into the view's existing layout params and requests a layout. setStartTime
 * shifts the start so that a run begun from a partial width picks up from there.
 */
package com.zentania.sdk;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

class CollapseAnimation extends Animation {
    private final View target;
    private int targetWidth;
    private boolean expanding;

    public CollapseAnimation(View target, int targetWidth) {
        this.target = target;
        this.targetWidth = targetWidth;
        setInterpolator(new DecelerateInterpolator(1.0f));
    }

    @Override
    protected void applyTransformation(final float interpolatedTime, final Transformation t) {
        final int newWidth;
        if (expanding) {
            newWidth = (int) ( targetWidth * interpolatedTime );
        } else {
            newWidth = (int) ( targetWidth * (1 - interpolatedTime) );
        }

        // Assumes the target already has layout params; the same params object is edited on every
        // frame.
        target.getLayoutParams().width = newWidth;
        target.requestLayout();
    }

    @Override
    public void initialize(final int width, final int height, final int parentWidth, final int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    @Override
    public void setStartTime(long startTimeMillis) {
        super.setStartTime(startTimeMillis);
        long offset = Math.max(0, getStartOffset());

        // A negative offset makes the run start partway through. With targetWidth 300, current
        // width 150 and duration 400 ms, ratio is 0.5 and either direction gives an offset of -200
        // ms.
        if (expanding && target.getLayoutParams().width != 0) {
            final float ratio = (float)(targetWidth - target.getLayoutParams().width) / targetWidth;
            offset = -(long)((1 - ratio) * getDuration());
        } else if (!expanding && target.getLayoutParams().width != targetWidth) {
            final float ratio = (float)(targetWidth - target.getLayoutParams().width) / targetWidth;
            offset = -(long)((getDuration() * ratio));
        }

        setStartOffset(offset);
    }

    void expand() {
        expanding = true;
    }

    void collapse() {
        expanding = false;
    }

    int getTargetWidth() {
        return targetWidth;
    }
}
