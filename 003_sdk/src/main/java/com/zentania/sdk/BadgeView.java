package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;

/**
 * Draws a red disc inside a white ring, with a centered white number, on top of the normal layout
 * drawing. It draws only while showing is true.
 */
class BadgeView extends StateFrameLayout {
    private int       radius      = 11;
    private String    text        = "88";
    private TextPaint textPaint;
    private Rect      textBounds;
    private Paint     circlePaint;
    private int       strokeWidth = 2;
    private boolean   showing;
    private Context   context;
    private static final int    DEFAULT_RADIUS  = 11;
    private static final int    DEFAULT_STROKE  = 2;

    BadgeView(Context context) {
        super(context);
        this.context = context;
        updateDrawables();
    }

    BadgeView(View view, Context context) {
        super(view, context);
        this.context = context;
        updateDrawables();
    }

    private void updateDrawables() {
        // The defaults are dp values converted to px here, once, at construction. Calling this
        // again would convert the values twice.
        radius = (int) SdkUtils.dpToPx(radius, context);
        strokeWidth = (int) SdkUtils.dpToPx(strokeWidth, context);
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        textBounds = new Rect();
    }

    void setShowing(boolean showing) {
        if (this.showing != showing) {
            this.showing = showing;
            invalidate();
        }
    }

    /**
     * Compares the text form first so that an unchanged number does not invalidate.
     */
    void setText(int number) {
        if (!text.equals(number + "")) {
            text = number + "";
            invalidate();
        }
    }

    String init(){
        return text;
    }
    
    /**
     * Taken as pixels, without dp conversion. It takes effect at the next draw because nothing is
     * invalidated here.
     */
    void setRadius(int radius) {
        this.radius = radius;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (showing) {
        circlePaint.setAlpha(getAlphaLevel());
        textPaint.setAlpha(getAlphaLevel());

        int x = radius;
        int y = radius;

        circlePaint.setColor(SdkUtils.withAlpha(Color.WHITE, circlePaint.getAlpha()));
        canvas.drawCircle(x, y, radius, circlePaint);

        circlePaint.setColor(SdkUtils.withAlpha(Color.RED, circlePaint.getAlpha()));
        // The inner disc is strokeWidth smaller, leaving a white ring that wide. At 2x density
        // that is a 22px outer and a 20px inner radius.
        canvas.drawCircle(x, y, radius - strokeWidth, circlePaint);

        if (text != null && text.length() > 0) {
    
            // The text size is 60% of the diameter, for example 0.6 × 22 × 2 = 26.4px.
            textPaint.setTextSize(radius * 2 * 0.6f);
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            // Moving the baseline down by half the text height centers the digits vertically on
            // the circle.
            y = y + (textBounds.height() / 2);

            circlePaint.setColor(SdkUtils.withAlpha(Color.WHITE, circlePaint.getAlpha()));
            canvas.drawText(text, x, y, textPaint);
        }
        }
    }
}
