package com.zentania.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A simple and thread-safe utility class to change the default invocation
 * mechanism of regular Runnable objects.<br/>
 * <br/>
 * This class, not only can be used to change the calling thread
 * of a Runnable block, but also provides new feature to improve
 * and control how they are executed.<br/>
 * <br/>
 * By default, usage of instances make sure that the code is running
 * on the main Looper.
 */
class Scheduler {

    /**
     * Null after release(). Every post method then returns false, and cancel does nothing.
     */
    private Handler handler;
    /**
     * Tokens of tasks posted through postKeyedDelayed that have not yet run. While an entry
     * exists, later posts with that token are dropped.
     */
    private Hashtable<Object, Object> pendingTasks;

    /**
     * Weak references, so the registry doesn't keep a scheduler alive. Only schedulers from
     * createTracked are listed, and only those are reached by destroyAll.
     */
    static List<WeakReference<Scheduler>> liveSchedulers = new ArrayList<WeakReference<Scheduler>>();

    /**
     * A factory method that creates a new instance of this class.
     * @return new instance of this class
     */
    static Scheduler createMain() {
        // always use main looper
        return new Scheduler(Looper.getMainLooper());
    }

    /**
     * Registers the scheduler for destroyAll and prunes collected entries on each call.
     */
    static Scheduler createTracked() {
        // always use main looper
        Scheduler scheduler = new Scheduler(Looper.getMainLooper());
        liveSchedulers.add(new WeakReference<Scheduler>(scheduler));
        pruneRefs();
        return scheduler;
    }

    /**
     * Constructs Scheduler with the main Looper.
     */
    public Scheduler() {
        handler = new Handler(Looper.getMainLooper());
        initPending();
    }

    /**
     * Constructs Scheduler with a custom Looper
     * @param looper Looper to be used
     */
    public Scheduler(Looper looper) {
        handler = new Handler(looper);
        initPending();
    }

    private void initPending() {
        pendingTasks = new Hashtable<Object, Object>();
    }

    /**
     * Causes the Runnable r to be executed by the underlying Looper.
     *
     * The runnable is added to the message queue.
     *
     * @param r The Runnable object that will be executed
     * @return true if the Runnable was successfully placed in to the message queue.  Otherwise, returns false, for example when this instance was destroyed.
     */
    public final synchronized boolean post(Runnable r){
        return handler != null ? handler.post(r) : false;
    }

    /**
     * Causes the Runnable r to be executed at the specified time by the underlying Looper.
     *
     *
     * The time-base is {@link android.os.SystemClock#uptimeMillis}.
     * Time spent in deep sleep will add an additional delay to execution.
     *
     *
     * @param r The Runnable object that will be executed
     *
     * @param uptimeMillis The absolute time at which the callback should run,
     *         using the {@link android.os.SystemClock#uptimeMillis} time-base.
     *
     * @return Returns true if the Runnable was successfully placed in to the
     *         message queue.  Returns false on failure, usually because the
     *         looper processing the message queue is exiting.  Note that a
     *         result of true does not mean the Runnable will be processed -- if
     *         the looper is quit before the delivery time of the message
     *         occurs then the message will be dropped.
     */
    public final synchronized boolean postAt(Runnable r, long uptimeMillis) {
        return handler != null ? handler.postAtTime(r, uptimeMillis) : false;
    }

    /**
     * Causes the Runnable r to be executed at the specified time by the underlying Looper.
     *
     *
     * The time-base is {@link android.os.SystemClock#uptimeMillis}.
     * Time spent in deep sleep will add an additional delay to execution.
     *
     *
     * @param r The Runnable object that will be executed
     * @param token The token to associate with this runnable.
     * @param uptimeMillis The absolute time at which the callback should run,
     *         using the {@link android.os.SystemClock#uptimeMillis} time-base.
     *
     * @return Returns true if the Runnable was successfully placed in to the
     *         message queue.  Returns false on failure, usually because the
     *         looper processing the message queue is exiting.  Note that a
     *         result of true does not mean the Runnable will be processed -- if
     *         the looper is quit before the delivery time of the message
     *         occurs then the message will be dropped.
     */
    public final synchronized boolean postAtWithToken(Runnable r, Object token, long uptimeMillis) {
        return handler != null ? handler.postAtTime(r, token, uptimeMillis) : false;
    }

    /**
     * Causes the Runnable r to be executed after the specified amount of time
     * elapses.<br/>
     * The runnable will be run on the thread to which this handler is attached.
     * The time-base is {@link android.os.SystemClock#uptimeMillis}.
     * Time spent in deep sleep will add an additional delay to execution.
     *
     * @param r The Runnable object that will be executed
     * @param delayMillis The delay (in milliseconds) until the Runnable will be executed.
     * @return true if the Runnable was successfully placed in to the
     *         message queue.  Otherwise, returns false, for example when this instance was destroyed.
     */
    public final synchronized boolean postDelayed(Runnable r, long delayMillis){
        return handler != null ? handler.postDelayed(r, delayMillis) : false;
    }

    /**
     * Posts the Runnable at the front of the queue, rather than at the end.
     * This will cause it to be executed before any other pending messages.  Use this with caution!
     *
     * @see {@link android.os.Handler#postAtFrontOfQueue(Runnable)}
     *
     * @param r The Runnable that will be executed.
     *
     * @return Returns true if the message was successfully placed in to the
     *         message queue.  Returns false on failure, usually because the
     *         looper processing the message queue is exiting.
     */
    public final synchronized boolean postAtFront(Runnable r){
        return handler != null ? handler.postAtFrontOfQueue(r) : false;
    }

    /**
     * Removes all pending callbacks and runnable's that are associated with the specified token object.
     *
     * @param token The object to with which associated runnables are removed.
     */
    public synchronized void cancel(Object token) {
        if (handler != null) {
            // The token must leave pendingTasks as well. Otherwise postOnce with this token would
            // keep returning true without posting.
            pendingTasks.remove(token);
            handler.removeCallbacksAndMessages(token);
        }
    }

    /**
     * Removes all pending callbacks and runnable's. Note that it uses null as the value
     *  for the object, which means it will cancel everything.
     */
    public synchronized void cancelAll() {
        if (handler != null) {
            pendingTasks.clear();
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Removes all pending callbacks and runnable's and nullifies
     * Handler reference.
     */
    public synchronized void destroy() {
        // Unlike destroyAll, this also removes the scheduler from the registry.
        release();
        unregister(this);
    }

    private synchronized void release() {
        cancelAll();
        handler = null;
    }

    //------------------------------------ Additional features --------------------------------------

    /**
     * Removes all pending operations with the same token and posts the task without delay
     * @param run Runnable to run
     * @param token The token to associate with this runnable
     * @return true if the Runnable was successfully placed in to the message queue.  Otherwise, returns false, for example when this instance was destroyed.
     */
    public synchronized boolean postUnique(@NotNull Runnable run, @NotNull Object token) {
        // Latest wins: any task pending under the token is replaced.
        cancel(token);
        return postKeyedToken(run, 0, token);
    }

    /**
     * Posts a runnable without delay, using its type as the token.
     * @param run Runnable to run
     * @return true if the Runnable was successfully placed in to the message queue.  Otherwise, returns false, for example when this instance was destroyed.
     */
    public synchronized boolean postNow(@NotNull Runnable run) {
        return postKeyed(run, 0);
    }

    /**
     * Posts a runnable with delay and uses its type as the token. This means only a single
     * runnable of the same type can be on the queue a given time.
     *
     * @param run the runnable
     * @param delay the delay to apply
     * @return true if the Runnable was successfully placed in to the message queue.  Otherwise, returns false, for example when this instance was destroyed.
     */
    public synchronized boolean postKeyed(@NotNull Runnable run, int delay) {
        // The token is the runnable's class. Instances of one anonymous class replace each other;
        // distinct classes don't.
        return postKeyedToken(run, delay, run.getClass());
    }

    /**
     * Cancels pending tasks with the same token and posts this one after the delay.
     */
    public synchronized boolean postKeyedToken(@NotNull Runnable run, int delay, @NotNull Object token) {
        // Replaces a pending task, where postKeyedDelayed alone would keep the first one.
        cancel(token);
        return postKeyedDelayed(run, delay, token);
    }

    /**
     * Posts a Runnable with a token provided. If there is a Runnable with the same token on the
     * queue, this runnable will be ignored
     *
     * @param task the Runnable
     * @param delay the delay to apply
     * @param token the token to associate with this runnable
     * @return true if the Runnable was successfully placed in to the message queue or one with the same token is pending.  Otherwise, returns false, for example when this instance was destroyed.
     */
    public synchronized boolean postKeyedDelayed(@NotNull final Runnable task, int delay, @NotNull final Object token) {
        if (handler != null) {
            // First wins: while a task with this token is pending, the new task is dropped and
            // true is still returned.
            if (!pendingTasks.containsKey(token)) {
                pendingTasks.put(token, task);

                // The delay is added to uptimeMillis. A delay of 0 queues the task at the current
                // time, behind messages already due.
                return postAtWithToken(new Runnable() {
                    public void run() {
                        // Removed before the task runs, so the task can post itself again under
                        // the same token.
                        pendingTasks.remove(token);
                        task.run();
                    }
                }, token, SystemClock.uptimeMillis() + delay);
            }
            return true;
        }
        return false;
    }

    /**
     * Posts a task without delay unless one with the same token is already pending.
     *
     * @param run runnable to run
     * @param token token to associate with this task
     * @return true if the Runnable was successfully placed in to the message queue.  Otherwise, returns false, for example when this instance was destroyed.
     */
    public synchronized boolean postOnce(@NotNull Runnable run, @NotNull Object token) {
        return postKeyedDelayed(run, 0, token);
    }

    /**
     * Launch a keyed delayed task with 0 delay, using its type as the token
     *
     * @see #postOnce(Runnable, Object)
     *
     * @param run Runnable to invoke
     * @return true if the Runnable was successfully placed in to the message queue.  Otherwise, returns false, for example when this instance was destroyed.
     */
    public synchronized boolean postOnceKeyed(@NotNull Runnable run) {
        // Class as token: a second post of the same anonymous class is dropped while the first is
        // pending.
        return postKeyedDelayed(run, 0, run.getClass());
    }

    /**
     * Gets the Handler that is used as the underlying executor.
     *
     * @return underlying handler
     */
    public synchronized Handler getHandler() {
        return handler;
    }

    private static void unregister(Scheduler scheduler) {
        Iterator<WeakReference<Scheduler>> it = liveSchedulers.iterator();
        while (it.hasNext()) {
            Scheduler ref = it.next().get();
            // Matched by identity. Collected entries are left for pruneRefs.
            if (ref == scheduler) {
                it.remove();
            }
        }
    }

    private static void pruneRefs() {
        Iterator<WeakReference<Scheduler>> it = liveSchedulers.iterator();
        while (it.hasNext()) {
            Scheduler ref = it.next().get();
            if (ref == null) {
                it.remove();
            }
        }
    }

    /**
     * Releases every tracked scheduler still alive and empties the registry. Schedulers from
     * createMain or the constructors are not affected.
     */
    static void destroyAll() {
        for (WeakReference<Scheduler> ref : liveSchedulers) {
            if (ref.get() != null) {
                ref.get().release();
            }
        }
        liveSchedulers.clear();
    }
}
