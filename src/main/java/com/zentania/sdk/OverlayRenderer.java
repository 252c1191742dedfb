package com.zentania.sdk;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A window over the screen that a subclass draws the animators into. It rests at 1 x 1 and not
 * touchable; activate spreads it over the whole screen while something moves, and deactivate
 * shrinks it again a second later unless activate or prepare comes first.
 */
abstract class OverlayRenderer implements ContentHost {
    private static final int SHRINK_DELAY_MS = 1000;
    private static final String SHRINK_TOKEN = "shrink";

    interface Listener {
        void onRenderingChanged(boolean rendering);
    }

    protected Context context;
    protected Listener listener;
    protected Scheduler scheduler;
    protected final List<TransformAnimator> animators = new ArrayList<TransformAnimator>();
    protected TransformAnimator[] animatorArray;

    private final WindowManager windowManager;
    private final FrameLayout root;
    private final WindowManager.LayoutParams rootParams;

    OverlayRenderer(Context context, WindowManager windowManager, Listener listener) {
        this.context = context;
        this.windowManager = windowManager;
        this.listener = listener;
        scheduler = Scheduler.createMain();
        root = new FrameLayout(context);
        rootParams = new WindowManager.LayoutParams(1, 1, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
        rootParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowManager.addView(root, rootParams);
    }

    /**
     * Puts the view that shows the drawing into the window, filling it.
     */
    void attachView(View view) {
        root.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void addAnimator(TransformAnimator animator) {
        synchronized (animators) {
            animators.add(animator);
            animatorArray = animators.toArray(new TransformAnimator[animators.size()]);
        }
    }

    /**
     * Marks every animator for drawing on the next frame.
     */
    void requestRender() {
        TransformAnimator[] array = animatorArray;
        if (array != null) {
            for (TransformAnimator animator : array) {
                animator.setDirty(true);
            }
        }
    }

    /**
     * Gives every animator the screen size it moves in.
     */
    void setSize(int width, int height) {
        synchronized (animators) {
            for (TransformAnimator animator : animators) {
                animator.setScreenSize(width, height);
            }
        }
    }

    @Override
    public View getView() {
        return root;
    }

    @Override
    public void prepare() {
        scheduler.cancel(SHRINK_TOKEN);
    }

    @Override
    public void activate() {
        prepare();
        if (rootParams.width != WindowManager.LayoutParams.MATCH_PARENT && root.getParent() != null) {
            rootParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            rootParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            windowManager.updateViewLayout(root, rootParams);
        }
    }

    void deactivate() {
        scheduler.postKeyedToken(new Runnable() {
            @Override
            public void run() {
                if (root.getParent() != null) {
                    rootParams.width = 1;
                    rootParams.height = 1;
                    windowManager.updateViewLayout(root, rootParams);
                }
            }
        }, SHRINK_DELAY_MS, SHRINK_TOKEN);
    }

    public void destroy() {
        scheduler.destroy();
        if (root.getParent() != null) {
            windowManager.removeViewImmediate(root);
        }
    }

    abstract void log(String message);
}
