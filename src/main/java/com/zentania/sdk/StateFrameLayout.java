/*
 * Implements a FrameLayout that swaps its background and foreground drawables according to whether
 * it is disabled, pressed or idle. Touch events go through handleTouch, which tracks its own
 * pressed flag, notifies an optional PressListener and mirrors the event to an optional delegate
 * layout. Every setter and every touch event ends in updateDrawables, which picks the drawables
 * from that flag, the framework pressed state and the enabled field. Translucency uses setAlpha on
 * API 11 and later; below that, draw renders through an offscreen bitmap that updateCache keeps
 * sized to the view.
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

/**
 * Frame layout with background and foreground drawables that have separate
 * pressed states, both foreground and background.
 *
 */
class StateFrameLayout extends FrameLayout {
    /**
     * Alpha used while disabled, on the 0–255 scale, until setDisabledAlpha replaces it.
     */
    static final int DEFAULT_DISABLED_ALPHA = 80;
    private static final int DEFAULT_PRESSED_COLOR = 0xFFDDDDDD;
    private static final int TRANSPARENT_COLOR = 0x00000000;
    private static final int OPAQUE_ALPHA = 0xFF;

    Drawable normalBackground;
    Drawable pressedBackground;

    Drawable foregroundImage;
    Drawable pressedForeground;

    Drawable overrideForeground;

    /**
     * Filled on ACTION_DOWN in parent coordinates, so later move positions must be shifted by
     * getLeft and getTop before they can be tested against it.
     */
    Rect hitRect = new Rect();
    private PressListener listener;
    /**
     * Pressed flag driven by this class's touch handling, kept apart from the View's own pressed
     * state; updateDrawables treats either one as pressed.
     */
    private boolean pressed;
    private boolean enabled = true;
    private boolean touchMoveDisabled = false;
    private int disabledAlpha = DEFAULT_DISABLED_ALPHA;
    /**
     * Current alpha in the range 0–255. updateDrawables sets it to disabledAlpha or back to
     * OPAQUE_ALPHA, and draw reads it for the offscreen path.
     */
    private int alphaLevel = OPAQUE_ALPHA;
    /**
     * cacheBitmap and cacheCanvas are non-null only while needsCache holds and the view has a
     * non-zero size.
     */
    Bitmap cacheBitmap;
    Canvas cacheCanvas;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Layout that receives a copy of each handled touch event.
     */
    private StateFrameLayout delegate;

    interface PressListener {
        void onPress(android.view.View v);
        void onRelease(android.view.View v);
    }

    public StateFrameLayout(Context context) {
        super(context);
        normalBackground = new ColorDrawable(TRANSPARENT_COLOR);
        pressedBackground = new ColorDrawable(DEFAULT_PRESSED_COLOR);
        init();
    }

    /**
     * Takes oldView's background as the normal background and moves oldView's children into this
     * layout when oldView is a ViewGroup; the pressed background starts at the same default color
     * as in the plain constructor.
     */
    public StateFrameLayout(View oldView, Context context) {
        super(context);
        normalBackground = oldView.getBackground();
        pressedBackground = new ColorDrawable(DEFAULT_PRESSED_COLOR);
        ZentaniaHelper.replaceView(oldView, this);
        if (oldView instanceof ViewGroup) {
            ZentaniaHelper.moveAllChildren((ViewGroup) oldView, this);
        }

        init();
    }

    static StateFrameLayout create(Context context) {
        return new StateFrameLayout(context);
    }

    static StateFrameLayout wrap(View view, Context context) {
        return new StateFrameLayout(view, context);
    }

    private void init() {
        setForegroundGravity(Gravity.CENTER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return handleTouch(event, false);
    }

    /**
     * Returns false when the view is disabled or not clickable; on ACTION_DOWN it returns the
     * enabled field, and for every other action it returns true. Returning false on DOWN tells the
     * framework not to send the rest of the gesture.
     */
    boolean handleTouch(MotionEvent event, boolean calledFromDelegate) {
        boolean returnValue = true;
        if (isEnabled() && isClickable()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    returnValue = enabled;
                    if (enabled) {
                        getHitRect(hitRect);
                        ZentaniaHelper.performHapticFeedback(this);
                        pressed = true;
                        if (listener != null) {
                            listener.onPress(this);
                        }
                    }
                    break;
                // ACTION_UP falls through into ACTION_CANCEL, so after performClick the release
                // steps still run. A cancelled gesture releases the press without clicking.
                case MotionEvent.ACTION_UP:
                    if (pressed) {
                        performClick();
                    }
                case MotionEvent.ACTION_CANCEL:
                    // If a move outside hitRect has already released the press, pressed is false,
                    // so the listener gets no second onRelease.
                    boolean wasPressed = pressed;
                    pressed = false;
                    if (listener != null && wasPressed) {
                        listener.onRelease(this);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchMoveDisabled) { break; }
                    // The event is in view-local coordinates. For a view at left 100, a touch at x
                    // = 20 is tested as 120 against the parent-space hitRect. Sliding out releases
                    // the press and sliding back in presses again.
                    boolean nowPressed = hitRect == null || hitRect.contains(getLeft() + (int) event.getX(), getTop() + (int) event.getY());
                    if (nowPressed != pressed) {
                        pressed = nowPressed;
                        if (listener != null) {
                            if (nowPressed) {
                                listener.onPress(this);
                            } else {
                                listener.onRelease(this);
                            }
                        }
                    }
            }

            // calledFromDelegate stops the delegate from forwarding the event again, so two
            // layouts that name each other as delegate do not recurse without end.
            if(!calledFromDelegate && delegate != null) {
                delegate.handleTouch(event, true);
            }
        } else {
            returnValue = false;
        }

        // Runs for every event, including those on a disabled view, so the drawables track the
        // state the event left behind.
        updateDrawables();

        return returnValue;
    }

    /**
     * Disabled wins over pressed, and pressed wins over normal. A pressed view with no
     * pressedForeground keeps whatever foreground is set. A disabled view with an
     * overrideForeground shows it without changing the alpha. The identity checks skip redundant
     * setBackgroundDrawable and setForeground calls.
     */
    private void updateDrawables() {
        boolean found = false;
        if (!enabled) {
            if(getBackground() != normalBackground) {
                setBackgroundDrawable(normalBackground);
            }
            if(overrideForeground != null) {
                setForeground(overrideForeground);
            } else {
                if(getForeground() != foregroundImage) {
                    setForeground(foregroundImage);
                }
                setAlphaLevel(disabledAlpha);
            }

            found = true;
        }

        if(!found) {
            // Restores full opacity once the view is enabled again, because the disabled branch
            // lowered it.
            if (alphaLevel != OPAQUE_ALPHA) {
                setAlphaLevel(OPAQUE_ALPHA);
            }

            if (pressed || isPressed()) {
                if(getBackground() != pressedBackground) {
                    setBackgroundDrawable(pressedBackground);
                }
                if(pressedForeground != null && getForeground() != pressedForeground) {
                    setForeground(pressedForeground);
                }

                found = true;
            }
        }

        if(!found) {
            if(getBackground() != normalBackground) {
                setBackgroundDrawable(normalBackground);
            }
            if(getForeground() != foregroundImage) {
                setForeground(foregroundImage);
            }
        }
    }

    /**
     * Replaces any pressed drawable, PictureDrawable included, with a plain color.
     */
    public void setPressedColor(int c) {
        pressedBackground = new ColorDrawable(c);
        updateDrawables();
    }

    void setNormalColor(int c) {
        normalBackground = new ColorDrawable(c);
        updateDrawables();
    }

    public void setPressedBackground(Drawable dr) {
        // A PictureDrawable gets the software layer from setSoftwareLayer() before it is installed; nothing
        // here switches the layer back.
        if(dr != null && dr instanceof PictureDrawable) {
            setSoftwareLayer();
        }
        pressedBackground = dr;

        updateDrawables();
    }

    public void setNormalBackground(Drawable dr) {
        if(dr != null && dr instanceof PictureDrawable) {
            setSoftwareLayer();
        }
        normalBackground = dr;

        updateDrawables();
    }

    public void setForegroundPicture(Picture pic) {
        setSoftwareLayer();
        foregroundImage = new PictureDrawable(pic);
        updateDrawables();
    }

    /**
     * Does nothing while the view has no layout params. The target size is the layout width and
     * height minus padding: a width of 200 with padding 10 on each side gives 180.
     */
    public void setForegroundBitmap(Bitmap bitmap) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
            foregroundImage = new BitmapDrawable(ZentaniaHelper.scaleBitmapToFit(bitmap, params.width- getPaddingLeft()-getPaddingRight(), params.height- getPaddingTop()-getPaddingBottom()));
            updateDrawables();
        }
    }

    void setPressedForegroundBitmap(Bitmap bitmap) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
            pressedForeground = new BitmapDrawable(ZentaniaHelper.scaleBitmapToFit(bitmap, params.width- getPaddingLeft()-getPaddingRight(), params.height- getPaddingTop()-getPaddingBottom()));
            updateDrawables();
        }
    }

    public void setNormalForeground(Drawable dr) {
        if(dr != null && dr instanceof PictureDrawable) {
            setSoftwareLayer();
        }
        foregroundImage = dr;

        updateDrawables();
    }

    void setPressedForeground(Drawable dr) {
        if(dr != null && dr instanceof PictureDrawable) {
            setSoftwareLayer();
        }
        pressedForeground = dr;

        updateDrawables();
    }

    void setOverrideForeground(Drawable dr) {
        if(dr != null && dr instanceof PictureDrawable) {
            setSoftwareLayer();
        }
        overrideForeground = dr;

        updateDrawables();
    }

    /**
     * Sizes the decoded image with the content-size helpers instead of layout params, so unlike
     * the pressed variant it does not depend on layout params being set.
     */
    void setNormalForegroundImage(String image) {
        Bitmap decodedBitmap = ZentaniaHelper.decodeScaledBase64Bitmap(image,
                ZentaniaHelper.getContentWidth(this), ZentaniaHelper.getContentHeight(this));
        setNormalForeground(new BitmapDrawable(decodedBitmap));
        updateDrawables();
    }

    void setPressedForegroundImage(String image) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if(params != null) {
            Bitmap decodedBitmap = ZentaniaHelper.decodeScaledBase64Bitmap(image,
                    params.width - getPaddingLeft() - getPaddingRight(),
                    params.height - getPaddingTop() - getPaddingBottom());
            setPressedForeground(new BitmapDrawable(decodedBitmap));
            updateDrawables();
        }
    }

    /**
     * Keeps the drawables in step when the framework or a parent changes the pressed state, not
     * only when this class handles a touch.
     */
    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        updateDrawables();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // updateDrawables and needsCache read this field, so it must change together with the
        // framework's enabled state.
        this.enabled = enabled;
        updateDrawables();
    }

    void setPressListener(PressListener listener) {
        this.listener = listener;
    }

    Drawable getNormalForeground() {
        return foregroundImage;
    }

    /**
     * Does not refresh the drawables; the new value applies at the next updateDrawables call, such
     * as the next touch event or setEnabled(false).
     */
    void setDisabledAlpha(int alpha) {
        disabledAlpha = alpha;
    }

    /**
     * Maps the 0–255 level onto View's 0–1 alpha, so 128 becomes about 0.5. Below API 11 the level
     * is only stored, and draw applies it.
     */
    void setAlphaLevel(int alpha) {
        alphaLevel = alpha;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setAlpha(alphaLevel / 255f);
        }
    }

    int getAlphaLevel() {
        return alphaLevel;
    }

    private void setSoftwareLayer() {
        ZentaniaHelper.setSoftwareLayer(this);

    }

    @Override
    public void draw(Canvas canvas) {
        updateCache();
        // Cached path: the last frame is cleared and the view is drawn into the offscreen bitmap.
        // DST_IN with alphaLevel then scales every pixel's alpha to alphaLevel/0xFF (80 gives
        // about 31%) before the bitmap is copied to the real canvas.
        if (cacheBitmap != null) {
            cacheCanvas.drawColor(TRANSPARENT_COLOR, PorterDuff.Mode.CLEAR);
            super.draw(cacheCanvas);
            // Shifting alphaLevel into the top byte builds a color with that alpha and zero RGB,
            // so 0x80 becomes 0x80000000; DST_IN uses only that alpha.
            cacheCanvas.drawColor(alphaLevel << 24, PorterDuff.Mode.DST_IN);
            canvas.drawBitmap(cacheBitmap, 0, 0, paint);
        } else {
            super.draw(canvas);
        }
    }

    /**
     * Reallocates the bitmap only when it is missing or the view size has changed. While the width
     * or height is still zero, no bitmap is made and draw paints straight to the canvas. When the
     * cache is no longer needed, the bitmap is recycled.
     */
    private void updateCache() {
        if (needsCache()) {
            int w = getWidth();
            int h = getHeight();
            if (w != 0 && h != 0) {
                if ((cacheBitmap == null) || (cacheBitmap.getWidth() != w) || (cacheBitmap.getHeight() != h)) {
                    cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    cacheCanvas = new Canvas(cacheBitmap);
                }
            }
        } else {
            if (cacheBitmap != null) {
                cacheBitmap.recycle();
                cacheBitmap = null;
                cacheCanvas = null;
            }
        }
    }

    // Below API 11 there is no View.setAlpha, so translucency is drawn through an offscreen bitmap.
    private boolean needsCache() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return false;
        } else if ((enabled && alphaLevel != OPAQUE_ALPHA) || (!enabled && disabledAlpha != OPAQUE_ALPHA)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * When true, moves are ignored and the press set on ACTION_DOWN lasts until ACTION_UP or
     * ACTION_CANCEL, whatever the finger's position.
     */
    void setTouchMoveDisabled(boolean disabled) {
        touchMoveDisabled = disabled;
    }

    /**
     * Events handled by this layout are forwarded to the delegate, but events the delegate handles
     * itself are not sent back here.
     */
    public void setDelegate(StateFrameLayout delegate) {
        this.delegate = delegate;
    }

    void logMessage(String msg) {
        ZentaniaHelper.logWithTag("<474>", msg);
    }
}
