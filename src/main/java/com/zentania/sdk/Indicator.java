/*
 * Animates one on-screen element's x, y and alpha through three Tweens, one per channel, stored in
 * a Hashtable keyed by the Channel constants. Tweens report start and stop through an
 * ActionDispatcher that posts onto uiRunner; handleStart and handleStop then recompute the running
 * state and post listener callbacks, skipping them once detached. Callers advance the tweens with
 * update(true), which copies each running tween's value into posX, posY or alpha, and then call
 * draw, which clears drawPending. Notifier sits between the setters and the Listener, so pivot,
 * visibility and position are reported only when they differ from the last report.
 */
package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.Hashtable;

abstract class Indicator {

    protected final Context context;

    protected int posX;
    protected int posY;
    protected int pivotX;
    protected int pivotY;
    protected boolean visible;

    protected long startTime;
    protected long lastTime;
    protected long lastUpdateTime;

    protected int alpha;

    /**
     * Start at 1 rather than 0, so the first setScreenSize with any other size marks the layout
     * dirty.
     */
    protected int screenWidth = 1;
    protected int screenHeight = 1;

    protected boolean animating;
    protected boolean drawPending;
    protected boolean layoutDirty;
    protected boolean stopped;
    protected boolean detached;
    protected Interpolator interpolator;
    
    protected ThrottledTask updater;
    /**
     * These ids serve both as the animators keys and as the channel numbers passed back through
     * ActionDispatcher, setValue and channelName.
     */
    class Channel {
        public static final int CHANNEL_X = 1;
        public static final int CHANNEL_Y = 2;
        public static final int CHANNEL_ALPHA = 3;
    }
    /**
     * Passed as the second argument of the clearAndPost calls in handleStart and handleStop, which
     * are the only places it is used.
     */
    private Object lock = new Object();
    protected Hashtable<Integer, Tween> animators;
    protected Listener listener;
    protected Notifier notifier;
    protected ZentaniaHandler uiRunner;

    /**
     * Starts with animating, drawPending and layoutDirty all set, so the first update reports a
     * redraw and runs clearLayoutDirty once.
     */
    Indicator(Context context, ZentaniaHandler uiRunner) {
        this.context = context;
        alpha = 0xff;
        animating = true;
        drawPending = true;
        layoutDirty = true;
        visible = true;
        stopped = false;
        startTime = System.currentTimeMillis();
        lastTime = startTime;
        interpolator = new DecelerateInterpolator(1);
        this.uiRunner = uiRunner;

        // uiRunner must be assigned before this point, because the Notifier and the dispatcher
        // below both capture it.
        notifier = new Notifier(this.uiRunner);

        // Routes each tween's start, stop and update events into the synchronized handle methods;
        // because the dispatcher posts them, they run from uiRunner's queue rather than inside the
        // tween's own call.
        ActionDispatcher actionDispatcher = new ActionDispatcher(this.uiRunner) {

            @Override
            protected void onStart(int channel) {
                handleStart(channel);
            }

            @Override
            protected void onStop(int channel) {
                handleStop(channel);
            }

            @Override
            protected void onUpdate(int channel) {
                handleUpdate(channel);
            }
        };

        animators = new Hashtable<Integer, Tween>();
        // posX and posY are still 0 here, so the X and Y tweens begin at 0 and the alpha tween at
        // 0xff.
        animators.put(Channel.CHANNEL_X, new Tween(interpolator, Channel.CHANNEL_X, actionDispatcher).setCurrentValue(posX));
        animators.put(Channel.CHANNEL_Y, new Tween(interpolator, Channel.CHANNEL_Y, actionDispatcher).setCurrentValue(posY));
        animators.put(Channel.CHANNEL_ALPHA, new Tween(interpolator, Channel.CHANNEL_ALPHA, actionDispatcher).setCurrentValue(alpha));
    }

    /**
     * Any channel start marks the indicator as animating again. An X or Y start also posts
     * onStarted, and every start posts onChannelStarted.
     */
    private synchronized void handleStart(final int channel) {
        log("<12>" + channelName(channel)
                + "<13>" + animators.get(channel).startValue
                + "<14>" + animators.get(channel).endValue + "<15>");
        stopped = false;
        animating = true;
        if (!detached) {
            if (channel == Channel.CHANNEL_X || channel == Channel.CHANNEL_Y) {
                uiRunner.clearAndPost(new Runnable() {
                    public void run() {
                        // detached is checked again inside each Runnable because setDetached may
                        // run between posting and execution.
                        if (!detached) {
                            update(false);
                            listener.onStarted(Indicator.this);
                        } else {
                            log("<16>");
                        }
                    }
                }, lock);
            }
            uiRunner.post(new Runnable() {
                public void run() {
                    if (!detached) {
                        update(false);
                        listener.onChannelStarted(Indicator.this, channel);
                    } else {
                        log("<17>");
                    }
                }
            });
        }
    }

    private synchronized void handleStop(final int channel) {
        log("<18>" + channelName(channel)
                + "<13>" + animators.get(channel).startValue
                + "<14>" + animators.get(channel).endValue + "<15>");
        // stopped ends true only when no tween is still running. For example, if X stops while
        // alpha is still fading, stopped is false and animating stays true.
        stopped = true;
        for (Tween tween : animators.values())
            stopped &= !tween.running;

        animating = !stopped;
        if (!detached) {
            if (channel == Channel.CHANNEL_X || channel == Channel.CHANNEL_Y) {
                // onStopped and the position report wait until both X and Y have stopped. If X
                // stops while Y is still running, only onChannelStopped is posted.
                if (!isMoving()) {
                    uiRunner.clearAndPost(new Runnable() {
                        public void run() {
                            if (!detached && !isMoving()) {
                                update(false);
                                listener.onStopped(Indicator.this);
                            } else if (detached)
                                log("<19>");
                        }
                    }, lock);
                    // Called right away rather than posted; Notifier itself skips the report while
                    // moving or when x and y match the last report.
                    notifier.notifyPositionChanged();
                }
            }
            uiRunner.post(new Runnable() {
                public void run() {
                    if (!detached) {
                        update(false);
                        listener.onChannelStopped(Indicator.this, channel);
                    } else {
                        log("<20>");
                    }
                }
            });
        }
    }

    private synchronized void handleUpdate(int channel) {
        log("<21>" + channelName(channel)
                + "<13>" + animators.get(channel).startValue
                + "<14>" + animators.get(channel).endValue + "<15>");
    }

    /**
     * Counts only X and Y, so a running alpha fade alone does not make the indicator moving;
     * isAnyMoving includes alpha.
     */
    synchronized boolean isMoving() {
        return animators.get(Channel.CHANNEL_X).running || animators.get(Channel.CHANNEL_Y).running;
    }

    synchronized boolean isYMoving() {
        return animators.get(Channel.CHANNEL_Y).running;
    }

    synchronized boolean isXMoving() {
        return animators.get(Channel.CHANNEL_X).running;
    }

    synchronized boolean isAnyMoving() {
        return animators.get(Channel.CHANNEL_X).running
               || animators.get(Channel.CHANNEL_Y).running
               || animators.get(Channel.CHANNEL_ALPHA).running;
    }

    synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The alpha tween is reset and given this value as its current value alongside the field, so
     * the two agree. Unlike the position setters, no listener notification follows.
     */
    synchronized void setAlpha(int alpha) {
        this.animators.get(Channel.CHANNEL_ALPHA).reset().setCurrentValue(alpha);
        this.alpha = alpha;
        drawPending = true;
        layoutDirty = true;
    }

    /**
     * Position setters mirror the value into the tween and then ask Notifier to report; the report
     * is dropped while X or Y is still running.
     */
    synchronized void setPosX(int x) {
        this.animators.get(Channel.CHANNEL_X).reset().setCurrentValue(x);
        this.posX = x;
        drawPending = true;
        layoutDirty = true;
        notifier.notifyPositionChanged();
    }

    synchronized void setPosY(int y) {
        this.animators.get(Channel.CHANNEL_Y).reset().setCurrentValue(y);
        this.posY = y;
        drawPending = true;
        layoutDirty = true;
        notifier.notifyPositionChanged();
    }

    /**
     * Sets both coordinates before notifying once, so the listener gets a single report instead of
     * one per axis.
     */
    synchronized void setPosition(int x, int y) {
        this.animators.get(Channel.CHANNEL_X).reset().setCurrentValue(x);
        this.animators.get(Channel.CHANNEL_Y).reset().setCurrentValue(y);
        this.posX = x;
        this.posY = y;
        drawPending = true;
        layoutDirty = true;
        notifier.notifyPositionChanged();
    }

    /**
     * Only View.VISIBLE counts as visible; GONE is stored as hidden and reads back from
     * getVisibility as INVISIBLE. Notifier is called even when nothing changed, and it
     * deduplicates on its own.
     */
    final synchronized void setVisibility(int visibility) {
        log("<22>" + visibility + "<23>");
        boolean isVisible = (visibility == View.VISIBLE);
        if (this.visible != isVisible) {
            this.visible = isVisible;
            drawPending = true;
        }
        notifier.notifyVisibilityChanged();
    }

    /**
     * Unlike the position setters, this marks neither drawPending nor layoutDirty.
     */
    final synchronized void setPivot(int pivotX, int pivotY) {
        log("<24>" + pivotX + "<25>" + pivotY + "<23>");
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        notifier.notifyPivotChanged();
    }

    synchronized int getAlpha() {
        return alpha;
    }

    synchronized int getPosX() {
        return posX;
    }

    synchronized int getPosY() {
        return posY;
    }

    synchronized int getPivotX() {
        return pivotX;
    }

    synchronized int getPivotY() {
        return pivotY;
    }

    synchronized int getVisibility() {
        return visible ? View.VISIBLE : View.INVISIBLE;
    }

    synchronized void setDrawPending(boolean on) {
        this.drawPending = on;
    }

    /**
     * Tweens advance only when forceUpdate is true; update(false) only settles a pending layout. The return
     * value tells the caller whether to redraw. draw() clears it.
     */
    protected final synchronized boolean update(boolean forceUpdate) {

        // With the default needsUpdate, layoutDirty stays true while X or Y runs, so
        // clearLayoutDirty runs on every advancing update during movement.
        if (animating && forceUpdate) {
            drawPending |= advanceAnimators();
            layoutDirty |= needsUpdate();
        }

        if (layoutDirty) {
            // Subclasses override clearLayoutDirty to do their layout. The flag is cleared here
            // afterwards anyway, so an override need not call super.
            clearLayoutDirty();
            layoutDirty = false;
        }

        return drawPending;
    }

    protected synchronized void clearLayoutDirty() {
        layoutDirty = false;
    }

    protected boolean needsUpdate() {
        return isMoving();
    }

    /**
     * needsUpdate accumulates with |=. Once one running tween reports a change, every running
     * tween visited after it has its value written back, even if its own update returned false.
     * Hashtable key order decides which tweens come later.
     */
    protected synchronized boolean advanceAnimators() {

        boolean needsUpdate = false;

        if (animating) {
            Tween current;
            for (Integer channel : animators.keySet()) {

                current = animators.get(channel);
                if (current.running) {
                    needsUpdate |= current.update();
                    if (needsUpdate)
                        this.setValue(channel, current.currentValue);
                }
            }
        }

        return needsUpdate;
    }

    /**
     * save and restore keep any canvas transform made in onDraw from leaking out. drawPending is
     * cleared even when the indicator is hidden, so update stops reporting a redraw for it.
     */
    protected final synchronized void draw(Canvas canvas) {

        if (visible) {
            canvas.save();
            onDraw(canvas);
            canvas.restore();
        }

        drawPending = false;
    }

    /**
     * The default draws nothing; subclasses supply the drawing, which draw wraps with canvas save
     * and restore.
     */
    void onDraw(Canvas canvas) {

    }

    /**
     * Layout is marked dirty only when the screen size changes; a redraw is always requested.
     */
    synchronized void setScreenSize(int width, int height) {
        if (this.screenWidth != width || this.screenHeight != height) {
            this.screenWidth = width;
            this.screenHeight = height;
            layoutDirty = true;
        }
        drawPending = true;
    }

    /**
     * Fades from the current alpha with no completion callback.
     */
    synchronized void animateAlpha(int targetAlpha, int duration) {
        animateAlpha(targetAlpha, duration, null);
    }

    synchronized void animateAlpha(int targetAlpha, int duration, ThrottledTask callback) {
        animateAlphaFrom(alpha, targetAlpha, duration, callback);
    }

    synchronized void animateAlphaFrom(int startAlpha, int targetAlpha, int duration) {
        animateAlphaFrom(startAlpha, targetAlpha, duration, null);
    }

    synchronized void animateAlphaFrom(int startAlpha, int targetAlpha, int duration, ThrottledTask callback) {
        this.animators.get(Channel.CHANNEL_ALPHA)
                .reset()
                .setStartValue(startAlpha)
                .setEndValue(targetAlpha)
                .start(duration, callback);
    }

    /**
     * The alpha tween is paused and, through restart with the delay, handed a ThrottledTask that
     * resets it and starts the fade from startAlpha to targetAlpha, passing callback on to start.
     * delay is not captured because only restart uses it.
     */
    synchronized void animateAlphaDelayed(final int startAlpha, final int targetAlpha,
                                          final int duration, int delay, final ThrottledTask callback) {
        this.animators.get(Channel.CHANNEL_ALPHA).pause()
                .restart(delay, new ThrottledTask(uiRunner) {
                    @Override
                    void execute() {
                        Indicator.this.animators.get(Channel.CHANNEL_ALPHA)
                                .reset()
                                .setStartValue(startAlpha)
                                .setEndValue(targetAlpha)
                                .start(duration, callback);
                    }
                });
    }

    synchronized void cancelAll() {
        for (Tween animator : animators.values()) animator.cancel();
    }

    /**
     * Leaves any alpha fade running.
     */
    synchronized void cancelXY() {
        this.animators.get(Channel.CHANNEL_X).cancel();
        this.animators.get(Channel.CHANNEL_Y).cancel();
    }

    /**
     * Runnables posted by handleStart, handleStop and notifyPositionChanged read this flag when
     * they run, so setting it drops their listener calls. Pivot and visibility callbacks do not
     * check it.
     */
    synchronized void setDetached(boolean detached) {
        this.detached = detached;
    }

    /**
     * Target and start getters read the tweens' end and start values, not the current posX, posY
     * or alpha.
     */
    protected synchronized int getTargetX() {
        return animators.get(Channel.CHANNEL_X).endValue;
    }

    protected synchronized int getTargetY() {
        return animators.get(Channel.CHANNEL_Y).endValue;
    }

    protected synchronized int getTargetAlpha() {
        return animators.get(Channel.CHANNEL_ALPHA).endValue;
    }

    protected synchronized int getStartX() {
        return animators.get(Channel.CHANNEL_X).startValue;
    }

    protected synchronized int getStartY() {
        return animators.get(Channel.CHANNEL_Y).startValue;
    }

    protected synchronized int getStartAlpha() {
        return animators.get(Channel.CHANNEL_ALPHA).startValue;
    }

    /**
     * Unknown channel ids are ignored.
     */
    protected synchronized void setValue(int channel, int value) {
        switch (channel) {
            case Channel.CHANNEL_X:
                posX = value;
                break;
            case Channel.CHANNEL_Y:
                posY = value;
                break;
            case Channel.CHANNEL_ALPHA:
                alpha = value;
                break;
        }
    }

    /**
     * Used in log text; any id outside the three channels yields NA.
     */
    protected static String channelName(int channel) {
        switch (channel) {
            case Channel.CHANNEL_X:
                return "X";
            case Channel.CHANNEL_Y:
                return "Y";
            case Channel.CHANNEL_ALPHA:
                return "Alpha";
        }
        return "NA";
    }

    void log(String msg) {
        Utils.logMessage("<26>", msg);
    }

    /**
     * Implementations receive these calls from Runnables posted on the ZentaniaHandler.
     */
    interface Listener {

        public void onVisibilityChanged(Indicator indicator, boolean isVisible);

        public void onPositionChanged(Indicator indicator, int x, int y);

        public void onStarted(Indicator bubble);

        public void onStopped(Indicator bubble);

        public void onChannelStarted(Indicator bubble, int channel);

        public void onChannelStopped(Indicator bubble, int channel);

        public void onPivotChanged(Indicator indicator, int pivotX, int pivotY);
    }

    /** Reports pivot, visibility and position to the listener only when they changed since the last report. */
    class Notifier {
        /**
         * Integer.MIN_VALUE marks a value that has never been reported, so the first call reports
         * any real value.
         */
        private static final int UNSET = Integer.MIN_VALUE;
        private ZentaniaHandler runner;
        private int lastX = UNSET;
        private int lastY = UNSET;
        private int lastPivotX = UNSET;
        private int lastPivotY = UNSET;
        private int lastVisibility = UNSET;

        Notifier(ZentaniaHandler runner) {
            this.runner = runner;
        }

        void notifyPivotChanged () {
            if (listener != null) {
                // Values are copied into finals so the posted callback reports them as they were
                // at notify time, even if the fields change before it runs.
                final int pivotX = Indicator.this.pivotX;
                final int pivotY = Indicator.this.pivotY;

                if (lastPivotX != pivotX || lastPivotY != pivotY) {
                    lastPivotX = pivotX;
                    lastPivotY = pivotY;

                    runner.clearAndPostImmediate(new Runnable() {
                        @Override
                        public void run() {
                            update(false);
                            listener.onPivotChanged(Indicator.this, pivotX, pivotY);
                        }
                    });
                }
            }
        }

        void notifyVisibilityChanged() {

            if (listener != null) {
                final int visibility = getVisibility();

                // An unchanged visibility is only logged, so repeated setVisibility calls with the
                // same value reach the listener once.
                if (lastVisibility != visibility) {
                    lastVisibility = visibility;
                    runner.clearAndPostImmediate(new Runnable() {
                        public void run() {
                            listener.onVisibilityChanged(Indicator.this, visibility == View.VISIBLE);
                        }
                    });
                } else {
                    log("<27>" + getClass().getSimpleName() + "<28>" + getVisibility());
                }
            }
        }

        void notifyPositionChanged() {
            if (listener != null && !detached) {
                // While X or Y is running there is no report and lastX and lastY stay untouched,
                // so the later call from handleStop sees the final position as new.
                if (!isMoving()) {

                    final int x = Indicator.this.posX;
                    final int y = Indicator.this.posY;

                    if (lastX != x || lastY != y) {
                        log(getClass().getSimpleName() + "<29>"
                                + lastX + "<25>" + lastY
                                + "<30>" + x + "<25>" + y + "<23>");
                        lastX = x;
                        lastY = y;
                        // update(false) settles any pending layout before the listener reads the
                        // indicator. The position callback is dropped if movement restarted or the
                        // indicator detached in the meantime.
                        runner.clearAndPostImmediate(new Runnable() {
                            public void run() {
                                update(false);
                                if (!detached && !isMoving()) {
                                    update(false);
                                    listener.onPositionChanged(Indicator.this, x, y);
                                } else if (detached)
                                    log("<31>");

                            }
                        });
                    }
                }
            }
        }
    }
}
