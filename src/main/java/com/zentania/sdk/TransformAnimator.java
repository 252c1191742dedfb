/*
 * Drives an on-screen element's x, y, alpha and scale through five PropertyTweens kept in a
 * Hashtable keyed by Property constants. The tweens report their lifecycle to one shared
 * ValueTracker. Its callbacks update the stopped and needsUpdate flags and post listener
 * notifications on the Scheduler, and each notification refreshes the state with
 * updateState(false) before the listener is called. A frame calls updateState(true), which steps
 * the running tweens, copies their values into the fields through setProperty, runs onStateChanged
 * and reports whether draw is needed; draw then clears drawPending. The inner Dispatcher sends
 * size, visibility and position to the listener only when the value differs from the one it last
 * sent.
 */
package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.Hashtable;

/**
 * Base for an on-screen element whose x, y, alpha and scale are driven by one PropertyTween per
 * property. The drawPending flag means a draw is needed, needsRedraw means onStateChanged must run, and
 * needsUpdate lets advance() step the tweens.
 */
abstract class TransformAnimator {
    /**
     * The constants double as Hashtable keys and as the property argument of tracker callbacks.
     * NONE has no tween, so getPropertyName gives "NA" for it and setProperty ignores it.
     */
    class Property {
        public static final int NONE = 0;
        public static final int X = 1;
        public static final int Y = 2;
        public static final int SCALE_X = 3;
        public static final int SCALE_Y = 4;
        public static final int ALPHA = 5;
    }

    protected int              x;
    protected int              y;
    protected int              alpha;
    protected float            scaleX;
    protected float            scaleY;
    protected int              viewWidth;
    protected int              viewHeight;
    protected boolean          stopped;
    /**
     * The onAnimationStart and onAnimationEnd posts both use this one token.
     */
    private Object             lock           = new Object();                   // token passed with unique posts
    protected boolean          needsUpdate;
    protected final Context    context;
    protected long             startTime;
    protected long             lastUpdateTime;
    protected Interpolator     interpolator;
    protected Scheduler scheduler;
    protected ValueTracker     valueTracker;
    protected Listener         listener;
    /**
     * Both start at 1, so the first setScreenSize call with any other size sets needsRedraw.
     */
    protected int              screenHeight          = 1;
    protected int              screenWidth          = 1;
    protected Hashtable<Integer, PropertyTween> animators;
    protected Dispatcher             dispatcher;
    protected boolean                     needsRedraw;
    protected boolean                     drawPending;
    protected boolean                     visible;
    protected boolean                     destroyed;

    /**
     * Remembers the last values sent. The fields start at UNSET, Integer.MIN_VALUE, so the first
     * dispatch of any ordinary value goes through.
     */
    class Dispatcher {
        private static final int   UNSET  = Integer.MIN_VALUE;
        private Scheduler handler;
        private float              lastX  = UNSET;
        private float              lastY  = UNSET;
        private int                lastWidth  = UNSET;
        private int                lastHeight = UNSET;
        private int                lastVisibility = UNSET;

        Dispatcher(Scheduler handler) {
            this.handler = handler;
        }

        /**
         * width and height are copied into finals so the runnable reports the size seen at call
         * time, even if setSize runs again before it does. Nothing is remembered while no listener
         * is set, so the first dispatch after setListener is always sent.
         */
        void dispatchSize() {
            if (listener != null) {
                final int width = viewWidth;
                final int height = viewHeight;
                if (lastWidth != width || lastHeight != height) {
                    lastWidth = width;
                    lastHeight = height;
                    handler.postNow(new Runnable() {
                        @Override
                        public void run() {
                            updateState(false);
                            listener.onSizeChanged(TransformAnimator.this, width, height);
                        }
                    });
                }
            }
        }
        
        void dispatchVisibility() {
            if (listener != null) {
                // getVisibility returns only VISIBLE or INVISIBLE, so the listener's boolean is
                // true exactly for VISIBLE.
                final int visibility = getVisibility();
                if (lastVisibility != visibility) {
                    lastVisibility = visibility;
                    handler.postNow(new Runnable() {
                        @Override
                        public void run() {
                            listener.onVisibilityChanged(TransformAnimator.this, (visibility == View.VISIBLE));
                        }
                    });
                } else {
                    log("<40>" + getClass().getSimpleName() + "<41>" + getVisibility());
                }
            }
        }

        /**
         * <p/>
         * This method posts a runnable that updates the state of the animator first and then tells the listener,
         * so the listener finds the most updated state of the animator.
         */
        void dispatchPosition() {
            // Skipped while either axis is tweening, so the listener hears only resting positions;
            // onTrackerStop calls this again once both axes stop. A skipped call leaves lastX and
            // lastY at the last reported position.
            if (listener != null && !destroyed && !isXOrYRunning()) {
                final float posX = x;
                final float posY = y;
                if (lastX != posX || lastY != posY) {
                    log(getClass().getSimpleName() + "<42>" + lastX + "<38>" + lastY + "<43>" + posX + "<38>" + posY + "<2>");
                    lastX = posX;
                    lastY = posY;
                    handler.postNow(new Runnable() {
                        @Override
                        public void run() {
                            updateState(false);
                            // Checked again because a tween may start, or the element be
                            // destroyed, between the post and its run.
                            if (!destroyed && !isXOrYRunning()) {
                                listener.onPositionChanged(TransformAnimator.this, (int) posX, (int) posY);
                            } else if (destroyed) {
                                log("<44>");
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * x and y start at 0, alpha at 255 and both scales at 1. All three flags start true, so the
     * first updateState runs onStateChanged and the first frame draws.
     */
    TransformAnimator(final Context context, Scheduler handler) {
        this.context = context;
        alpha = 255;
        scaleX = 1;
        scaleY = 1;

        needsUpdate = true;

        drawPending = true;
        needsRedraw = true;

        visible = true;
        stopped = false;
        startTime = System.currentTimeMillis();
        lastUpdateTime = startTime;
        interpolator = new DecelerateInterpolator(1f);
        this.scheduler = handler;
        dispatcher = new Dispatcher(this.scheduler);
        // Forwards each tracker callback, moving the property to the first argument of the
        // handlers below.
        valueTracker = new ValueTracker(scheduler) {
            @Override
            public void onStart(float startValue, float endValue, int property) {
                onTrackerStart(property, startValue, endValue);
            }

            @Override
            public void onBegin(float startValue, float endValue, int property) {
                onTrackerBegin(property, startValue, endValue);
            }

            @Override
            public void onStop(float startValue, float endValue, int property) {
                onTrackerStop(property, startValue, endValue);
            }

            @Override
            public void onRepeat(float startValue, float endValue, int property) {
                onTrackerRepeat(property, startValue, endValue);
            }
        };

        animators = new Hashtable<Integer, PropertyTween>();
        // Each tween is seeded with its field's current value; all five share the one interpolator
        // and the one valueTracker.
        animators.put(Property.X, new PropertyTween(interpolator, Property.X, valueTracker).setCurrentValue(x));
        animators.put(Property.Y, new PropertyTween(interpolator, Property.Y, valueTracker).setCurrentValue(y));
        animators.put(Property.ALPHA, new PropertyTween(interpolator, Property.ALPHA, valueTracker).setCurrentValue(alpha));
        animators.put(Property.SCALE_X, new PropertyTween(interpolator, Property.SCALE_X, valueTracker).setCurrentValue(scaleX));
        animators.put(Property.SCALE_Y, new PropertyTween(interpolator, Property.SCALE_Y, valueTracker).setCurrentValue(scaleY));
    }

    /**
     * Setting needsUpdate lets the next updateState(true) step the tweens through advance.
     */
    private synchronized void onTrackerStart(int property, final float startValue, final float endValue) {
        log("<24>" + getPropertyName(property) + "<25>" + startValue + "<26>" + endValue + "<27>");
        stopped = false;
        needsUpdate = true;
    }

    private synchronized void onTrackerBegin(int property, final float startValue, final float endValue) {
        log("<28>" + getPropertyName(property) + "<25>" + startValue + "<26>" + endValue + "<27>");
        if (!destroyed && listener != null) {
            // onAnimationStart is posted only for X or Y and only through the shared lock token,
            // while onValueChanged below is posted for every property.
            if (property == Property.X || property == Property.Y) {
                scheduler.postUnique(new Runnable() {
                    @Override
                    public void run() {
                        if (!destroyed) {
                            updateState(false);
                            listener.onAnimationStart(TransformAnimator.this);
                        } else {
                            log("<29>");
                        }
                    }
                }, lock);
            }
            scheduler.post(new Runnable() {
                @Override
                public void run() {
                    if (!destroyed) {
                        updateState(false);
                        listener.onValueChanged(TransformAnimator.this, startValue, endValue, property);
                    } else {
                        log("<30>");
                    }
                }
            });
        }
    }

    private synchronized void onTrackerStop(int property, final float startValue, final float endValue) {
        log("<31>" + getPropertyName(property) + "<25>" + startValue + "<26>" + endValue + "<27>");
        stopped = true;
        // stopped ends up true only if no tween is started. needsUpdate then stays true
        // exactly while at least one tween is still started.
        for (PropertyTween p : animators.values()) {
            stopped &= !p.started;
        }
        needsUpdate = !stopped;
        if (!destroyed && listener != null) {
            // onAnimationEnd is posted only once neither X nor Y is started. dispatchPosition then
            // reports where the element came to rest.
            if ((property == Property.X || property == Property.Y) && !isXOrYRunning()) {
                scheduler.postUnique(new Runnable() {
                    @Override
                    public void run() {
                        if (!destroyed && !isXOrYRunning()) {
                            updateState(false);
                            listener.onAnimationEnd(TransformAnimator.this);
                        } else if (destroyed) {
                            log("<32>");
                        }
                    }
                }, lock);
                dispatcher.dispatchPosition();
            }
            // The state is updated before the listener hears about the stop.
            scheduler.post(new Runnable() {
                @Override
                public void run() {
                    if (!destroyed) {
                        updateState(false);
                        listener.onValueUpdated(TransformAnimator.this, startValue, endValue, property);
                    } else {
                        log("<33>");
                    }
                }
            });
            // Each stop also checks for idle, since this may have been the last running tween.
            dispatchIdle();
        }
    }

    /**
     * For X or Y, once neither axis is started, a repeat takes the full stop path, so
     * onAnimationEnd and the position report happen as for a stop.
     */
    private synchronized void onTrackerRepeat(int property, final float startValue, final float endValue) {
        log("<34>" + getPropertyName(property) + "<25>" + startValue + "<26>" + endValue +
                "<27>");
        if (!destroyed) {
            if ((property == Property.X || property == Property.Y) && !isXOrYRunning()) {
                onTrackerStop(property, startValue, endValue);
            }
            dispatchIdle();
        }
    }

    /**
     * Posts onIdle only when a listener is set and no tween is started, and checks again when the
     * post runs in case a tween started in between.
     */
    private void dispatchIdle() {
        if (listener != null && !isAnyRunning()) {
            scheduler.postNow(new Runnable() {
                @Override
                public void run() {
                    if (!destroyed && !isAnyRunning()) {
                        updateState(false);
                        listener.onIdle(TransformAnimator.this);
                    } else {
                        log("<35>");
                    }
                }
            });
        }
    }

    /**
     * Relies on the constructor having put tweens for X and Y; both are read under this object's
     * lock.
     */
    synchronized boolean isXOrYRunning() {
        return animators.get(Property.X).started || animators.get(Property.Y).started;
    }

    synchronized boolean isYRunning() {
        return animators.get(Property.Y).started;
    }

    synchronized boolean isXRunning() {
        return animators.get(Property.X).started;
    }

    /**
     * Returns true at the first started tween found, and false when none is started.
     */
    synchronized boolean isAnyRunning() {
        boolean running = false;
        for (PropertyTween p : animators.values()) {
            running = p.started;
            if (running) {
                break;
            }
        }
        return running;
    }

    synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Sets both flags, so the next updateState runs onStateChanged and a draw is requested.
     */
    protected synchronized void markDirty(int property) {
        drawPending = true;
        needsRedraw = true;
    }

    synchronized void setAlpha(int alphaValue) {
        // The alpha tween is reset and then seeded with the new value, so a later advance starts
        // from the value set here.
        animators.get(Property.ALPHA).reset().setCurrentValue(alphaValue);
        this.alpha = alphaValue;
        markDirty(Property.ALPHA);
    }

    synchronized void setX(int xValue) {
        animators.get(Property.X).reset().setCurrentValue(xValue);
        this.x = xValue;
        markDirty(Property.X);
        // The position report is dropped while the Y tween is still started, as dispatchPosition
        // skips any moving axis.
        dispatcher.dispatchPosition();
    }

    synchronized void setY(int yValue) {
        animators.get(Property.Y).reset().setCurrentValue(yValue);
        this.y = yValue;
        markDirty(Property.Y);
        dispatcher.dispatchPosition();
    }

    /**
     * Updates both axes and sends one position report instead of the two that setX and setY would
     * send.
     */
    synchronized void setPosition(int xValue, int yValue) {
        animators.get(Property.X).reset().setCurrentValue(xValue);
        animators.get(Property.Y).reset().setCurrentValue(yValue);
        this.y = yValue;
        this.x = xValue;
        markDirty(Property.X);
        markDirty(Property.Y);
        dispatcher.dispatchPosition();
    }

    /**
     * A tween that has begun gets a new end value; otherwise the position jumps straight to the
     * value through setX and setY. The tween's own monitor is held as well as this one.
     */
    synchronized void setPositionAnimated(int xValue, int yValue) {
        PropertyTween xAnimator = animators.get(Property.X);
        // Locks are taken in the order this object, then the tween. setX and setY dispatch too, so
        // up to three reports may be requested, and Dispatcher drops those that repeat the last
        // sent values.
        synchronized (xAnimator) {
            if (xAnimator.hasBegun()) {
                xAnimator.setEndValue(xValue);
            } else {
                setX(xValue);
            }
        }
        PropertyTween yAnimator = animators.get(Property.Y);
        synchronized (yAnimator) {
            if (yAnimator.hasBegun()) {
                yAnimator.setEndValue(yValue);
            } else {
                setY(yValue);
            }
        }
        markDirty(Property.X);
        markDirty(Property.Y);
        dispatcher.dispatchPosition();
    }

    synchronized void animateTo(int xValue, int yValue) {
        // Tests started, not hasBegun as setPositionAnimated does. When either axis is started,
        // both get new end values, even an axis that is not moving.
        if (!isXOrYRunning()) {
            setPosition(xValue, yValue);
        } else {
            animators.get(Property.X).setEndValue(xValue);
            animators.get(Property.Y).setEndValue(yValue);
            markDirty(Property.X);
            markDirty(Property.Y);
            dispatcher.dispatchPosition();
        }
    }

    /**
     * Resets both tweens without touching x, y or dispatching a position.
     */
    synchronized void finishXY() {
        animators.get(Property.X).reset();
        animators.get(Property.Y).reset();
    }

    synchronized void setScaleX(float scaleX) {
        animators.get(Property.SCALE_X).reset().setCurrentValue(scaleX);
        this.scaleX = scaleX;
        markDirty(Property.SCALE_X);
    }

    synchronized void setScaleY(float scaleY) {
        animators.get(Property.SCALE_Y).reset().setCurrentValue(scaleY);
        this.scaleY = scaleY;
        markDirty(Property.SCALE_Y);
    }

    /**
     * Any value other than View.VISIBLE hides the element, GONE included. drawPending is set only when
     * visibility actually flips, but the dispatch runs every time.
     */
    final synchronized void setVisibility(int visibility) {
        log("<36>" + visibility + "<2>");
        boolean shouldShow = visibility == View.VISIBLE;
        if (visible != shouldShow) {
            visible = shouldShow;
            drawPending = true;
        }
        // Called even when visibility is unchanged; Dispatcher then only logs.
        dispatcher.dispatchVisibility();
    }

    /**
     * Only stores the size and notifies; neither drawPending nor needsRedraw is set here.
     */
    final synchronized void setSize(int width, int height) {
        log("<37>" + width + "<38>" + height + "<2>");
        viewWidth = width;
        viewHeight = height;
        dispatcher.dispatchSize();
    }

    synchronized int getAlpha() {
        return alpha;
    }

    synchronized int getX() {
        return x;
    }

    synchronized int getY() {
        return y;
    }

    synchronized int getViewWidth() {
        return viewWidth;
    }

    synchronized int getViewHeight() {
        return viewHeight;
    }

    synchronized int getVisibility() {
        return visible ? View.VISIBLE : View.INVISIBLE;
    }

    /**
     * Lets a caller clear or force the draw flag without touching needsRedraw.
     */
    synchronized void setDirty(boolean drawPending) {
        this.drawPending = drawPending;
    }

    /**
     * Returns the tween's target while it runs, or when end is true and it has begun. Otherwise
     * returns the current x.
     */
    synchronized int getAnimatedX(boolean end) {
        PropertyTween xAnimator = animators.get(Property.X);
        synchronized (xAnimator) {
            if ((end && xAnimator.hasBegun()) || xAnimator.started) {
                // The cast truncates, so an end value of 12.7 gives 12.
                return (int) xAnimator.endValue;
            } else {
                return x;
            }
        }
    }

    synchronized int getAnimatedY(boolean end) {
        PropertyTween yAnimator = animators.get(Property.Y);
        synchronized (yAnimator) {
            if ((end && yAnimator.hasBegun()) || yAnimator.started) {
                return (int) yAnimator.endValue;
            } else {
                return y;
            }
        }
    }

    /**
     * onStateChanged is scheduled only when the size changes, but a draw is requested on every
     * call.
     */
    synchronized void setScreenSize(int width, int height) {
        if (screenWidth != width || screenHeight != height) {
            screenWidth = width;
            screenHeight = height;
            needsRedraw = true;
        }
        drawPending = true;
    }

    synchronized void animateAlpha(int endAlpha, int duration) {
        animateAlpha(endAlpha, duration, null);
    }

    synchronized void animateAlphaFrom(float startAlpha, float endAlpha, int duration) {
        animateAlphaFrom(startAlpha, endAlpha, duration, null);
    }

    /**
     * Starts the fade from the current alpha field.
     */
    synchronized void animateAlpha(final float endAlpha, final int duration, final AnimationCallback callback) {
        animateAlphaFrom(alpha, endAlpha, duration, callback);
    }

    synchronized void animateAlphaFrom(final float startValue, final float endValue, final int duration, final AnimationCallback callback) {
        // The alpha tween is reset, given its start and end, paused, and then started; callback
        // may be null through the shorter overloads.
        animators.get(Property.ALPHA).reset().setStartValue(startValue).setEndValue(endValue).pause().startWithCallback(duration, callback);
    }

    synchronized void animateAlphaDelayed(final int startAlpha, final int endAlpha, final int duration, final int delay, final AnimationCallback callback) {
        // restart on the paused alpha tween serves only as a delay. When its onEnd fires, whatever
        // byAnimation is, the tween is reset and the real fade from startAlpha to endAlpha starts
        // with the caller's callback.
        animators.get(Property.ALPHA).pause().restart(delay, new AnimationCallback(scheduler) {
            @Override
            void onEnd(boolean byAnimation) {
                animators.get(Property.ALPHA).reset().setStartValue(startAlpha).setEndValue(endAlpha).startWithCallback(duration, callback);
            }
        });
    }

    /**
     * Cancels every tween but keeps the listener, unlike clearListener.
     */
    synchronized void cancelAll() {
        for (PropertyTween p : animators.values()) {
          p.cancel();
        }
    }

    synchronized void cancelXY() {
        animators.get(Property.X).cancel();
        animators.get(Property.Y).cancel();
    }

    /**
     * Runnables already posted test destroyed when they run, so setting it stops queued listener
     * calls from reaching the listener.
     */
    synchronized void setDestroyed(boolean destroyed) {
        this.destroyed = destroyed;
    }

    /**
     * These getters truncate the tween's float start or end value to int.
     */
    protected synchronized int getTargetX() {
        return (int) animators.get(Property.X).endValue;
    }

    protected synchronized int getTargetY() {
        return (int) animators.get(Property.Y).endValue;
    }

    protected synchronized int getTargetAlpha() {
        return (int) animators.get(Property.ALPHA).endValue;
    }

    protected synchronized int getStartX() {
        return (int) animators.get(Property.X).startValue;
    }

    protected synchronized int getStartY() {
        return (int) animators.get(Property.Y).startValue;
    }

    protected synchronized int getStartAlpha() {
        return (int) animators.get(Property.ALPHA).startValue;
    }

    /**
     * Int fields truncate; for example an alpha of 127.9 is stored as 127. Unknown properties,
     * NONE included, change nothing.
     */
    protected synchronized void setProperty(int property, float value) {
        switch (property) {
            case Property.X:
                x = (int) value;
                break;
            case Property.Y:
                y = (int) value;
                break;
            case Property.SCALE_X:
                scaleX = value;
                break;
            case Property.SCALE_Y:
                scaleY = value;
                break;
            case Property.ALPHA:
                alpha = (int) value;
                break;
            default:
                break;
        }
    }

    protected String getPropertyName(int property) {
        String name;
        switch (property) {
            case Property.X:
                name = "X";
                break;
            case Property.Y:
                name = "Y";
                break;
            case Property.SCALE_X:
                name = "Scale X";
                break;
            case Property.SCALE_Y:
                name = "Scale Y";
                break;
            case Property.ALPHA:
                name = "Alpha";
                break;
            default:
                name = "NA";
                break;
        }
        return name;
    }

    synchronized void clearListener() {
        listener = null;
        // The listener is dropped and the scheduler's cancelAll runs in the same locked step.
        scheduler.cancelAll();
    }

    void log(String message) {
        ZentaniaHelper.logWithTag("<39>", message);
    }

    /**
     * With forceUpdate false, as in every listener post, tweens are not stepped and only a pending
     * onStateChanged runs. With true and needsUpdate set, advance may set drawPending and
     * needsExtraUpdate may force onStateChanged. needsRedraw is cleared after onStateChanged, so
     * it runs once per request.
     */
    protected synchronized final boolean updateState(boolean forceUpdate) {
        if (needsUpdate && forceUpdate) {
            drawPending |= advance();
            needsRedraw |= needsExtraUpdate();
        }
        if (needsRedraw) {
            onStateChanged();
            needsRedraw = false;
        }
        return drawPending;
    }

    protected synchronized void onStateChanged() {
    }

    /**
     * Subclass hook: returning true makes updateState(true) run onStateChanged after the tweens
     * are stepped.
     */
    protected boolean needsExtraUpdate() {
        return false;
    }

    /**
     * Only started tweens are stepped, and only when needsUpdate is set; the result tells
     * updateState whether anything moved.
     */
    protected synchronized boolean advance() {
        boolean updated = false;
        if (needsUpdate) {
            for (Integer property : animators.keySet()) {
                PropertyTween anim = animators.get(property);
                if (anim.started) {
                    updated |= anim.update();
                    if (updated) {
                        setProperty(property, anim.currentValue);
                    }
                }
            }
        }
        return updated;
    }

    /**
     * Canvas state is saved and restored around onDraw, so transforms a subclass applies do not
     * leak. drawPending is cleared even when nothing was drawn because the element is hidden.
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
     * Runs only while visible, between the canvas save and restore in draw.
     */
    void onDraw(Canvas canvas) {
        // Empty by default
    }

    /**
     * Each callback is delivered through a Scheduler post that calls updateState(false) first, so
     * the animator's state is already refreshed when the listener reads it.
     */
    interface Listener {
        public void onVisibilityChanged(TransformAnimator animator, boolean visible);

        public void onPositionChanged(TransformAnimator animator, int x, int y);

        public void onAnimationStart(TransformAnimator animator);

        public void onAnimationEnd(TransformAnimator animator);

        public void onValueChanged(TransformAnimator animator, float startValue, float endValue, int type);

        public void onValueUpdated(TransformAnimator animator, float startValue, float endValue, int type);

        public void onIdle(TransformAnimator animator);

        public void onSizeChanged(TransformAnimator animator, int width, int height);

        public void onMessage(TransformAnimator animator, String message, int code);
    }
}
