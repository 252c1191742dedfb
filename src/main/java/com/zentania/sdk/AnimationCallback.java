package com.zentania.sdk;

/**
 * Told by a PropertyTween when it ends. Tweens step on the render thread, so off the main thread
 * onEnd is posted to the scheduler; on the main thread it runs inline.
 */
abstract class AnimationCallback {
    private Scheduler scheduler;

    AnimationCallback(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Runs once the animation has come to its end.
     */
    abstract void onEnd(boolean natural);

    /**
     * The tween was reset or restarted before it ever started.
     */
    void onAnimationDiscarded() { }

    /**
     * natural is false when the tween was cancelled; onEnd is then not called.
     */
    void onAnimationEnd(final boolean natural) {
        if (!natural) {
            return;
        }
        if (!ZentaniaHelper.isOnMainThread()) {
            scheduler.post(new Runnable() {
                @Override
                public void run() {
                    onEnd(natural);
                }
            });
        } else {
            onEnd(natural);
        }
    }
}
