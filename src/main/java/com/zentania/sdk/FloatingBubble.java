/*
 * Draws a floating bubble and moves it around the screen. The bubble is a white ring with a soft
 * shadow, an icon clipped to a circle or a solid fill, up to two red badges and a label. The ring
 * and icon are cached in drawBuffer, which onDraw repaints only while bufferDirty is set; the
 * badges and label are painted straight onto the target canvas every frame, at the offsets
 * onStateChanged works out. Position runs through tween 1 (x) and tween 2 (y), and icon alpha
 * through tween -1. atEdge decides whether x is pulled to the nearer screen edge or only kept on
 * screen: expandFrom, hideToEdge and setDragging(true) clear it, while flingTo and showFromEdge
 * set it. animateTo handles touch using the anchor and slop from setTouchAnchor, and tells the
 * listener when the press state changes.
 */
package com.zentania.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

/**
 * Floating bubble renderer: a circle with an icon and a ring, and optional
 * badges and a label.
 * Handles edge-snapping, drag tracking, pressed state, and icon
 * colouring from raw image bytes.
 */
class FloatingBubble extends TransformAnimator {
    /**
     * Given in dp; the constructor turns it into pixels. setRadius scales the badge against the
     * pixel value of this constant.
     */
    static final int DEFAULT_RADIUS = 25;
    private static final int DEFAULT_BADGE_RADIUS = 10;
    private static final float DEFAULT_STROKE_WIDTH = 1.8f;
    private static final float DEFAULT_RING_WIDTH = 1.4f;
    private static final int DEFAULT_BLUR = 3;
    /**
     * Tween durations, passed to startWithCallback or start.
     */
    private static final int ANIM_DURATION_LONG = 400;
    private static final int ANIM_DURATION_DEFAULT = 400;
    private static final int ANIM_DURATION_SHORT = 150;
    private static final int ANIM_DURATION_FAST = 200;
    /**
     * The secondary badge is drawn at 90% of the primary badge's offset, so it sits a little
     * nearer the bubble centre.
     */
    private static final float SHRINK_FACTOR = 0.9f;
    /**
     * Key of the listener message animateTo sends when the press state changes. The value is 0 for
     * pressed and 1 for released.
     */
    public static final String EVENT_KEY = "oiimz";
    private static final int OPAQUE_ALPHA = 255;
    private static final int WHITE_COLOR = 0xFFFFFFFF;

    private final float density;
    /**
     * Divisor that turns fling velocity into distance: density × 4 before Ice Cream Sandwich and
     * density × 6.5 from it on. At density 2, a velocity of 1300 moves the bubble 1300 / 13 = 100
     * px.
     */
    private final float dragScale;

    /**
     * Centre of drawBuffer. onDraw places the buffer at (x - centerX, y - centerY), so (x, y) is
     * the bubble centre.
     */
    private float centerX;
    private float centerY;
    private Bitmap drawBuffer;
    private Canvas bufferCanvas;

    /**
     * Registered as animator -1, so each value it produces reaches setProperty(-1) and becomes
     * iconAlpha.
     */
    private PropertyTween iconAnimator;

    /**
     * Set by markDirty and by icon alpha changes, and cleared once onDraw has repainted the
     * buffer.
     */
    private Boolean bufferDirty = true;
    private Paint layerPaint;
    private Paint ringPaint;
    private Paint iconFillPaint;
    private Paint outerShadowPaint;
    private Paint iconPaint;
    private Paint bitmapPaint;
    private Paint badgePaint;
    /**
     * Its CLEAR transfer mode punches the inner disc out of the shadowed white circle, leaving
     * only the outer shadow and ring.
     */
    private Paint clearPaint;
    private TextPaint labelPaint;

    private Bitmap iconBitmap;

    private int iconAlpha;

    private Interpolator dampInterpolator;
    private Interpolator overshootInterpolator;
    private Rect textBounds;

    /**
     * pressed is the state worked out by the latest animateTo, and wasPressed the state last
     * reported to the listener. A change reported for x or y clears both.
     */
    private Boolean pressed = false;
    private Boolean wasPressed = false;
    /**
     * Anchor of the current touch; animateTo keeps the bubble pinned here while the target stays
     * within 1.5 × touchSlop.
     */
    protected Point dragAnchor;
    protected float touchSlop;

    /**
     * Icon alpha when the bubble is at rest. fadeOut tweens to it and setMaxAlpha sets it.
     */
    private int restAlpha;

    private boolean atEdge;
    private boolean badgeShown;
    private boolean showSecondary;
    /**
     * Set by expandFrom to mark savedY as the y to return to; collapseAnimated and hideToEdge act
     * on it.
     */
    private boolean moved;
    private boolean draggable;
    private int savedY;
    private float offsetX;
    private float offsetY;
    /**
     * Sign of the badge's horizontal offset. It stays 0, so the badge sits straight above or below
     * the centre, until x first reaches an edge.
     */
    private int direction;
    /**
     * Position held while pressed. On release, x and y tween away from it.
     */
    private Point restPoint;
    private float radius;
    private float badgeRadius;
    private float strokeWidth;
    private float shadowRadius;
    /**
     * Width of the white ring around each red badge.
     */
    private float ringStroke;

    private String label;
    /**
     * After the constructor this is one dp in pixels, used to inset the circles in onDraw.
     */
    private float scale;

    FloatingBubble(Context context, Scheduler scheduler) {
        super(context, scheduler);

        radius = DEFAULT_RADIUS;
        badgeRadius = DEFAULT_BADGE_RADIUS;
        strokeWidth = DEFAULT_STROKE_WIDTH;
        ringStroke = DEFAULT_RING_WIDTH;
        shadowRadius = DEFAULT_BLUR;
        iconAlpha = OPAQUE_ALPHA;
        restAlpha = OPAQUE_ALPHA;
        atEdge = true;
        showSecondary = false;
        moved = false;
        badgeShown = false;
        label = "";
        scale = 1;

        // Every size above is given in dp and converted here, before the paints below read
        // strokeWidth and shadowRadius.
        scale = ZentaniaHelper.dpToPx(scale, this.context);
        badgeRadius = ZentaniaHelper.dpToPx(badgeRadius, this.context);
        radius = ZentaniaHelper.dpToPx(radius, this.context);
        strokeWidth = ZentaniaHelper.dpToPx(strokeWidth, this.context);
        shadowRadius = ZentaniaHelper.dpToPx(shadowRadius, this.context);
        ringStroke = ZentaniaHelper.dpToPx(ringStroke, this.context);

        offsetX = 0;
        offsetY = 0;

        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        layerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setColor(WHITE_COLOR);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setStyle(Paint.Style.STROKE);

        iconFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconFillPaint.setStyle(Paint.Style.FILL);

        outerShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outerShadowPaint.setColor(WHITE_COLOR);
        outerShadowPaint.setStrokeWidth(strokeWidth);
        outerShadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        outerShadowPaint.setShadowLayer(shadowRadius, 0, 0, 0x88000000);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(WHITE_COLOR);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        textBounds = new Rect();

        dampInterpolator = new ElasticInterpolator().setAmplitude(1.0f).setPeriod(0.7f);
        overshootInterpolator = new OvershootInterpolator(1f);

        density = this.context.getResources().getDisplayMetrics().density;
        float dragMultiplier = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 4f : 6.5f;
        // Fling distance is velocity / dragScale, so a larger multiplier makes flings travel less.
        dragScale = density * dragMultiplier;

        // Overshoot is the default for the x and y tweens. animateTo and expandFrom switch them to
        // dampInterpolator.
        animators.get(1).setInterpolator(overshootInterpolator);
        animators.get(2).setInterpolator(overshootInterpolator);

        // Starts and rests at restAlpha.
        iconAnimator = new PropertyTween(interpolator, -1, valueTracker)
                .setCurrentValue(restAlpha)
                .setReversed(true);
        animators.put(-1, iconAnimator);
    }

    /**
     * The badge keeps its ratio to the default sizes. At density 2 the defaults are 50 px and 20
     * px, so setRadius(75) gives ratio 1.5 and badgeRadius 30. This is the only path that creates
     * drawBuffer and bufferCanvas, so it must run before the first onDraw.
     */
    synchronized void setRadius(float radius) {
        this.radius = radius;
        final float ratio = radius / ZentaniaHelper.dpToPx(DEFAULT_RADIUS, context);
        this.badgeRadius = (int) (ratio * ZentaniaHelper.dpToPx(DEFAULT_BADGE_RADIUS, context));
        refreshSize();
        markDirty(0);
    }

    private void refreshSize() {
        rebuildBitmap();
    }

    /**
     * A change reported for x or y (ids 1 and 2) ends any press and forgets restPoint and moved,
     * so a later release or collapse does not act on stale positions.
     */
    @Override
    protected synchronized void markDirty(int propertyId) {
        super.markDirty(propertyId);
        if(propertyId == 1 || propertyId == 2) {
            moved = false;
            restPoint = null;
            pressed = wasPressed = false;
        }
        bufferDirty = true;
    }

    /**
     * The square side is ceil(2 × (radius + shadowRadius + strokeWidth)), leaving room for the
     * shadow and ring: radius 50, shadow 6 and stroke 3.6 give ceil(119.2) = 120, with centre 60.
     * The old buffer is recycled before being replaced.
     */
    private void rebuildBitmap() {
        if (this.drawBuffer != null) {
            this.drawBuffer.recycle();
        }
        int contentWidth = (int)Math.ceil(2f * (this.radius + this.shadowRadius + this.strokeWidth));
        setSize(contentWidth, contentWidth);
        centerX = this.viewWidth / 2;
        centerY = this.viewHeight / 2;
        this.drawBuffer = Bitmap.createBitmap(this.viewWidth, this.viewHeight, Bitmap.Config.ARGB_8888);
        this.bufferCanvas = new Canvas(drawBuffer);
    }

    synchronized int getSurfaceWidth() {
        return viewWidth;
    }

    synchronized int getSurfaceHeight() {
        return viewHeight;
    }

    /**
     * Same formula as rebuildBitmap, for a content radius given in dp rather than the current
     * radius.
     */
    int paddedWidthFor(int contentSizeDp) {
        return (int) Math.ceil(2f * (ZentaniaHelper.dpToPx(contentSizeDp, context) + shadowRadius + strokeWidth));
    }

    int paddedHeightFor(int contentSizeDp) {
        return (int) Math.ceil(2f * (ZentaniaHelper.dpToPx(contentSizeDp, context) + shadowRadius + strokeWidth));
    }

    /**
     * Only drawPending is set, not bufferDirty, because the label is painted straight onto the target
     * canvas every frame and never into the buffer.
     */
    synchronized void setLabel(String text) {
        this.label = text;
        this.drawPending = true;
    }

    /**
     * Shows the number as decimal text.
     */
    synchronized void setLabelValue(int text) {
        setLabel(text + "");
    }

    /**
     * Keeps the current secondary flag.
     */
    synchronized void setBadgeShown(boolean badgeShown) {
        setBadgeShownAndSecondary(badgeShown, showSecondary);
    }

    synchronized void setBadgeShownAndSecondary(boolean badgeShown, boolean showSecondary) {
        this.badgeShown = badgeShown;
        this.showSecondary = showSecondary;
        this.drawPending = true;
    }

    /**
     * The icon is scaled to fit a square of 2 × radius and painted over a solid colour, so its
     * transparent pixels show that colour. Each intermediate bitmap is recycled only when it is a
     * different object from the one still in use. Null data, or data that does not decode, clears
     * the icon, and onDraw then fills the circle with the colour alone.
     */
    private synchronized void setIconFromBytes(final byte[] data, final int color) {
        Bitmap newBitmap = null;
        iconFillPaint.setColor(color);
        Bitmap decodedBitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        if (decodedBitmap != null) {
            Bitmap scaledBitmap = ZentaniaHelper.scaleBitmapToFit(decodedBitmap, 2f * radius, 2f * radius);
            if (decodedBitmap != scaledBitmap) {
                decodedBitmap.recycle();
            }
            newBitmap = Bitmap.createBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight(), scaledBitmap.getConfig());
            newBitmap.eraseColor(color);
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawBitmap(scaledBitmap, 0, 0, null);
            if (scaledBitmap != newBitmap) {
                scaledBitmap.recycle();
            }
        }
        setIconBitmap(newBitmap);
    }

    /**
     * With removeBackground the current icon is recycled first; otherwise it is left as is, and
     * setIconFromBytes just replaces the reference.
     */
    synchronized void replaceIconFromBytes(final byte[] data, final int color, boolean removeBackground) {
        if (removeBackground && iconBitmap != null) {
            iconBitmap.recycle();
            iconBitmap = null;
        }
        setIconFromBytes(data, color);
    }

    /**
     * The CLAMP shader lets onDraw paint the icon by filling a circle, which crops the square
     * bitmap to a disc. null removes the shader.
     */
    synchronized void setIconBitmap(Bitmap bitmap) {
        this.iconBitmap = bitmap;
        Shader shader = null;
        if (this.iconBitmap != null) {
            shader = new BitmapShader(iconBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }
        iconPaint.setShader(shader);
        markDirty(0);
    }

    /**
     * Resets the icon tween so that start, end and current all equal the new rest value. Any
     * running fade stops, and iconAlpha jumps to that value.
     */
    synchronized void setMaxAlpha(int restAlpha) {
        this.restAlpha = restAlpha;
        iconAnimator.reset().setEndValue(this.restAlpha)
                .setStartValue(this.restAlpha)
                .setCurrentValue(this.restAlpha);
        this.iconAlpha = restAlpha;
        markDirty(0);
    }

    /**
     * Only when an x or y tween finishes during this step, while needsUpdate and atEdge both hold,
     * is settleAt called to pull the bubble to an edge over the short duration.
     */
    @Override
    protected synchronized boolean advance() {
        boolean oldAnimating = isXOrYRunning();
        final boolean animated = super.advance();
        if (needsUpdate && atEdge && oldAnimating && !isXOrYRunning()) {
            settleAt(ANIM_DURATION_SHORT);
        }
        return animated;

    }

    /**
     * direction remembers the last edge touched: 1 at the left (x <= 0), -1 at the right (x >=
     * screenWidth). Between the edges it keeps its old value. The badge sits on a circle of the bubble's
     * radius around the centre, at 45° by default (0.707).
     */
    @Override
    protected synchronized void onStateChanged() {
        super.onStateChanged();
        if (x <= 0) {
            direction = 1;
        } else if (x >= screenWidth) {
            direction = -1;
        }

        // Worked example with radius 50: xDisplacement is 35. When direction is -1 and x is 20,
        // badgeX is -15, which is below 35, so offsetX becomes 35 - 20 = 15.
        int xDisplacement = (int) (0.707f * radius);
        offsetX = direction * xDisplacement;
        offsetY = -radius;

        // both edge checks use the badge position before any correction
        float badgeX = x + offsetX;
        if (badgeX < xDisplacement && x >= 0) {
            offsetX = xDisplacement - x;
        }
        if (badgeX > screenWidth - xDisplacement && x <= screenWidth) {
            offsetX = screenWidth - xDisplacement - x;
        }

        // Continuing that example, offsetY is sqrt(2500 - 225), truncated to 47. The badge stays
        // on the bubble's circle, and flips below the centre when y <= radius so it stays on
        // screen.
        offsetY = (y <= radius ? 1 : -1) * (int) Math.sqrt(radius * radius - offsetX * offsetX);
    }

    /**
     * Id -1 is the icon alpha. The icon is part of the buffer, so that buffer must be repainted.
     */
    @Override
    protected synchronized void setProperty(int id, float value) {
        switch (id) {
            case -1:
                iconAlpha = (int)value;
                bufferDirty = true;
                break;
            default:
                super.setProperty(id, value);
        }
    }

    @Override
    protected String getPropertyName(int propertyId) {
        String rv = "";
        switch(propertyId) {
            case -1:
                rv = "Icon Alpha";
                break;
            default:
                rv = super.getPropertyName(propertyId);
        }
        return rv;
    }

    /**
     * Keeps frames coming while x, y or the icon fade are animating.
     */
    @Override
    protected boolean needsExtraUpdate() {
        return isXOrYRunning() || iconAnimator.started;
    }

    @Override
    void onDraw(Canvas canvas) {
        // The first layer is composited at alpha 200: a shadowed white disc, its inside cleared,
        // then the ring, so ring and shadow show at about 78% opacity. The second layer holds the
        // icon or fill inside the ring.
        if (bufferDirty) {
            bufferCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            layerPaint.setAlpha(200);
            bufferCanvas.saveLayer(0f, 0f, viewWidth, viewHeight, layerPaint, Canvas.ALL_SAVE_FLAG);
            bufferCanvas.translate(centerX, centerY);
            bufferCanvas.drawCircle(0f, 0f, (radius + strokeWidth / 2f) - 2 * scale, outerShadowPaint);
            bufferCanvas.drawCircle(0f, 0f, radius - 1 * scale, clearPaint);
            bufferCanvas.drawCircle(0f, 0f, (radius + strokeWidth / 2f) - 1 * scale, ringPaint);
            bufferCanvas.restore();
            bufferCanvas.saveLayer(0, 0, viewWidth, viewHeight, null, Canvas.ALL_SAVE_FLAG);
            if (iconBitmap != null) {
                bufferCanvas.save();
                iconPaint.setAlpha(iconAlpha);
                // Moves the origin to the bitmap's top-left so the shader, anchored at the origin,
                // lines up with the circle drawn at the bitmap's centre.
                bufferCanvas.translate(centerX - (iconBitmap.getWidth() / 2), centerY - (iconBitmap.getHeight() / 2));
                bufferCanvas.drawCircle(iconBitmap.getWidth() / 2, iconBitmap.getHeight() / 2, radius - strokeWidth / 2f, iconPaint);
                bufferCanvas.restore();
            } else {
                iconFillPaint.setAlpha(iconAlpha);
                bufferCanvas.drawCircle(centerX, centerY, radius - strokeWidth / 2f, iconFillPaint);
            }
            bufferCanvas.restore();
            bufferDirty = false;
        }
        // Bubble-wide alpha is applied when the buffer is drawn, so fading the whole bubble needs
        // no buffer repaint.
        bitmapPaint.setAlpha(alpha);
        canvas.drawBitmap(drawBuffer, x - centerX, y - centerY, bitmapPaint);
        if (badgeShown) {
            badgePaint.setAlpha(alpha);
            labelPaint.setAlpha(alpha);
            float px = x + offsetX, py = y + offsetY;
            badgePaint.setColor(ZentaniaHelper.withAlpha(Color.WHITE, alpha));
            // A white disc and then a red disc inset by ringStroke give a red badge with a white
            // ring.
            canvas.drawCircle(px, py, badgeRadius, badgePaint);
            badgePaint.setColor(ZentaniaHelper.withAlpha(Color.RED, alpha));
            canvas.drawCircle(px, py, badgeRadius - ringStroke, badgePaint);
            if (showSecondary) {
                // When the secondary badge is shown, px and py move to it, so the label is centred
                // on the secondary badge rather than the primary one.
                px = x + (int)(offsetX * SHRINK_FACTOR);
                py = y + (int)(offsetY * SHRINK_FACTOR);
                badgePaint.setColor(ZentaniaHelper.withAlpha(Color.WHITE, alpha));
                canvas.drawCircle(px, py, badgeRadius, badgePaint);
                badgePaint.setColor(ZentaniaHelper.withAlpha(Color.RED, alpha));
                canvas.drawCircle(px, py, badgeRadius - ringStroke, badgePaint);
            }
            if (label != null && label.length() > 0) {
                // Text is 60% of the badge diameter. The baseline moves down half the text height
                // so the centre-aligned text sits in the middle of the badge.
                labelPaint.setTextSize(badgeRadius * 2 * (0.6f));
                labelPaint.getTextBounds(label, 0, label.length(), textBounds);
                py += textBounds.height() / 2;
                badgePaint.setColor(ZentaniaHelper.withAlpha(Color.WHITE, alpha));
                canvas.drawText(label, px, py, labelPaint);
            }
        }
    }

    /**
     * Draws at full alpha and rest icon alpha with the bubble centre at the canvas origin:
     * translating by -x, -y cancels the x, y that onDraw adds. onStateChanged runs first so the
     * badge offsets match the current position. Both alphas are restored afterwards.
     */
    synchronized void drawSnapshot(Canvas canvas) {
        final int oldAlpha = alpha, oldIconAlpha = iconAlpha;
        alpha = OPAQUE_ALPHA;
        iconAlpha = restAlpha;
        onStateChanged();
        canvas.save();
        canvas.translate(-x, -y);
        onDraw(canvas);
        canvas.restore();
        iconAlpha = oldIconAlpha;
        alpha = oldAlpha;
    }

    @Override
    synchronized void animateTo(int x, int y) {
        if (draggable) {
            // A target within 1.5 × touchSlop of the anchor on both axes counts as pressed and is
            // pinned to the anchor. With slop 10 and anchor (100, 200), a target of (112, 205)
            // passes (12 < 15 and 5 < 15) and becomes (100, 200).
            if (dragAnchor == null || !(Math.abs(x - dragAnchor.x) < (1.5 * touchSlop) && Math.abs(y - dragAnchor.y) < (1.5 * touchSlop))) {
                pressed = false;
            } else {
                pressed = true;
                x = dragAnchor.x;
                y = dragAnchor.y;
            }
        }
        // A bubble that is not draggable is never pressed.
        pressed &= draggable;
        if (wasPressed != pressed) {
            listener.onMessage(this, EVENT_KEY, (pressed ? 0 : 1));
            if (pressed) {
                // On press, x and y tween from the current position to the anchor over the fast
                // duration.
                animators.get(1).reset()
                        .setStartValue(this.x)
                        .setEndValue(x)
                        .setInterpolator(dampInterpolator)
                        .startWithCallback(ANIM_DURATION_FAST, null);
                animators.get(2).reset()
                        .setStartValue(this.y)
                        .setEndValue(y)
                        .setInterpolator(dampInterpolator)
                        .startWithCallback(ANIM_DURATION_FAST,  null);
            } else if (restPoint != null) {
                // On release after a press, the tweens run from where the press held the bubble to
                // the new target over 600.
                animators.get(1).reset()
                        .setStartValue(restPoint.x)
                        .setEndValue(x)
                        .setInterpolator(dampInterpolator)
                        .startWithCallback(600, null);
                animators.get(2).reset()
                        .setStartValue(restPoint.y)
                        .setEndValue(y)
                        .setInterpolator(dampInterpolator)
                        .startWithCallback(600, null);
            } else {
                // Start equals end, so the tweens just hold the target.
                animators.get(1).reset()
                        .setStartValue(x)
                        .setEndValue(x)
                        .setInterpolator(dampInterpolator)
                        .startWithCallback(600, null);
                animators.get(2).reset()
                        .setStartValue(y)
                        .setEndValue(y)
                        .setInterpolator(dampInterpolator)
                        .startWithCallback(600, null);
            }
            restPoint = null;
            if (pressed) {
                restPoint = new Point(x, y);
            }
            wasPressed = pressed;
        }
        // While pressed, the anchor tweens own the position, so the normal move is skipped.
        if (!pressed) {
            animators.get(1).setInterpolator(dampInterpolator);
            animators.get(2).setInterpolator(dampInterpolator);
            super.animateTo(x, y);
        }
        moved = false;
    }

    @Override
    synchronized int getAnimatedX(boolean end) {
        log("<10>" + atEdge);
        // With atEdge, SNAP_ANY lets only 0 or screenWidth through, so x always lands on the nearer
        // edge. Otherwise only positions beyond 0..screenWidth are clamped.
        return snapToBoundX(super.getAnimatedX(end), atEdge ? SnapBounds.SNAP_ANY : SnapBounds.SNAP_OUTSIDE);
    }

    @Override
    synchronized int getAnimatedY(boolean end) {
        // y is only clamped back into 0..screenHeight; it is never pulled to an edge.
        return snapToBoundY(super.getAnimatedY(end), SnapBounds.SNAP_OUTSIDE);
    }

    /**
     * Runs over half of ANIM_DURATION_LONG, which is 200.
     */
    synchronized void animateToY(int y) {
        animators.get(2).reset()
                .setEndValue(y).setInterpolator(overshootInterpolator)
                .startWithCallback(ANIM_DURATION_LONG >> 1, null);
    }

    synchronized void animateToX(int x) {
        animators.get(1).reset()
                .setEndValue(x).setInterpolator(overshootInterpolator)
                .startWithCallback(ANIM_DURATION_LONG >> 1, null);
    }

    synchronized void flingTo(float velocityX, float velocityY) {
        flingToWithCallback(velocityX, velocityY, null);
    }

    /**
     * The target is current + velocity / dragScale. When x would move more than one radius,
     * SNAP_INSIDE sends any on-screen target to the nearer edge and leaves off-screen ones alone;
     * a smaller move uses SNAP_ANY, which always lands on an edge. With dragScale 13, x 300 and
     * velocityX 2600, the target is 500, a move of 200; with screenWidth 1080 that snaps to 0. y
     * is not snapped, and only the x tween gets the callback.
     */
    synchronized void flingToWithCallback(float velocityX, float velocityY, AnimationCallback callback) {
        atEdge = true;
        final int y = this.y + (int) (velocityY / dragScale);
        int x = this.x + (int) (velocityX / dragScale);
        if (Math.abs(this.x - x) > radius) {
            x = snapToBoundX(x, SnapBounds.SNAP_INSIDE);
        } else {
            x = snapToBoundX(x, SnapBounds.SNAP_ANY);
        }
        animators.get(1).reset()
                .setStartValue(this.x)
                .setEndValue(x)
                .setInterpolator(overshootInterpolator)
                .startWithCallback(ANIM_DURATION_DEFAULT, callback);
        animators.get(2).reset()
                .setStartValue(this.y)
                .setEndValue(y)
                .setInterpolator(overshootInterpolator)
                .startWithCallback(ANIM_DURATION_DEFAULT, null);
        log("<11>");
    }

    private synchronized boolean isOutOfBounds(int x, int y, int behavior) {
        return isOutOfBoundsX(x, behavior) || isOutOfBoundsY(y, behavior);
    }

    /**
     * SNAP_INSIDE flags strictly interior values and SNAP_OUTSIDE flags values beyond the bounds.
     * 0 and screenHeight themselves are never flagged.
     */
    private synchronized boolean isOutOfBoundsY(int y, int behavior) {
        return (((behavior & SnapBounds.SNAP_INSIDE) > 0 && y > 0 && y < screenHeight) || ((behavior & SnapBounds.SNAP_OUTSIDE) > 0 && (y < 0 || y > screenHeight)));
    }

    /**
     * Same rule as isOutOfBoundsY, over 0..screenWidth.
     */
    private synchronized boolean isOutOfBoundsX(int x, int behavior) {
        return (((behavior & SnapBounds.SNAP_INSIDE) > 0 && x > 0 && x < screenWidth) || ((behavior & SnapBounds.SNAP_OUTSIDE) > 0 && (x < 0 || x > screenWidth)));
    }

    /**
     * Flagged values go to the nearer edge, and the midpoint goes to 0. With screenWidth 1080, x = 540
     * gives 0 and x = 541 gives 1080.
     */
    private synchronized int snapToBoundX(int x, int behavior) {
        if (isOutOfBoundsX(x, behavior)) {
            if (x > screenWidth / 2) {
                x = screenWidth;
            } else {
                x = 0;
            }
        }
        return x;
    }

    /**
     * Same rule as snapToBoundX: the midpoint screenHeight / 2 goes to 0.
     */
    private synchronized int snapToBoundY(int y, int behavior) {
        if (isOutOfBoundsY(y, behavior)) {
            if (y > screenHeight / 2) {
                y = screenHeight;
            } else {
                y = 0;
            }
        }
        return y;
    }

    synchronized boolean settle() {
        return snapToEdges(ANIM_DURATION_DEFAULT, null);
    }

    synchronized boolean settleAt(int duration) {
        return snapToEdges(duration, null);
    }

    /**
     * The callback goes to the x tween if x moves, otherwise to the y tween. If neither moves it
     * gets onAnimationEnd(true) at once, so the caller is always notified. The y tween always takes
     * ANIM_DURATION_DEFAULT.
     */
    synchronized boolean snapToEdges(int duration, AnimationCallback callback) {
        boolean rv = false;
        // SNAP_ANY flags every x except exactly 0 or screenWidth, whereas y moves only when off
        // screen.
        if (isOutOfBoundsX(this.x, SnapBounds.SNAP_ANY)) {
            log("<12>");
            int snappedX = snapToBoundX(this.x, SnapBounds.SNAP_ANY);
            animators.get(1).reset()
                    .setStartValue(x).setEndValue(snappedX)
                    .setInterpolator(overshootInterpolator).startWithCallback(duration, callback);
            rv = true;
        }
        if (isOutOfBoundsY(y, SnapBounds.SNAP_OUTSIDE)) {
            log("<13>");
            int snappedY = snapToBoundY(y, SnapBounds.SNAP_OUTSIDE);
            animators.get(2).reset()
                    .setStartValue(y).setEndValue(snappedY).pause()
                    .startWithCallback(ANIM_DURATION_DEFAULT, rv ? null : callback);
            rv = true;
        }
        if (!rv && callback != null) {
            callback.onAnimationEnd(true);
        }
        return rv;
    }

    /**
     * Fades the icon to opaque over 300. It does nothing when the icon is already opaque and no
     * fade is running.
     */
    synchronized void fadeIn() {
        if (iconAnimator.started || iconAlpha != OPAQUE_ALPHA) {
            iconAnimator.reset().setEndValue(OPAQUE_ALPHA)
                    .start(ANIM_DURATION_LONG - 100);
        }
    }

    /**
     * Fades the icon down to restAlpha over 900, under the same skip rule as fadeIn.
     */
    synchronized void fadeOut() {
        if (iconAnimator.started || iconAlpha != restAlpha) {
            log("<14>" + iconAnimator.started + "<15>" + (iconAlpha != restAlpha));
            iconAnimator.reset().setEndValue(restAlpha)
                    .start(ANIM_DURATION_LONG + 500);
        }
    }

    /**
     * Clearing atEdge relaxes x clamping to outside-only. When forced, or when the bubble is over
     * one radius off screen, it jumps to two radii past the nearer edge at alpha 128 and slides
     * in. It ends 0.75 radius inside the edge: with radius 50 and screenWidth 1080, x = 900 ends at
     * 1043.
     */
    synchronized void expandFrom(int duration, boolean forced, AnimationCallback callback) {
        atEdge = false;
        final PropertyTween xTween = animators.get(1).reset().pause().setInterpolator(dampInterpolator);
        final PropertyTween yTween = animators.get(2).reset().pause().setInterpolator(dampInterpolator);
        int xPos = this.x;
        if (forced || (this.x < (-radius )) || (this.x > (screenWidth + radius))) {
            if (this.x > screenWidth / 2) {
                xPos = this.x = (int) (screenWidth + (radius * 2));
            } else  {
                xPos = this.x = (int) (-(radius * 2));
            }
            this.setAlpha(128);
        }
        yTween.setStartValue(this.y);
        xTween.setStartValue(xPos);
        // savedY is taken only on the first expansion after a collapse, so repeated expansions
        // keep the original y to return to.
        if (!moved) {
            savedY = this.y;
        }
        if (this.x > screenWidth / 2) {
            xTween.setEndValue(snapToBoundX(screenWidth - (int) (0.75f * radius), SnapBounds.SNAP_OUTSIDE));
        } else {
            xTween.setEndValue(snapToBoundX((int) (0.75f * radius), SnapBounds.SNAP_OUTSIDE));
        }
        boolean oobY = false;
        yTween.setEndValue(this.y);
        // y is pulled to within 0.75 radius of the top or bottom, and the y tween is started only
        // in that case.
        if (this.y < (0.75f * radius)) {
            yTween.setEndValue((int)(0.75f * radius));
            oobY = true;
        } else if (this.y > screenHeight - (0.75f * radius)) {
            yTween.setEndValue((int)(screenHeight - (0.75f * radius)));
            oobY = true;
        }
        xTween.pause().startWithCallback(duration, callback);
        if (oobY) {
            yTween.pause().startWithCallback(duration, null);
        }
        animateAlpha(OPAQUE_ALPHA, duration, null);
        moved = true;
    }

    /**
     * Restarts the x tween over the given duration. When it ends, y tweens back to savedY if the
     * bubble was expanded, then snapToEdges pulls the bubble to the edge, passing callback along,
     * and moved is cleared.
     */
    synchronized void collapseAnimated(int duration, final AnimationCallback callback) {
        final PropertyTween xTween = animators.get(1);
        xTween.pause().restart(duration ,
                new AnimationCallback(scheduler) {
                    @Override
                    void onEnd(boolean natural) {
                        if (moved) {
                            animators.get(2).reset()
                                    .setStartValue(y)
                                    .setEndValue(snapToBoundY(savedY, SnapBounds.SNAP_OUTSIDE))
                                    .setInterpolator(overshootInterpolator)
                                    .startWithCallback(ANIM_DURATION_LONG, callback);
                        }
                        snapToEdges(ANIM_DURATION_LONG, callback);
                        moved = false;
                    }
                }
        );
    }

    /**
     * Slides 1.5 radii past the nearer edge while fading to alpha 0. With radius 50 and
     * screenWidth 1080, x = 800 heads to 1155. atEdge is cleared so getAnimatedX does not pull the
     * hidden bubble back to the edge.
     */
    synchronized void hideToEdge(int duration, AnimationCallback callback) {
        log("<16>");
        atEdge = false;
        int xPos = 0;
        if (this.x > screenWidth / 2) {
            xPos = screenWidth + (int) (radius * 1.5f);
        } else {
            xPos = (int) -(radius * 1.5f);
        }
        PropertyTween tween = animators.get(1);
        tween.reset().setStartValue(this.x).setEndValue(xPos).setCurrentValue(this.x)
                .pause().setInterpolator(overshootInterpolator)
                .startWithCallback(duration, callback);
        if (moved) {
            animators.get(2).reset()
                    .setStartValue(this.y)
                    .setEndValue(snapToBoundY(savedY, SnapBounds.SNAP_OUTSIDE))
                    .setInterpolator(overshootInterpolator)
                    .startWithCallback(ANIM_DURATION_LONG, callback);
        }
        animateAlpha(0, duration);
    }

    /**
     * The x tween starts two radii past the nearer edge and ends on that edge, since SNAP_OUTSIDE
     * clamps it: with radius 50 and screenWidth 1080 it runs from 1180 to 1080. Alpha fades from 0
     * to 255.
     */
    synchronized void showFromEdge(int duration, AnimationCallback callback) {
        log("<17>");
        atEdge = true;
        final PropertyTween xTween = animators.get(1);
        int xPos = 0;
        if (this.x > screenWidth / 2) {
            xPos = (int) (screenWidth + (radius * 2));
        } else  {
            xPos = (int) -(radius * 2);
        }
        int endX = snapToBoundX(xPos, SnapBounds.SNAP_OUTSIDE);
        xTween.reset().setStartValue(xPos).setEndValue(endX).setCurrentValue(this.x)
                .pause().setInterpolator(dampInterpolator)
                .startWithCallback(duration, callback);
        animateAlphaFrom(0, OPAQUE_ALPHA, duration);
    }

    synchronized void setAnchoredEdge(boolean atEdge) {
        this.atEdge = atEdge;
    }

    /**
     * While held the bubble moves freely; on release it is anchored to an edge again.
     */
    synchronized void setDragging(boolean dragging) {
        this.atEdge = !dragging;
    }

    /**
     * Read by animateTo to decide whether a move is still a press on the anchor.
     */
    synchronized void setTouchAnchor(int x, int y, float slop) {
        dragAnchor  = new Point(x, y);
        touchSlop = slop;
    }

    /**
     * Enables or disables snapping to the touch anchor while moving.
     * @param draggable true to allow snapping, false otherwise.
     */
    public synchronized void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    synchronized boolean isBadgeShown() {
        return badgeShown;
    }

    @Override
    void log(String message) {
        ZentaniaHelper.logWithTag("<18>", message);
    }

    /**
     * Bit flags for the bound checks. SNAP_OUTSIDE flags values beyond the screen, SNAP_INSIDE
     * flags strictly interior values, and SNAP_ANY flags both, so under it only the exact edge
     * values pass.
     */
    class SnapBounds {
        public static final int SNAP_OUTSIDE = 1;
        public static final int SNAP_INSIDE = 1 << 1;
        public static final int SNAP_ANY = SNAP_OUTSIDE | SNAP_INSIDE;
    }
}
