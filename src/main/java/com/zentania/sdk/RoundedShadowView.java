/*
 * Draws a filled rounded rectangle with a soft drop shadow behind its children, and makes the
 * whole view look pressed in when touched. setColor stores the normal color and derives a brighter
 * pressed color, while setPressed swaps paint color and shadow offset through updateShadow and
 * then redraws. In draw, a strip below the rectangle is left for the shadow, and the children are
 * moved up by half that strip. When pressed, the whole drawing moves down as well, so the view
 * appears to sink.
 */
package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Creates a view that is rounded and has a shadow (similar to "raised" buttons)
 * When using, make sure the given dimension is as big as the desired rounded rect size plus the shadow relative size
 */
class RoundedShadowView extends FrameLayout {

    final int DEFAULT_COLOR = 0xffd73e3e;
    final int DEFAULT_CORNER_RADIUS_DP = 3;
    final int DEFAULT_SHADOW_RADIUS_DP = 1;

    private float cornerRadius;
    private float shadowRadius;
    private int pressedColor;
    private int color;

    private Paint paint;

    public RoundedShadowView(Context context) {
        super(context);
        init();
    }

    public RoundedShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedShadowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        setClickable(true);
        setWillNotDraw(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Paint shadow layers on shapes are drawn only with software rendering, so from API 11
            // the view uses a software layer.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        setCornerRadius(ZentaniaHelper.dpToPx(DEFAULT_CORNER_RADIUS_DP, getContext()));
        setShadowRadius(ZentaniaHelper.dpToPx(DEFAULT_SHADOW_RADIUS_DP, getContext()));
        setColor(DEFAULT_COLOR);
        // Paint colour and shadow are set once here, so the first draw has them before any press.
        updateShadow(isPressed());
    }

    void setCornerRadius(float radius) {
        cornerRadius = radius;
    }

    void setShadowRadius(float radius) {
        shadowRadius = radius;
    }

    void setColor(int color) {
        this.color = color;
        float[] hsvColors = new float[3];
        Color.colorToHSV(color, hsvColors);
        // Brightness is raised by a tenth; for example, a value of 0.5 becomes 0.55, and hue and
        // saturation stay the same.
        hsvColors[2] *= 1.1f;
        pressedColor = Color.HSVToColor(hsvColors);
    }

    private void updateShadow(boolean pressed) {
        if (pressed) {
            paint.setColor(pressedColor);
            // When pressed, the shadow offset is halved to make the surface seem closer to the
            // background.
            paint.setShadowLayer(shadowRadius, 0.0f, shadowRadius / 2.0f, 0x55000000);
        } else {
            paint.setColor(color);
            paint.setShadowLayer(shadowRadius, 0.0f, shadowRadius, 0x55000000);
        }

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every touch is intercepted, so child views never receive touch events and the frame
        // itself handles the press.
        return true;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        updateShadow(pressed);
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        if (this.isPressed()) {
            // When pressed, everything drawn moves down by 0.625 × shadowRadius.
            canvas.translate(0, shadowRadius * 1.25f / 2.0f);
        }

        RectF rect = new RectF(0, 0,
                canvas.getWidth(), canvas.getHeight() - 2.5f * shadowRadius);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        canvas.save();
        // The children move up by half of that strip, 1.25 × shadowRadius, and restore undoes the
        // shift after they are drawn.
        canvas.translate(0, -2.5f * shadowRadius / 2.0f);
        super.draw(canvas);
        canvas.restore();
    }

}
