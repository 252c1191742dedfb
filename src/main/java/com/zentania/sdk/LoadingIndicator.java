/*
 * Draws a circular indicator at the horizontal centre of the screen. frameBitmap holds an optional
 * background bitmap, a shadowed white ring scaled by scaleX, and a plus picture in the middle.
 * onDraw repaints frameBitmap only while the spinner tween runs, after scaleX changes or when
 * dirty is set, then copies it to (x, y). setDiameter creates frameBitmap, frameCanvas and
 * spinnerBitmap, so it must run before the first draw. showWithCallback slides the view up to its
 * shown height and dismissWithCallback slides it down to screenHeight; setScreenSize follows the
 * shown flag so a resize keeps the same placement.
 */
package com.zentania.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.animation.Interpolator;

/**
 * Renders a circular indicator with an icon bitmap and an optional
 * background bitmap, with show / dismiss animations and size updates
 * when the diameter changes.
 */
class LoadingIndicator extends TransformAnimator {
    private static final int SHADOW_RADIUS_DP = 5;
    private static final int STROKE_DP = 2;
    private static final float MIN_SCALE = 0.8f;
    private static final float DEFAULT_PULSE_SCALE = 1.2f;
    /**
     * Fraction of screenHeight where the view centre sits while shown.
     */
    public static final float DEFAULT_SCALE = 0.85f;

    private float diameter;
    /**
     * Largest ring scale; setDiameter sizes the view to fit it.
     */
    private float pulseScale = DEFAULT_PULSE_SCALE;

    /**
     * scaleX at the last repaint. A change makes onDraw repaint.
     */
    private float lastScale = 0;
    private Paint fillPaint;
    private Paint shadowPaint;
    private Paint ringPaint;
    private Canvas frameCanvas;
    private Bitmap spinnerBitmap;
    private Bitmap frameBitmap;
    private Bitmap backgroundBitmap;
    private Interpolator pulseInterpolator;
    private PropertyTween spinnerAnimator;
    private boolean dirty = true;
    private boolean shown;

    /**
     * The y tween and the spinner tween share one elastic interpolator, so both the slide and the
     * ring scale bounce.
     */
    LoadingIndicator(Context context, Scheduler scheduler) {
        super(context, scheduler);
        final int shadowRadius = (int) ZentaniaHelper.dpToPx(SHADOW_RADIUS_DP, this.context);
        final int strokeWidth = (int) ZentaniaHelper.dpToPx(STROKE_DP, this.context);
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setStrokeWidth(strokeWidth);
        shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        shadowPaint.setShadowLayer(shadowRadius, 0, 0, 0x22000000);
        shadowPaint.setAlpha(80);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setStyle(Paint.Style.STROKE);
        spinnerAnimator = animators.get(3);
        pulseInterpolator = new ElasticInterpolator().setAmplitude(1.3f).setPeriod(1.9f);
        animators.get(2).reset().setInterpolator(pulseInterpolator);
        spinnerAnimator.reset().setInterpolator(pulseInterpolator);
    }

    /**
     * The square view is 3 × diameter × pulseScale so the scaled ring and its shadow fit; diameter
     * 40 with pulseScale 1.2 gives 144 px. It is centred across screenWidth. The old bitmaps are
     * recycled before being rebuilt.
     */
    synchronized void setDiameter(final float diameter) {
        log("<19>" + diameter + "<2>");
        this.diameter = diameter;
        viewHeight = viewWidth = (int) (diameter * 3 * pulseScale);
        x = (int) ((screenWidth / 2f) - (viewWidth / 2));
        if (spinnerBitmap != null) {
            spinnerBitmap.recycle();
        }
        // The plus picture is diameter pixels square, with 3 dp strokes.
        spinnerBitmap = PictureFactory.pictureToBitmap(PictureFactory
                .createPlusPicture((int) diameter, (int) diameter, Color.WHITE, ZentaniaHelper.dpToPx(3, context)));
        if (frameBitmap != null) {
            frameBitmap.recycle();
        }
        frameBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        frameCanvas = new Canvas(frameBitmap);
        markDirty(0);
    }

    /**
     * Scales the pulse to a size in pixels: diameter 40 and pulseRatio 50 give 50 / 40 × 1.2 =
     * 1.5. diameter must already be set, because at 0 the result is infinite.
     */
    synchronized void setPulseRatio(int pulseRatio) {
        pulseScale = pulseRatio / diameter * DEFAULT_PULSE_SCALE;
        x = (int) ((screenWidth / 2f) - (viewWidth / 2));
        markDirty(0);
    }

    synchronized float getDiameter() {
        return diameter;
    }

    @Override
    void onDraw(final Canvas canvas) {
        // A running spinner tween forces a repaint on every frame even when scaleX is unchanged.
        if (spinnerAnimator.started || lastScale != scaleX || dirty) {
            frameCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            frameCanvas.save();
            drawSpinner(frameCanvas);
            frameCanvas.restore();
            lastScale = scaleX;
        }
        canvas.translate(x, y);
        canvas.drawBitmap(frameBitmap, 0, 0, null);
    }

    synchronized void drawSpinner(final Canvas canvas) {
        if (backgroundBitmap != null) {
            canvas.drawBitmap(backgroundBitmap, 0, 0, fillPaint);
        }
        // The ring is drawn around the view centre. Moving back by half the diameter then puts the
        // centre of the diameter-sized plus bitmap on that same centre.
        canvas.translate(viewWidth / 2, viewHeight / 2);
        canvas.drawCircle(0f, 0f, diameter * scaleX, shadowPaint);
        canvas.drawCircle(0f, 0f, diameter * scaleX, ringPaint);
        canvas.translate(-diameter / 2f, -diameter / 2f);
        canvas.drawBitmap(spinnerBitmap, 0, 0, null);
        dirty = false;
    }

    synchronized void shrinkSpinner(boolean animated) {
        if (animated) {
            // The animated path tweens the spinner toward 0.8 over 500; the other path sets scaleX
            // straight to 0.8.
            spinnerAnimator.reset().setEndValue(MIN_SCALE).startWithCallback(500, null);
        } else {
            setScaleX(MIN_SCALE);
        }
    }

    synchronized void growSpinner(boolean animated) {
        if (animated) {
            // Grows to pulseScale over 400, or sets it at once.
            spinnerAnimator.reset().setEndValue(pulseScale).startWithCallback(400, null);
        } else {
            setScaleX(pulseScale);
        }
    }

    /**
     * Slides down to screenHeight over 800 ms, then frees the background and reports through
     * onAnimationEnd(true).
     */
    synchronized void dismissWithCallback(final AnimationCallback callback) {
        x = (int) ((screenWidth / 2f) - (viewWidth / 2));
        animators.get(2).reset().pause()
                .setStartValue(y)
                .setEndValue(screenHeight)
                .startWithCallback(800,
                        new AnimationCallback(scheduler) {
                            @Override
                            void onEnd(boolean natural) {
                                releaseBackground();
                                if (callback != null) {
                                    callback.onAnimationEnd(true);
                                }
                            }
                        }
                );
        // Cleared at once, so a setScreenSize during the slide retargets the tween to
        // screenHeight.
        shown = false;
    }

    /**
     * shown stays true from show until dismiss. setScreenSize uses it to keep the view at its shown
     * height, where the view centre sits at 85% of screenHeight.
     */
    synchronized void showWithCallback(final AnimationCallback callback) {
        releaseBackground();
        // Tween 5 is held at 0xFF and restarted for 350 only to carry the callback, so callback
        // fires after 350 rather than when the slide ends. With screenHeight 2000 and viewHeight
        // 144, the slide ends at 1700 - 72 = 1628.
        animators.get(5).reset().setCurrentValue(0xFF).setEndValue(0xFF).pause()
                .restart(350, callback);
        animators.get(2).reset().pause()
                .setStartValue(y)
                .setEndValue((screenHeight * DEFAULT_SCALE) - (viewHeight / 2))
                .startTimed(600, 150, null);
        shown = true;
    }

    /**
     * Returns a view-sized bitmap for the caller to draw into. This class keeps it and frees it on
     * the next create, on show or when the dismiss slide ends.
     */
    synchronized Bitmap createBackgroundBitmap() {
        if (backgroundBitmap != null) {
            releaseBackground();
        }
        backgroundBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        dirty = true;
        return backgroundBitmap;
    }

    private synchronized void releaseBackground() {
        // Skipped when already recycled. Setting drawPending forces a new frame without the background.
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
            dirty = true;
            drawPending = true;
        }
    }

    /**
     * Re-centres across the new width. A running y tween is retargeted, and otherwise the view is
     * placed, at the shown height or, once dismissed, at screenHeight.
     */
    @Override
    synchronized void setScreenSize(int width, int height) {
        super.setScreenSize(width, height);
        x = (int) ((screenWidth / 2f) - (viewWidth / 2));
        PropertyTween tween = animators.get(2);
        if (tween.started) {
            tween.setEndValue(shown ? screenHeight * DEFAULT_SCALE - (viewHeight / 2) : screenHeight);
        } else if (shown) {
            setY((int)(screenHeight * DEFAULT_SCALE - (viewHeight / 2)));
        } else {
            setY(screenHeight);
        }
    }

    @Override
    void log(String message) {
        ZentaniaHelper.logWithTag("<20>", message);
    }
}
