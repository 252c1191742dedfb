/*
 * Turns tween lifecycle events into calls to four abstract handlers. Each post method captures its
 * arguments in a Runnable and queues it on the Scheduler given to the constructor, so the handler
 * runs later through the Scheduler and not inside the caller.
 */
package com.zentania.sdk;

abstract class ValueTracker {
    private Scheduler scheduler;

    ValueTracker(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Handlers receive the values captured when the event was posted, not values read when they
     * run.
     */
    protected abstract void onStart(float startValue, float endValue, int property);

    protected abstract void onBegin(float startValue, float endValue, int property);

    protected abstract void onStop(float startValue, float endValue, int property);

    protected abstract void onRepeat(float startValue, float endValue, int property);

    /**
     * The float arguments carry a tween's start and end values, and property carries the Property
     * constant.
     */
    void postStart(final float startValue, final float endValue, final int property) {
        scheduler.post(new Runnable() {
            @Override
            public void run() {
                onStart(startValue, endValue, property);
            }
        });
    }

    void postBegin(final float startValue, final float endValue, final int property) {
        scheduler.post(new Runnable() {
            @Override
            public void run() {
                onBegin(startValue, endValue, property);
            }
        });
    }

    /**
     * A stop is queued like the other events, so it reaches onStop in the order the Scheduler runs
     * its posts.
     */
    void postStop(final float startValue, final float endValue, final int property) {
        scheduler.post(new Runnable() {
            @Override
            public void run() {
                onStop(startValue, endValue, property);
            }
        });
    }

    void postRepeat(final float startValue, final float endValue, final int property) {
        scheduler.post(new Runnable() {
            @Override
            public void run() {
                onRepeat(startValue, endValue, property);
            }
        });
    }
}
