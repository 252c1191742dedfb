/*
 * Lets a tween report that a numbered channel started, stopped or updated without calling back
 * directly. Each post method wraps the matching abstract handler in a Runnable and posts it to the
 * ZentaniaHandler given at construction, so the subclass handler runs later from that handler's
 * queue.
 */
package com.zentania.sdk;

abstract class ActionDispatcher {
    
    protected abstract void onStart(int channel);

    protected abstract void onStop(int channel);

    protected abstract void onUpdate(int channel);

    private ZentaniaHandler runner;

    ActionDispatcher(ZentaniaHandler runner) {
        this.runner = runner;
    }

    void postStart(final int channel) {
        runner.post(new Runnable() {
            public void run() {
                ActionDispatcher.this.onStart(channel);
            }
        });
    }

    void postStop(final int channel) {
        runner.post(new Runnable() {
            public void run() {
                ActionDispatcher.this.onStop(channel);
            }
        });
    }

    void postUpdate(final int channel) {
        runner.post(new Runnable() {
            public void run() {
                ActionDispatcher.this.onUpdate(channel);
            }
        });
    }
}
