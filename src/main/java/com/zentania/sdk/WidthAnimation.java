package com.zentania.sdk;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

/**
 * An animation that controls the view's width.
 * Handles the "expand and collapse" functionality of the sidebar.
 */
class WidthAnimation extends Animation {
    private final View view;
    private int targetWidth;
    private boolean expanding;

    /**
     * Initializes the expand / collapse animation.
     * @param view The view to change the width.
     * @param targetWidth The full width of the view.
     */
    WidthAnimation(View view, int targetWidth) {
        this.view = view;
        this.targetWidth = targetWidth;
        setInterpolator(new DecelerateInterpolator(1.0f));
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        int newWidth;
        // Width follows the interpolated fraction; e.g. a target of 300 at 0.5 gives 150. A
        // collapse runs the same range backwards, from 300 to 0.
        if (expanding) {
            newWidth = (int) (targetWidth * interpolatedTime);
        } else {
            newWidth = (int) (targetWidth * (1 - interpolatedTime));
        }
        // The view must already have layout params, because the width is written straight into
        // them.
        view.getLayoutParams().width = newWidth;
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    @Override
    public void setStartTime(long startTimeMillis) {
        super.setStartTime(startTimeMillis);

        long startOffset = Math.max(0, getStartOffset());
        // Resumes from the current width by turning the fraction already covered into a negative
        // start offset. For example, expanding from 120 of 300 with a 500 ms duration gives -200
        // ms, and collapsing from 240 gives -100 ms. expand() or collapse() must be called before
        // the animation starts.
        if (expanding && view.getLayoutParams().width != 0) {
            float coveredFraction = 1 - ((float) (targetWidth - view.getLayoutParams().width) / targetWidth);
            startOffset = -(long) (coveredFraction * getDuration()); // subtracts the time already running from the 0 width animation
        } else if (!expanding && view.getLayoutParams().width != targetWidth) {
            startOffset = -(long)((float)(targetWidth - view.getLayoutParams().width) / targetWidth * getDuration());
        }
        setStartOffset(startOffset);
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
