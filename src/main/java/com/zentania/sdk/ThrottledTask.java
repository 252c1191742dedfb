/*
 * Runs an action when an animation callback fires. onEnd always executes it directly, while
 * onAnimationEnd goes through executeOrDefer. There the action runs on the executor when called
 * off the main thread, and directly otherwise.
 */
package com.zentania.sdk;

abstract class ThrottledTask extends AnimationCallback {

    private ZentaniaHandler executor;

    private boolean deferrable;

    ThrottledTask(ZentaniaHandler executor) {
        super(null);
        this.executor = executor;
    }

    ThrottledTask allowDeferral() {
        deferrable = true;
        return this;
    }

    abstract void execute();

    void onSkipped() { }

    @Override
    void onEnd(boolean natural) {
        execute();
    }

    @Override
    void onAnimationEnd(boolean natural) {
        executeOrDefer(natural);
    }

    void executeOrDefer(boolean immediate) {
        boolean handled;

        // An unnatural end without allowDeferral runs nothing and does not call onSkipped.
        if (!immediate && !deferrable) {
            handled = true;
        }
        else
            handled = false;


        if (!handled && !Utils.isMainThread()) {
            handled = true;
            executor.post(new Runnable() {
                @Override
                public void run() {
                    execute();
                }
            });
        }

        if (!handled)
            execute();
    }

}
