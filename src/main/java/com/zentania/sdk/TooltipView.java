package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

/**
 * The text balloon shown beside the bubble. setPosition takes the bubble centre, and the balloon
 * is placed on the screen side of it: right of a bubble in the left half, left of one in the right
 * half, vertically centred on it and kept on screen. x and y are the balloon's top-left and its
 * box is reported through setSize, so the listener can follow both.
 */
class TooltipView extends TransformAnimator {
    private String text = "";
    /**
     * The balloon height. The balloon keeps twice this distance from the bubble centre.
     */
    private int size;
    private int anchorX;
    private int anchorY;
    private final TextPaint textPaint;
    private final Paint boxPaint;
    private final RectF box = new RectF();

    TooltipView(Context context, Scheduler scheduler) {
        super(context, scheduler);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boxPaint.setColor(0xFF333333);
    }

    synchronized void setText(String text) {
        this.text = text;
        layoutBox();
    }

    /**
     * The text is 40% of the balloon height.
     */
    synchronized void setSize(int size) {
        this.size = size;
        textPaint.setTextSize(size * 0.4f);
        layoutBox();
    }

    @Override
    synchronized void setPosition(int anchorX, int anchorY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        layoutBox();
    }

    /**
     * The width is the text plus half the height on each side, at most the screen beside the
     * bubble; longer text is cut with an ellipsis.
     */
    private void layoutBox() {
        int maxWidth = Math.max(screenWidth / 2 - size, size);
        int width = Math.min((int) textPaint.measureText(text) + size, maxWidth);
        setSize(width, size);

        int left = anchorX < screenWidth / 2 ? anchorX + 2 * size : anchorX - 2 * size - width;
        left = Math.max(0, Math.min(left, screenWidth - width));
        int top = Math.max(0, Math.min(anchorY - size / 2, screenHeight - size));
        super.setPosition(left, top);
    }

    @Override
    void onDraw(Canvas canvas) {
        if (text.length() > 0) {
            // The box stays slightly see-through: 220 of 255 when fully shown.
            boxPaint.setAlpha(alpha * 220 / 255);
            textPaint.setAlpha(alpha);
            box.set(x, y, x + viewWidth, y + viewHeight);
            canvas.drawRoundRect(box, size / 4f, size / 4f, boxPaint);
            CharSequence shown = TextUtils.ellipsize(text, textPaint, viewWidth - size, TextUtils.TruncateAt.END);
            // The baseline sits below the centre by half the font's ascent plus descent.
            float baseline = y + viewHeight / 2f - (textPaint.ascent() + textPaint.descent()) / 2f;
            canvas.drawText(shown, 0, shown.length(), x + size / 2f, baseline, textPaint);
        }
    }
}
