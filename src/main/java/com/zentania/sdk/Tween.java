/*
 * Animates an int from startValue to endValue over a time window, computing the value only when
 * update is called. An ActionDispatcher is notified by id when a run starts, stops or is
 * cancelled. Each update maps elapsed time through the Interpolator, and once the window has
 * passed it snaps to endValue and calls end. A ThrottledTask callback is run with true on end and
 * false on cancel, then dropped.
 */
package com.zentania.sdk;

import android.view.animation.Interpolator;

class Tween
{
    protected int hostId;
    protected ActionDispatcher host;
    protected Interpolator interpolator;

    protected int startValue;
    protected int endValue;
    protected int duration;

    protected int currentValue;
    protected boolean changed;

    protected long startTime;
    protected long endTime;
    protected long lastUpdateTime;

    protected boolean running;
    protected boolean finished;
    protected boolean paused;

    private ThrottledTask callback;

    Tween(Interpolator interpolator, int id, ActionDispatcher host)
    {
        this.interpolator = interpolator;
        this.hostId = id;
        this.host = host;

        // Starts true, so the first update reports a change even if the value never moves.
        changed = true;
    }

    protected synchronized Tween setInterpolator(Interpolator interpolator)
    {
        this.interpolator = interpolator;
        return this;
    }

    protected synchronized Tween pause()
    {
        paused = true;
        return this;
    }

    protected synchronized Tween setStartValue(int startValue)
    {
        this.startValue = startValue;
        return this;
    }

    protected synchronized Tween setEndValue(int endValue)
    {
        this.endValue = endValue;
        return this;
    }

    protected synchronized Tween setCurrentValue(int currentValue)
    {
        // changed accumulates until update clears it, so a set made between updates is not lost.
        changed |= this.currentValue != currentValue;
        this.currentValue = currentValue;
        return this;
    }

    synchronized Tween start(int duration, ThrottledTask callback)
    {
        return startWithDelay(duration, 0, callback);
    }

    synchronized Tween startWithDelay(int duration, int delay, ThrottledTask callback)
    {
        // A running tween is cancelled first, so the old callback gets false and the host an
        // update before the new run begins.
        if (running)
            cancel();

        running = true;
        this.callback = callback;
        finished = false;
        this.duration = duration;

        startTime = System.currentTimeMillis() + delay;
        endTime = startTime + duration;

        host.postStart(hostId);

        return this;
    }

    synchronized Tween restart(int delay, ThrottledTask callback)
    {
        reset();
        // A zero duration puts endTime at startTime, so the first update after the delay jumps
        // straight to endValue and calls end.
        startWithDelay(0, delay, callback);
        return this;
    }

    synchronized Tween end()
    {
        boolean runningWhenCalled = running;

        if (null != callback)
        {
            callback.executeOrDefer(true);
            callback = null;
        }

        reset();

        if (runningWhenCalled)
            host.postStop(hostId);

        return this;
    }

    synchronized Tween cancel()
    {
        boolean runningWhenCalled = running;

        if (null != callback)
        {
            callback.executeOrDefer(false);
            callback = null;
        }

        reset();

        if (runningWhenCalled)
            host.postUpdate(hostId);

        return this;
    }

    synchronized Tween reset()
    {
        endTime = startTime = System.currentTimeMillis();
        running = false;
        finished = true;
        paused = false;
        callback = null;

        return this;
    }

    protected synchronized boolean update()
    {
        boolean changed = this.changed;

        if (paused)
            resumeTimes();

        long now = System.currentTimeMillis();

        // Nothing is computed before a delayed start or after the last update reached endTime.
        // Only a pending change flag is reported and cleared.
        if (startTime > now || lastUpdateTime >= endTime)
        {
            this.changed = false;
            return changed;
        }

        long tweenMillis = now - startTime;

        int newValue;
        if (now >= endTime)
        {
            newValue = endValue;
            end();
        }
        else
        {
            // With a linear interpolator, start 0, end 100, duration 200 and 50 ms elapsed give
            // position 0.25 and value 25. A zero duration never reaches this division, because now
            // is already at or past endTime.
            float position = (float) tweenMillis / duration;
            float factor = interpolator.getInterpolation(position);
            newValue = startValue + (int)(factor * (endValue - startValue));
        }

        changed |= currentValue != newValue;
        currentValue = newValue;
        // After end, endTime equals now, so recording lastUpdateTime here makes later updates take
        // the early return until the next start.
        lastUpdateTime = now;
        this.changed = false;
        return changed;
    }

    /**
     * Moves startTime to now and shifts endTime by the same amount, keeping the window's length
     * equal to the duration.
     */
    protected synchronized void resumeTimes()
    {
        long time = System.currentTimeMillis();
        long deltaTime = time - startTime;
        startTime += deltaTime;
        endTime += deltaTime;
        paused = false;
    }

    void logInfo(String message) {
        Utils.logMessage("<32>", message);
    }
}
