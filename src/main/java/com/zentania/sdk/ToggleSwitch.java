/*
 * A switch view drawn entirely on the canvas: a grey track with a thumb that is grey on the left
 * labeled OFF, or blue on the right labeled ON. The view registers itself as the platform click
 * listener, and its own setOnClickListener only stores an outer listener. A click therefore flips
 * the state, requests a redraw and then calls that outer listener. setChecked changes the state
 * without notifying anyone.
 */
package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

class ToggleSwitch extends View implements View.OnClickListener {
    private boolean checked = false;
    private float padding = 2;

    private TextPaint labelPaint;
    private Paint thumbPaint;
    private RectF bounds;
    private RectF thumbRect;
    private Rect textBounds;

    private OnClickListener clickListener;

    private static final String LABEL_ON = "ON";
    private static final String LABEL_OFF = "OFF";

    ToggleSwitch(Context context) {
        super(context);

        initPaints(context);
    }

    ToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints(context);
    }

    ToggleSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaints(context);
    }

    private void initPaints(Context context) {
        bounds = new RectF();
        thumbRect = new RectF();
        textBounds = new Rect();

        // The 2 dp gap is converted to pixels once and used around and between the thumb
        // positions.
        padding = ZentaniaHelper.dpToPx(padding, context);

        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));

        // Registers through super because this class's own setOnClickListener only stores the
        // listener to be chained.
        super.setOnClickListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(
                getPaddingLeft(),
                getPaddingTop(),
                getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());

        canvas.clipRect(bounds);
        canvas.drawColor(0xffdadada);

        // Draw thumb
        float thumbWidth = (bounds.width() - 3 * padding) / 2.0f;
        float thumbHeight = (bounds.height() - 2 * padding);

        canvas.save();
        if (checked) {
            // The checked thumb is shifted by one gap plus one thumb width. For example, with
            // width 100 and padding 4, thumbWidth is (100 - 12) / 2 = 44, so the shift is 48 and
            // the thumb spans 52 to 96, leaving a 4 px gap on the right.
            canvas.translate(bounds.left + padding + thumbWidth, bounds.top);
            thumbPaint.setColor(0xff33b5e5);
        } else {
            canvas.translate(bounds.left, bounds.top);
            thumbPaint.setColor(0xff828282);
        }
        thumbRect.left = padding;
        thumbRect.top = padding;
        thumbRect.right = padding + thumbWidth;
        // The thumb's top and bottom are both inset by padding, so its height equals thumbHeight.
        thumbRect.bottom = bounds.height() - padding;
        canvas.drawRect(thumbRect, thumbPaint);

        // Draw label
        canvas.translate(padding, padding);

        String label = checked ? LABEL_ON : LABEL_OFF;
        // The label's text size is 60% of the thumb height.
        labelPaint.setTextSize(thumbRect.height() * 0.6f);
        labelPaint.getTextBounds(label, 0, label.length(), textBounds);

        // Places the baseline so the text bounds are vertically centered in the thumb; subtracting
        // textBounds.bottom accounts for the part of the glyphs below the baseline.
        float translateY = (thumbHeight + textBounds.height()) / 2.0f - textBounds.bottom;
        float translateX = thumbWidth / 2.0f;
        thumbPaint.setColor(Color.WHITE);

        canvas.drawText(label, translateX, translateY, labelPaint);
        canvas.restore();
    }

    @Override
    public void onClick(View v) {
        // The state flips before the outer listener runs, so the listener sees the new value.
        checked = !checked;
        invalidate();

        if (clickListener != null)
            clickListener.onClick(v);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        this.clickListener = listener;
    }

    void setChecked(boolean checked) {
        // Does not call the click listener, so setting the state from code triggers no save or
        // analytics.
        this.checked = checked;
        invalidate();
    }

    boolean isChecked() {
        return this.checked;
    }
}
