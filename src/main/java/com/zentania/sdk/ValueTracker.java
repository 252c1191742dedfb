package com.zentania.sdk;

/**
 * Turns tween events into posts on the Scheduler, so the on* handlers run from the scheduler's
 * queue and never inside the caller that raised the event.
 */
abstract class ValueTracker {
    private Scheduler handler;

    ValueTracker(Scheduler handler) {
        this.handler = handler;
    }

    protected abstract void onStart(float startTime, float endTime, int type);

    protected abstract void onEnd(float startTime, float endTime, int property);

    protected abstract void onStop(float startTime, float endTime, int type);

    protected abstract void onRepeat(float startTime, float endTime, int type);

    /**
     * The float arguments carry a tween's start and end values, and arg carries the Property
     * constant.
     */
    void postStart(final float startTime, final float endTime, final int arg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onStart(startTime, endTime, arg);
            }
        });
    }

    void postEnd(final float startTime, final float endTime, final int arg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onEnd(startTime, endTime, arg);
            }
        });
    }

    void postStop(final float startTime, final float endTime, final int arg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onStop(startTime, endTime, arg);
            }
        });
    }

    void postRepeat(final float startTime, final float endTime, final int arg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onRepeat(startTime, endTime, arg);
            }
        });
    }
}
