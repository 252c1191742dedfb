/*
 * A FrameLayout that acts as a pressable button by swapping its background and foreground
 * drawables across three states, checked in the order disabled, pressed, normal. Touch events set
 * a pressed flag, notify an optional PressListener, and are forwarded once to a parent
 * StateDrawableLayout. Each setter and each touch event ends in refreshState, which applies the
 * drawables for the current state. Fading uses View.setAlpha on API 11 and up; below that, draw
 * renders into an offscreen bitmap and masks it by the stored alpha.
 */
package com.zentania.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

class StateDrawableLayout extends FrameLayout {
    Rect hitBounds = new Rect();
    Drawable normalBackground = new ColorDrawable(TRANSPARENT);
    /**
     * Stored as a negative int, with the same bits as opaque 0xFFDDDDDD.
     */
    private static final int LIGHT_GRAY = -0x222223;
    Drawable pressedBackground = new ColorDrawable(LIGHT_GRAY);
    Drawable normalForeground;
    Drawable pressedForeground;
    Drawable disabledForeground;
    /**
     * Set by this class's own touch handling; refreshState also treats View's pressed state from
     * setPressed as pressed.
     */
    private boolean pressed;
    private boolean enabled = true;
    interface PressListener {
        void onPress(View sender);
        void onRelease(View sender);
    }
    private PressListener listener;
    private boolean suppressTouch = false;
    private static final int TRANSPARENT = 0;
    /**
     * Out of 255, so a disabled view with no disabled foreground is drawn at about 31% opacity.
     */
    private int disabledAlpha = 80;
    private int alpha = OPAQUE_ALPHA;
    /**
     * Offscreen copy used only below API 11 while the view must be drawn faded; bufferCanvas draws
     * into it.
     */
    Bitmap buffer;
    Canvas bufferCanvas;
    private static final int OPAQUE_ALPHA = 255;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private StateDrawableLayout parent;
    static final int BOTTOM_GRAVITY = Gravity.BOTTOM;
    public StateDrawableLayout(Context context) {
        super(context);
        setup();
    }
    public StateDrawableLayout(View baseView, Context context) {
        super(context);
        // The wrapped view's background becomes the normal-state background. If it had none, the
        // normal state shows no background.
        normalBackground = baseView.getBackground();
        Utils.replaceView(baseView, this);
        if (baseView instanceof ViewGroup) Utils.moveAllChildren((ViewGroup)baseView, this);
        setup();
    }
    private void setup() {
        setForegroundGravity(Gravity.CENTER);
    }
    static StateDrawableLayout create(Context context) {
        return new StateDrawableLayout(context);
    }
    static StateDrawableLayout createFromView(View view, Context context) {
        return new StateDrawableLayout(view, context);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return handleTouch(event, false);
    }
    /**
     * Returns false when the view is disabled or not clickable, or on a down while the enabled
     * field is false; otherwise it returns true, whatever the action.
     */
    boolean handleTouch(MotionEvent event, boolean fromDescendant) {
        boolean handled = true;
        if (isEnabled() && isClickable()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!enabled) {
                        handled = false;
                        break;
                    }
                    // The bounds are in parent coordinates, which is why the move check adds
                    // getLeft and getTop to the event's local position.
                    getHitRect(hitBounds);
                    Utils.performHapticFeedback(this);
                    pressed = true;
                    if (listener != null) listener.onPress(StateDrawableLayout.this);
                    break;
                // There is no break here: after the click, control falls into the cancel case,
                // which clears pressed and sends onRelease.
                case MotionEvent.ACTION_UP:
                    if (pressed) {
                        performClick();
                    }
                case MotionEvent.ACTION_CANCEL:
                    boolean wasPressed = pressed;
                    pressed = false;
                    if (listener != null && wasPressed) listener.onRelease(this);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (suppressTouch) break;
                    // For a view at left 100, top 50, sized 80 by 40, the bounds are 100 to 180 by
                    // 50 to 90. A move at local x 90 maps to 190, which is outside, so pressed
                    // drops and onRelease is sent; moving back inside sends onPress again.
                    boolean inside = hitBounds == null || hitBounds.contains(getLeft() + (int) event.getX(), getTop() + (int) event.getY());
                    if (inside != pressed) {
                        pressed = inside;
                        if (listener != null) {
                            if (pressed) {
                                listener.onPress(this);
                            } else {
                                listener.onRelease(this);
                            }
                        }
                    }
                    break;
            }
            // Forwarded only when the event did not itself come from a child, so the chain reaches
            // one level up and no further.
            if (!fromDescendant && parent != null) parent.handleTouch(event, true);
        } else {
            handled = false;
        }
        refreshState();
        return handled;
    }
    /**
     * Each set call is skipped when that drawable is already in place, so repeated events do not
     * reset the same background or foreground.
     */
    private void refreshState() {
        boolean stateResolved = false;
        if (!enabled) {
            // disabled: normal background with the disabled foreground or a faded normal one
            if (getBackground() != normalBackground) setBackgroundDrawable(normalBackground);
            if (disabledForeground != null) {
                setForeground(disabledForeground);
            } else {
                if (getForeground() != normalForeground) setForeground(normalForeground);
                // With no disabled foreground, the whole view fades instead, including its
                // background and children.
                applyAlpha(disabledAlpha);
            }
            stateResolved = true;
        }
        if (!stateResolved) {
            if (alpha != OPAQUE_ALPHA) applyAlpha(OPAQUE_ALPHA);
            if (pressed || isPressed()) {
                if (getBackground() != pressedBackground) setBackgroundDrawable(pressedBackground);
                // With no pressed foreground, whatever foreground is current stays on while
                // pressed.
                if (pressedForeground != null && getForeground() != pressedForeground) setForeground(pressedForeground);
                stateResolved = true;
            }
        }
        if (!stateResolved) {
            if (getBackground() != normalBackground) setBackgroundDrawable(normalBackground);
            if (getForeground() != normalForeground) setForeground(normalForeground);
        }
    }
    public void setPressedColor(int color) {
        pressedBackground = new ColorDrawable(color);
        refreshState();
    }
    void setNormalColor(int color) {
        normalBackground = new ColorDrawable(color);
        refreshState();
    }
    public void setPressedBackground(Drawable background) {
        // Picture drawables get a software layer, since hardware-accelerated canvases could not
        // draw Pictures on older Android versions.
        if (background != null && background instanceof PictureDrawable) setSoftwareLayer();
        pressedBackground = background;
        refreshState();
    }
    public void setNormalBackground(Drawable background) {
        if (background != null && background instanceof PictureDrawable) setSoftwareLayer();
        normalBackground = background;
        refreshState();
    }
    public void setNormalPicture(final Picture pict) {
        setSoftwareLayer();
        normalForeground = new PictureDrawable(pict);
        refreshState();
    }
    public void setNormalBitmap(Bitmap bitmap) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Without layout params, the bitmap is ignored. Otherwise the target size is the params
        // size less padding: params of 100 by 100 px with 10 px padding on each side scale the
        // bitmap to 80 by 80.
        if (params != null) {
            // BitmapDrawable(Bitmap) assumes the default 160 dpi target density, so marking the
            // bitmap 160 as well keeps it at its scaled pixel size.
            bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
            bitmap = Utils.scaleBitmap(bitmap, params.width - getPaddingLeft() - getPaddingRight(), params.height - getPaddingTop() - getPaddingBottom());
            normalForeground = new BitmapDrawable(bitmap);
            refreshState();
        }
    }
    void setPressedBitmap(Bitmap bitmap) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
            bitmap = Utils.scaleBitmap(bitmap, params.width - getPaddingLeft() - getPaddingRight(), params.height - getPaddingTop() - getPaddingBottom());
            pressedForeground = new BitmapDrawable(bitmap);
            refreshState();
        }
    }
    public void setNormalForeground(Drawable drawable) {
        if (drawable != null && drawable instanceof PictureDrawable) setSoftwareLayer();
        normalForeground = drawable;
        refreshState();
    }
    void setPressedForeground(Drawable drawable) {
        if (drawable != null && drawable instanceof PictureDrawable) setSoftwareLayer();
        pressedForeground = drawable;
        refreshState();
    }
    void setDisabledForeground(Drawable drawable) {
        if (drawable != null && drawable instanceof PictureDrawable) setSoftwareLayer();
        disabledForeground = drawable;
        refreshState();
    }
    void setNormalImage(String image) {
        // Unlike setPressedImage, this sizes from Utils.getInnerWidth and getInnerHeight and does
        // not require layout params.
        Bitmap bitmap = Utils.decodeScaledBitmap(image, Utils.getInnerWidth(this), Utils.getInnerHeight(this));
        setNormalForeground(new BitmapDrawable(bitmap));
        refreshState();
    }
    void setPressedImage(String image) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            Bitmap bitmap = Utils.decodeScaledBitmap(image, params.width - getPaddingLeft() - getPaddingRight(), params.height - getPaddingTop() - getPaddingBottom());
            setPressedForeground(new BitmapDrawable(bitmap));
            refreshState();
        }
    }
    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        refreshState();
    }
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.enabled = enabled;
        refreshState();
    }
    void setListener(PressListener listener) {
        this.listener = listener;
    }
    Drawable getNormalForeground() {
        return normalForeground;
    }
    void setDisabledAlpha(int alpha) {
        this.disabledAlpha = alpha;
    }
    void applyAlpha(int alpha) {
        this.alpha = alpha;
        // Below API 11 only the field changes; draw then applies it through the offscreen buffer.
        if (Build.VERSION.SDK_INT >= 11) setAlpha((float)alpha / 255.0f);
    }
    int currentAlpha() {
        return alpha;
    }
    private void setSoftwareLayer() {
        Utils.disableHardwareAcceleration(this);
    }
    @Override
    public void draw(android.graphics.Canvas canvas) {
        updateBuffer();
        if (buffer != null) {
            bufferCanvas.drawColor(TRANSPARENT, PorterDuff.Mode.CLEAR);
            super.draw(bufferCanvas);
            // DST_IN with the color alpha<<24 scales each drawn pixel's alpha by alpha/255. For
            // alpha 80 the color is 0x50000000, and pixels keep about 31% of their alpha.
            bufferCanvas.drawColor(alpha << 24, PorterDuff.Mode.DST_IN);
            canvas.drawBitmap(buffer, 0.0f, 0.0f, paint);
        } else {
            super.draw(canvas);
        }
    }
    private void updateBuffer() {
        if (needsBuffer()) {
            int width = getWidth();
            int height = getHeight();
            // Before layout the size is zero, so no buffer is made; if none exists yet, draw falls
            // back to drawing directly.
            if (width == 0 || height == 0) return;
            if (buffer == null || buffer.getWidth() != width || buffer.getHeight() != height) {
                buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bufferCanvas = new Canvas(buffer);
            }
        } else if (buffer != null) {
            // Once the view is opaque again, or on API 11 and up, the bitmap is recycled and
            // drawing goes direct.
            buffer.recycle();
            buffer = null;
            bufferCanvas = null;
        }
    }
    private boolean needsBuffer() {
        // && binds tighter than ||, so a buffer is needed below API 11 when the view is enabled
        // with alpha under 255, or disabled with a disabled alpha under 255.
        return Build.VERSION.SDK_INT < 11 && (enabled && alpha != OPAQUE_ALPHA || !enabled && disabledAlpha != OPAQUE_ALPHA);
    }
    /**
     * When set, moves no longer toggle the pressed state, so sliding off the view keeps it pressed
     * until up or cancel.
     */
    void setSuppressTouch(boolean suppressTouch) {
        this.suppressTouch = suppressTouch;
    }
    public void setParent(StateDrawableLayout parent) {
        this.parent = parent;
    }
    void logMessage(String message) {
        Utils.logMessage("<352>", message);
    }
}
