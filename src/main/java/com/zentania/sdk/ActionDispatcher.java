package com.zentania.sdk;

/**
 * Forwards tween events to onStart, onStop and onUpdate by posting them to the runner instead of
 * calling them directly. The handlers therefore run later, on the runner's queue.
 */
abstract class ActionDispatcher {
    
    protected abstract void onStart(int positionCode);

    protected abstract void onStop(int positionCode);

    protected abstract void onUpdate(int positionCode);

    private ZentaniaHandler runner;

    ActionDispatcher(ZentaniaHandler runner) {
        this.runner = runner;
    }

    void postStart(final int positionCode) {
        runner.post(new Runnable() {
            public void run() {
                ActionDispatcher.this.onStart(positionCode);
            }
        });
    }

    void postStop(final int positionCode) {
        runner.post(new Runnable() {
            public void run() {
                ActionDispatcher.this.onStop(positionCode);
            }
        });
    }

    void postUpdate(final int positionCode) {
        runner.post(new Runnable() {
            public void run() {
                ActionDispatcher.this.onUpdate(positionCode);
            }
        });
    }
}
