/*
 * The owner drives the tween by calling update() repeatedly. Each call moves currentValue along
 * the interpolated curve once startTime has passed, and reports whether the value changed.
 * startTimed schedules a run after stopping any current one. Reaching endTime calls finish;
 * cancel, reset and stopCurrent end a run early. Each path notifies the optional AnimationCallback
 * at most once before clearing it.
 */
package com.zentania.sdk;

import android.view.animation.Interpolator;

/**
 * Animates one float from startValue to endValue over duration ms through the interpolator. It
 * reports start, begin, stop and repeat to the listener, tagged with id. All state access is
 * synchronized on the instance.
 */
class PropertyTween {

    /**
     * endValue minus startValue, kept current by both value setters through updateDelta.
     */
    protected float delta;
    protected float startValue;
    protected float endValue;
    protected float currentValue;

    protected boolean begun;
    protected boolean started;
    /**
     * Set by construction or by setCurrentValue, reported by the next update, then cleared.
     */
    protected boolean changed;
    protected boolean paused;

    /**
     * Wall-clock milliseconds; startTime already includes the delay.
     */
    protected long startTime;
    protected long delay;
    protected long endTime;

    protected int duration;
    protected int id;

    /**
     * When set, reset() makes the last current value the new start, so the next run continues from
     * wherever the previous one stopped.
     */
    boolean reversed = false;
    protected Interpolator interpolator;
    protected ValueTracker listener;

    private AnimationCallback callback;

    PropertyTween(Interpolator interpolator, int id, ValueTracker listener) {
        this.interpolator = interpolator;
        this.id = id;
        this.listener = listener;
        changed = true;
    }

    protected synchronized PropertyTween setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    protected synchronized PropertyTween pause() {
        paused = true;
        return this;
    }

    protected synchronized PropertyTween setStartValue(float startValue) {
        this.startValue = startValue;
        currentValue = startValue;
        updateDelta();

        return this;
    }

    protected synchronized PropertyTween setEndValue(float endValue) {
        this.endValue = endValue;
        updateDelta();

        return this;
    }

    private void updateDelta() {
        delta = endValue - startValue;
    }

    protected synchronized PropertyTween setCurrentValue(float currentValue) {
        // Only a differing value marks a change; |= keeps an earlier change that update has not
        // yet reported.
        changed |= Float.compare(this.currentValue, currentValue) != 0;
        this.currentValue = currentValue;

        return this;
    }

    synchronized PropertyTween start(int duration) {
        return startTimed(duration, 0, null);
    }

    synchronized PropertyTween startWithCallback(int duration, AnimationCallback callback) {
        return startTimed(duration, 0, callback);
    }

    /**
     * At now=1000 with delay 200 and duration 300, startTime is 1200 and endTime 1500. postStart
     * fires right away, while postBegin waits for an update at or after 1200.
     */
    synchronized PropertyTween startTimed(int duration, int delay, AnimationCallback callback) {
        stopCurrent();

        started = true;
        this.callback = callback;
        this.duration = duration;
        this.delay = delay;
        startTime = System.currentTimeMillis() + delay;
        endTime = startTime + duration;

        listener.postStart(startValue, endValue, id);

        return this;
    }

    synchronized boolean hasBegun() {
        return begun;
    }

    /**
     * Duration 0 makes the first update after the delay jump straight to endValue and finish.
     */
    synchronized PropertyTween restart(int delay, AnimationCallback callback) {
        reset();
        startTimed(0, delay, callback);

        return this;
    }

    /**
     * The callback receives true. postStop is sent only if the run was still marked started.
     */
    private synchronized PropertyTween finish() {
        boolean startedWhenCalled = started;

        if (callback != null) {
            callback.onAnimationEnd(true);
            callback = null;
        }

        resetTimes();

        if (startedWhenCalled) {
            listener.postStop(startValue, endValue, id);
        }

        return this;
    }

    /**
     * A started run gives the callback false and sends postRepeat. An unstarted one gets
     * onAnimationDiscarded and no listener event.
     */
    synchronized PropertyTween cancel() {
        boolean startedWhenCalled = started;

        if (callback != null) {
            if (startedWhenCalled) {
                callback.onAnimationEnd(false);
            } else {
                callback.onAnimationDiscarded();
            }
            callback = null;
        }

        resetTimes();

        if (startedWhenCalled) {
            listener.postRepeat(startValue, endValue, id);
        }

        return this;
    }

    private synchronized void resetTimes() {
        startTime = endTime = System.currentTimeMillis();
        started = false;
        begun = false;
    }

    /**
     * A callback left from an unstarted schedule is discarded, so it never fires for the new run.
     */
    private synchronized void stopCurrent() {
        if (started) {
            cancel();
        } else if (callback != null) {
            callback.onAnimationDiscarded();
            callback = null;
        }

        resetTimes();
    }

    synchronized PropertyTween reset() {
        stopCurrent();
        paused = false;

        if (reversed) {
            startValue = currentValue;
        }

        return this;
    }

    synchronized PropertyTween setReversed(boolean reversed) {
        this.reversed = reversed;
        return this;
    }

    /**
     * Returns true if the value changed externally since the last update, or moved during this
     * call. A paused tween is resumed here, on the next update after pause().
     */
    protected synchronized boolean update() {
        boolean result = changed;

        if (paused) {
            resume();
        }

        final long now = System.currentTimeMillis();

        if (started && startTime <= now) {
            // Set the first time the start time is reached, so postBegin fires once until
            // resetTimes() clears the flag.
            if (!begun) {
                begun = true;
                listener.postBegin(startValue, endValue, id);
            }

            long elapsed = (now - startTime);
            float dest;

            // With duration 300 and elapsed 150, the fraction is 0.5 and the value is startValue +
            // interpolation(0.5) * delta. A zero duration, or now at or past endTime, jumps to
            // endValue.
            if ((now < endTime) && (duration > 0)) {
                float fraction = (elapsed / (float) duration);
                float factor = interpolator.getInterpolation(fraction);
                dest = startValue + (factor * this.delta);

            } else {
                dest = endValue;
                // finish clears started, so later updates leave currentValue alone until the next
                // start.
                finish();
            }

            result |= Float.compare(currentValue, dest) != 0;
            currentValue = dest;
        }

        changed = false;

        return result;
    }

    /**
     * Shifts both times by the time since the run was requested, startTime - delay. If started at
     * 1000 with no delay and duration 300, a resume at 1100 adds 100, giving startTime 1100 and
     * endTime 1400.
     */
    protected synchronized void resume() {
        long delta = System.currentTimeMillis() - (startTime - delay);
        startTime += delta;
        endTime += delta;

        paused = false;
    }

    void logMessage(String msg) {
        ZentaniaHelper.logWithTag("<45>", msg);
    }
}
