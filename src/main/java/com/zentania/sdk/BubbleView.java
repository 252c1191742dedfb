package com.zentania.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * An ad's bubble on an activity. The bubble (FloatingBubble) rests on a screen edge, drawn in a
 * small window of the activity (FloatingView) that takes its touches; while it moves, a
 * SurfaceRenderer over the activity draws it. A text balloon can stand beside it.
 * A tap goes to the dismiss callback's onBubbleTapped. A bubble dragged into the bottom fifth of
 * the screen and let go there, while dismissing is enabled, asks onDismissRequested and slides off
 * the edge when that agrees.
 */
class BubbleView {
    private static final String DEFAULT_BALLOON_TEXT = "Tap to open";
    private static final int ANIM_MS = 400;

    interface BubbleEventListener {
        /**
         * The bubble is on screen.
         */
        void onBubbleShown(boolean animated);

        void onBubbleHidden(boolean animated);
    }

    interface BubbleDismissCallback {
        /**
         * Returns true when the bubble may go.
         */
        boolean onDismissRequested();

        void onBubbleTapped();
    }

    final FloatingBubble bubble;
    final FloatingView view;
    final SurfaceRenderer renderer;
    final TextView balloon;

    private final WindowManager windowManager;
    private final BubbleEventListener listener;
    private final WindowManager.LayoutParams balloonParams;
    private final int width;
    private final int height;
    private BubbleDismissCallback dismissCallback;
    private boolean dismissEnabled;
    private boolean bubbleVisible = true;

    BubbleView(Activity activity, BubbleEventListener eventListener) {
        listener = eventListener;
        windowManager = activity.getWindowManager();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;

        bubble = new FloatingBubble(activity, Scheduler.createTracked());
        bubble.setRadius(ZentaniaHelper.dpToPx(FloatingBubble.DEFAULT_RADIUS, activity));
        bubble.setListener(new SpriteListener());
        renderer = new SurfaceRenderer(activity, windowManager, null);
        renderer.addAnimator(bubble);
        renderer.setSize(width, height);

        view = new FloatingView(activity, windowManager, new TouchCallbacks());
        view.setPositioner(bubble);
        view.setContent(renderer);
        view.setBounds(width, height);
        view.setHideWhenIdle(true);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                bubble.getViewWidth(), bubble.getViewHeight(), WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        view.setLayoutParams(params);
        view.setClickable(true);
        windowManager.addView(view, params);

        balloon = new TextView(activity);
        balloon.setTextColor(Color.WHITE);
        balloon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int padding = (int) ZentaniaHelper.dpToPx(8, activity);
        balloon.setPadding(padding, padding / 2, padding, padding / 2);
        GradientDrawable box = new GradientDrawable();
        box.setColor(0xDD333333);
        box.setCornerRadius(padding);
        balloon.setBackgroundDrawable(box);
        balloonParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
    }

    void setDismissCallback(BubbleDismissCallback callback) {
        dismissCallback = callback;
    }

    /**
     * Whether a drag into the bottom of the screen may dismiss the bubble.
     */
    void setDismissEnabled(boolean enabled) {
        dismissEnabled = enabled;
    }

    /**
     * The red badge on the bubble shows the text; empty text shows no badge. The badge is drawn at
     * once, animate or not.
     */
    void setBadgeText(String text, boolean animate) {
        bubble.setLabel(text);
        bubble.setBadgeShown(!TextUtils.isEmpty(text));
        view.invalidate();
    }

    /**
     * The icon image's transparent parts show the colour.
     */
    void setIcon(byte[] icon, int color) {
        bubble.replaceIconFromBytes(icon, color, true);
        view.invalidate();
    }

    /**
     * Puts the bubble on the left or right edge, at the top, middle or bottom of the screen.
     */
    void setGravity(int gravity) {
        int radius = bubble.getViewWidth() / 2;
        int x = (gravity & Gravity.RIGHT) == Gravity.RIGHT ? width : 0;
        int y;
        if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            y = height - 2 * radius;
        } else if ((gravity & Gravity.TOP) == Gravity.TOP) {
            y = 2 * radius;
        } else {
            y = height / 2;
        }
        bubble.setPosition(x, y);
        view.updateLayout();
    }

    /**
     * Shows the text in a balloon beside the bubble, on the screen side of it.
     */
    void showBalloon(String text) {
        balloon.setText(text);
        balloon.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int radius = bubble.getViewWidth() / 2;
        int x = bubble.getAnimatedX(true);
        boolean left = x < width / 2;
        balloonParams.gravity = Gravity.TOP | (left ? Gravity.LEFT : Gravity.RIGHT);
        balloonParams.x = left ? x + radius : width - x + radius;
        balloonParams.y = bubble.getAnimatedY(true) - balloon.getMeasuredHeight() / 2;
        if (balloon.getParent() == null) {
            windowManager.addView(balloon, balloonParams);
        } else {
            windowManager.updateViewLayout(balloon, balloonParams);
        }
    }

    void showDefaultBalloon() {
        showBalloon(DEFAULT_BALLOON_TEXT);
    }

    void hideBalloon() {
        if (balloon.getParent() != null) {
            windowManager.removeViewImmediate(balloon);
        }
    }

    /**
     * Takes the balloon away and lets the bubble settle on its edge.
     */
    void collapse() {
        hideBalloon();
        if (bubble.settle()) {
            view.hide();
        }
    }

    /**
     * Slides the bubble in from its edge, or out past it; a hidden bubble takes no touches.
     */
    void setBubbleVisible(boolean visible) {
        if (visible == bubbleVisible) {
            return;
        }
        bubbleVisible = visible;
        view.setTouchEnabled(visible);
        view.hide();
        if (visible) {
            bubble.showFromEdge(ANIM_MS, null);
        } else {
            hideBalloon();
            bubble.hideToEdge(ANIM_MS, null);
            listener.onBubbleHidden(true);
        }
    }

    /**
     * Takes the bubble, its balloon and its renderer off the activity.
     */
    void remove() {
        hideBalloon();
        view.release();
        if (view.getParent() != null) {
            windowManager.removeViewImmediate(view);
        }
        renderer.destroy();
        bubble.setDestroyed(true);
        bubble.clearListener();
    }

    private class TouchCallbacks implements FloatingView.ViewCallback {
        @Override
        public void onPress() {
        }

        @Override
        public void onRelease() {
            if (dismissCallback != null) {
                dismissCallback.onBubbleTapped();
            }
        }

        @Override
        public void onShow() {
            view.updateVisibility();
        }

        @Override
        public void onEnd(boolean cancelled) {
            if (!cancelled && dismissEnabled && bubble.getAnimatedY(true) > height * 4 / 5
                    && dismissCallback != null && dismissCallback.onDismissRequested()) {
                setBubbleVisible(false);
            }
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onAttach() {
            listener.onBubbleShown(false);
        }

        @Override
        public void onRefresh() {
            hideBalloon();
        }
    }

    /**
     * Keeps the bubble's window on the bubble, and the renderer spread while it draws the bubble.
     */
    private class SpriteListener implements TransformAnimator.Listener {
        @Override
        public void onVisibilityChanged(TransformAnimator animator, boolean visible) {
            if (visible) {
                renderer.activate();
            } else {
                renderer.deactivate();
            }
        }

        @Override
        public void onPositionChanged(TransformAnimator animator, int x, int y) {
            view.updateLayout();
        }

        @Override
        public void onAnimationStart(TransformAnimator animator) {
            view.updateLayout();
        }

        @Override
        public void onAnimationEnd(TransformAnimator animator) {
            if (!animator.isAnyRunning()) {
                view.updateVisibility();
            }
        }

        @Override
        public void onValueChanged(TransformAnimator animator, float startValue, float endValue, int type) {
        }

        @Override
        public void onValueUpdated(TransformAnimator animator, float startValue, float endValue, int type) {
        }

        @Override
        public void onIdle(TransformAnimator animator) {
        }

        @Override
        public void onSizeChanged(TransformAnimator animator, int width, int height) {
        }

        @Override
        public void onMessage(TransformAnimator animator, String message, int code) {
        }
    }
}
