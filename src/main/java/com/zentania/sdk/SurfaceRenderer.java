/*
 * Draws the overlay's animators onto a transparent SurfaceView from a dedicated render thread
 * paced to frames of about 16 ms. A surface or view size change wider than 1 pixel starts the
 * thread, and a narrower size or destruction of the surface stops it. The visible flag becomes
 * true when the thread starts and false when it stops, and each change is reported to the listener
 * on the main thread. Other code can synchronize with the render loop through acquireDrawLock, or
 * draw on its own thread through drawIfVisible. Each frame first updates animator state and locks
 * the canvas only when something needs drawing.
 */
package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.text.DecimalFormat;

import org.jetbrains.annotations.NotNull;

class SurfaceRenderer extends OverlayRenderer implements SurfaceHolder.Callback {
    /**
     * Written by callers of acquireDrawLock and by drawIfVisible, and read by the render thread on
     * each loop pass, so it is volatile.
     */
    volatile private boolean redrawRequested;

    private boolean visible;
    private RenderThread renderThread;
    private SurfaceHolder holder;
    private SurfaceView surfaceView;

    /**
     * Serializes changes to visible together with the matching listener notification.
     */
    private final Object stateLock;

    /**
     * The render loop holds this monitor across each drawFrame call, so code that synchronizes on
     * the object returned by acquireDrawLock runs only between frames.
     */
    final Object drawLock;

    /**
     * Counts canvases currently locked across all instances; drawFrame logs when it is above or
     * below 1 while unlocking.
     */
    private static int activeDraws = 0;

    SurfaceRenderer(Context context, WindowManager wm, OverlayRenderer.Listener listener) {
        super(context, wm, listener);

        surfaceView = new SurfaceView(context) {
            @Override
            protected void onAttachedToWindow() {
                // The base attach logic runs only when the view has a parent; otherwise only a log
                // line is written.
                if(getParent() != null) {
                    super.onAttachedToWindow();
                }
                else {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        log("<456>" + isAttachedToWindow());
                    }
                    else {
                        log("<457>");
                    }
                }
            }

            @Override
            public void invalidate() {
                // Content is drawn by the render thread rather than by the view (setWillNotDraw is
                // true), so each invalidate variant also calls requestRender.
                super.invalidate();
                requestRender();
            }

            @Override
            public void invalidate(@NotNull Rect dirty) {
                super.invalidate(dirty);
                requestRender();
            }

            @Override
            public void invalidate(int l, int t, int r, int b) {
                super.invalidate(l, t, r, b);
                requestRender();
            }

            @Override
            protected void onSizeChanged (int w, int h, int oldw, int oldh){
                super.onSizeChanged(w, h, oldw, oldh);
                // Routes view size changes into the surface logic; surfaceChanged uses only the
                // width and height, so the null holder and zero format are not read.
                surfaceChanged(null, 0, w, h);
            }
        };
        super.attachView(surfaceView);
        // The render thread iterates this array, not the animators list itself.
        animatorArray = animators.toArray(new TransformAnimator[animators.size()]);
        drawLock = new Object();
        stateLock = new Object();

        holder = surfaceView.getHolder();
        if (holder != null) {
            holder.addCallback(this);
            // A transparent format lets the pixels cleared in drawFrame show what lies beneath the
            // overlay.
            holder.setFormat(PixelFormat.TRANSPARENT);
        }
        surfaceView.setWillNotDraw(true);
        log("<419>");
    }

    private void startRenderThread() {
        // Stopping any previous thread first ensures at most one render thread runs at a time.
        stopRenderThread();
        renderThread = new RenderThread(holder, context);
        renderThread.start();
    }

    private void applyVisible(final boolean state) {
        synchronized (stateLock) {
            visible = state;
            if(listener != null) {
                // The listener is called directly on the main thread; from any other thread the
                // call is posted to the scheduler.
                if (ZentaniaHelper.isOnMainThread()) {
                    listener.onRenderingChanged(state);
                } else {
                    scheduler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRenderingChanged(state);
                        }
                    });
                }
            }
        }
    }

    void stopRenderThread() {
        if (renderThread != null) {
            // Clearing visible first makes drawIfVisible stop calling into the thread that is
            // being shut down.
            applyVisible(false);
            renderThread.setRunning(false);

            boolean retry = true;
            // join throws InterruptedException if the calling thread is interrupted, so the loop
            // retries until the render thread has really ended.
            while (retry) {
                try {
                    renderThread.interrupt();
                    renderThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                    retry = true;
                }
            }
            renderThread = null;
            log("<458>");
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        log("<459>");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        log("<460>" + width + "<38>" + height + "<2>");
        // A width of 0 or 1 counts as no usable surface and stops rendering.
        if(width > 1) {
            setSize(width, height);
            // A thread is started only if none exists, so repeated size changes keep the same
            // thread and only update the size.
            if(renderThread == null) {
                startRenderThread();
            }
        } else {
            stopRenderThread();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        log("<461>");
        stopRenderThread();
    }

    void makeTransparent() {
        if (surfaceView.getParent() != null) {
            surfaceView.getParent().requestTransparentRegion(surfaceView);
        }
        requestRender();
    }

    /**
     * The caller synchronizes on the returned lock. With redraw true, the render loop calls
     * notifyAll and waits up to FRAME_MS on the lock, which releases it so a waiting caller can
     * get in.
     */
    Object acquireDrawLock(boolean redraw) {
        redrawRequested = redraw;
        return drawLock;
    }

    /**
     * Draws on the calling thread rather than the render thread, and returns false when there is
     * no render thread or rendering is not visible.
     */
    boolean drawIfVisible() {
        if (renderThread != null && visible) {
            renderThread.drawFrame();
            redrawRequested = false;
            return true;
        }
        return false;
    }

    @Override
    public void destroy() {
        stopRenderThread();
        super.destroy();
    }

    class RenderThread extends Thread {
        private SurfaceHolder holder;
        private volatile boolean running = true;
        private boolean pendingDraw = false;
        private static final int TARGET_FPS = 60;
        /**
         * Frame budget: 16 ms is about 60 frames per second.
         */
        private static final int FRAME_MS = 16;
        volatile long lastFrameStart;
        long frameTime;
        int sleepTime;

        RenderThread(SurfaceHolder holder, Context context) {
            log("<462>");
            this.holder = holder;
            SurfaceRenderer.this.context = context;
            lastFrameStart = System.currentTimeMillis();
        }

        void setRunning(boolean running) {
            this.running = running;
        }

        void drawFrame() {
            lastFrameStart = System.currentTimeMillis();
            boolean needsDraw = false;
            Canvas canvas = null;

            synchronized (animators) {
                for (TransformAnimator anim : animatorArray) {
                    // The |= form updates every animator instead of stopping at the first one that
                    // reports a change.
                    needsDraw |= anim.updateState(true);
                }
            }

            // The canvas is not locked when no animator changed and the previous frame did not ask
            // for a follow-up.
            if (!needsDraw && !pendingDraw)
                return;

            try {
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    activeDraws++;
                    // CLEAR mode wipes the previous frame to fully transparent instead of blending
                    // over it.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                    synchronized (animators) {
                        for (TransformAnimator ta : animatorArray) {
                            ta.draw(canvas);
                        }
                    }
                    // A frame drawn because something changed schedules one more frame. For
                    // example, a change seen on frame n causes frame n+1 to be drawn even if no
                    // animator reports a change then.
                    pendingDraw = needsDraw;
                }
            } finally {
                if (canvas != null) {
                    if (activeDraws > 1) {
                        logStatic("<463>");
                    } else if(activeDraws < 1) {
                        logStatic("<464>");
                    }
                    try {
                        holder.unlockCanvasAndPost(canvas);
                    } catch (IllegalArgumentException e) {
                        logStatic("<465>");
                        ErrorReporter.queueException(SurfaceRenderer.this.context, e);
                        android.os.Process.killProcess(android.os.Process.myPid());
                        logStatic("<466>" + activeDraws + "<467>");
                    } finally {
                        // Decremented in finally so the counter stays balanced even when unlocking
                        // throws.
                        activeDraws--;
                    }
                } else if (running) {
                    logStatic("<468>");
                    clearDirty();
                }
            }
        }

        private void clearDirty() {
            synchronized (animators) {
                for (TransformAnimator ta : animatorArray) {
                    ta.setDirty(false);
                    pendingDraw = false;
                }
            }
        }

        @Override
        public void run() {
            initSamples();
            applyVisible(true);
            // The loop ends after setRunning(false) or an interrupt, and stopRenderThread does
            // both.
            while(running && !isInterrupted()) {
                sleepToFrame();
                synchronized (drawLock) {
                    // When a caller asked for a redraw, the waiting callers are woken and the lock
                    // is released for up to FRAME_MS by wait before the frame is drawn.
                    if(redrawRequested) {
                        try {
                            drawLock.notifyAll();
                            drawLock.wait(FRAME_MS);
                            redrawRequested = false;
                        } catch (InterruptedException e) {
                        }
                    }
                    // Pads the frame again, because time spent waiting may already have used the
                    // budget; in that case this sleep does nothing.
                    sleepToFrame();
                    drawFrame();
                }
            }
            log("<469>");
        }

        /**
         * Sleeps for whatever is left of FRAME_MS since lastFrameStart, which drawFrame sets. If
         * 10 ms have passed it sleeps 6 ms; if 20 ms have passed it does not sleep.
         */
        private void sleepToFrame() {
            frameTime = System.currentTimeMillis() - lastFrameStart;
            sleepTime = (int) (FRAME_MS - frameTime);
            if (sleepTime > 0) {
                try {
                    sleep(sleepTime);
                } catch (InterruptedException e) {
                }
            }
        }


        private DecimalFormat fpsFormat = new DecimalFormat("0.##");
        private static final int WINDOW_MS = 1000;
        private static final int SAMPLE_COUNT = 10;
        private long windowStart = 0;
        private long lastFpsTime = 0;
        private long totalTime = 0;
        private long pendingFrames = 0;
        private int frameCount = 0;
        private long totalFrames = 0;
        private double [] fpsSamples;
        private long sampleIndex = 0;
        private double averageFps = 0;

        private void countFrame() {
            frameCount++;
            totalFrames++;

            lastFpsTime += System.currentTimeMillis() - lastFpsTime;
            if (lastFpsTime >= (windowStart + WINDOW_MS)) {
                // WINDOW_MS / 1000 is integer division giving 1, so fps equals the frame count of
                // the window; for example, 58 frames gives 58.0.
                double fps = frameCount / (WINDOW_MS / 1000);

                fpsSamples[(int) (sampleIndex % SAMPLE_COUNT)] = fps;
                sampleIndex++;

                double samplesSum = 0d;
                for (int i = 0; i < SAMPLE_COUNT; i++) {
                    samplesSum += fpsSamples[i];
                }
                // Until 10 windows have been sampled, only the filled slots count: after 3 windows
                // the sum is divided by 3, and after that by 10 over the ring buffer.
                averageFps = (sampleIndex < SAMPLE_COUNT) ? samplesSum / sampleIndex
                        : samplesSum / SAMPLE_COUNT;

                totalTime += pendingFrames;
                pendingFrames = 0;
                lastFpsTime = 0;
                frameCount = 0;
                lastFpsTime = System.currentTimeMillis();
                windowStart = lastFpsTime;
                log("<471>" + fpsFormat.format(fps));
            }
        }

        private void initSamples() {
            fpsSamples = new double[SAMPLE_COUNT];
            for (int i = 0; i < SAMPLE_COUNT; i++) {
                fpsSamples[i] = 0;
            }
        }
    }

    @Override
    void log(String s) {
        ZentaniaHelper.logWithTag("<472>", s);
    }

    static void logStatic(String s) {
        ZentaniaHelper.logTagged("<472>", s);
    }
}
