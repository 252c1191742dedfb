/*
 * Draws a circular count badge on top of a StateDrawableLayout. When active, a white disc with a
 * smaller red disc inside leaves a white ring, and the current number is centered on it in white
 * text, all faded by the layout's current alpha. Changing the number or the active flag
 * invalidates the view only if the value actually differs.
 */
package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;

class BadgeView extends StateDrawableLayout {
    private static final int DEFAULT_STROKE_WIDTH = 2;
    private static final int DEFAULT_RADIUS = 11;
    private Paint circlePaint;
    private TextPaint textPaint;
    private Rect textBounds;
    /**
     * Starts in dp; init converts radius and strokeWidth to pixels once, so setRadius takes pixels
     * and bypasses that conversion.
     */
    private int radius = DEFAULT_RADIUS;
    private int strokeWidth = DEFAULT_STROKE_WIDTH;
    private String text = "88";
    private boolean active;
    private Context context;

    BadgeView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    BadgeView(View content, Context context) {
        super(content, context);
        this.context = context;
        init();
    }

    private void init() {
        radius = (int) Utils.dpToPx(radius, context);
        strokeWidth = (int) Utils.dpToPx(strokeWidth, context);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        textBounds = new Rect();
    }

    void setActive(boolean active) {
        if (this.active != active) {
            this.active = active;
            invalidate();
        }
    }

    void setNumber(int n) {
        // Compares the decimal text, so setting the same number twice causes no redraw.
        if (!text.equals("" + n)) {
            text = "" + n;
            invalidate();
        }
    }

    String getText() {
        return text;
    }

    void setRadius(int radius) {
        this.radius = radius;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (active) {

            circlePaint.setAlpha(currentAlpha());
            textPaint.setAlpha(currentAlpha());

            // Centering at (radius, radius) puts the badge in the view's top-left corner, spanning
            // 2 * radius pixels.
            int cx = radius;
            int cy = radius;

            circlePaint.setColor(Utils.withAlpha(Color.WHITE, circlePaint.getAlpha()));
            canvas.drawCircle(cx, cy, radius, circlePaint);

            circlePaint.setColor(Utils.withAlpha(Color.RED, circlePaint.getAlpha()));
            canvas.drawCircle(cx, cy, radius - strokeWidth, circlePaint);

            if (text != null && text.length() > 0) {
                // Text height tracks the badge at 60% of the diameter; e.g. a 22 px radius gives
                // 26.4 px text.
                textPaint.setTextSize(2 * radius * 0.6f);

                textPaint.getTextBounds(text, 0, text.length(), textBounds);
                // Adding half the measured glyph height to the center puts the text's vertical
                // middle on cy; height() / 2 is integer division.
                float baseLineY = cy + textBounds.height() / 2;
                circlePaint.setColor(Utils.withAlpha(Color.WHITE, circlePaint.getAlpha()));
                canvas.drawText(text, cx, baseLineY, textPaint);
            }
        }
    }
}
