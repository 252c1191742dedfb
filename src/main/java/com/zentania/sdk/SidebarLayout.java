/*
 * A FrameLayout that paints a vertical border strip itself instead of through a child view.
 * updateBorder copies the width and background color of the zentania_sidebarBorder child and then
 * detaches that child. onDraw fills a strip of that width starting at offsetX, down to clipHeight.
 * Size changes and pre-IME key events are forwarded to listeners, which are called without a null
 * check, so both must be set before layout and key dispatch.
 */
package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.jetbrains.annotations.NotNull;

class SidebarLayout extends FrameLayout {

    private int offsetY = 0;
    private int offsetX = 0;
    private int clipHeight = 0;
    private int borderWidth;
    private int fillColor;

    private KeyListener keyListener;

    SidebarLayout(Context context) {
        super(context);
        // FrameLayout skips onDraw by default, and this call is needed for the border strip to be
        // painted.
        setWillNotDraw(false);
    }

    void updateBorder() {
        View borderView = findViewById(TR.id.get("zentania_sidebarBorder").intValue());
        if (borderView != null && borderView.getLayoutParams() != null) {
            // After the child is detached, a later call no longer finds it and keeps the values
            // taken here.
            borderWidth = borderView.getLayoutParams().width;
            fillColor = ZentaniaHelper.getBackgroundColor(borderView);
            ZentaniaHelper.detachFromParent(borderView);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.save();
        canvas.clipRect(offsetX, 0, offsetX + borderWidth, clipHeight);
        canvas.drawColor(fillColor);
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        sizeListener.onLayoutChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean dispatchKeyEventPreIme(@NotNull KeyEvent event) {
        // The listener handles the key first; if it returns true, normal pre-IME dispatch is
        // skipped.
        return keyListener.onPreImeKey(event) || super.dispatchKeyEventPreIme(event);
    }

    void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    int getOffsetX() {
        return offsetX;
    }

    int getOffsetY() {
        return offsetY;
    }

    void setClipHeight(int clipHeight) {
        this.clipHeight = clipHeight;
    }

    void setSizeListener(SizeListener sizeListener) {
        this.sizeListener = sizeListener;
    }

    void setKeyListener(KeyListener listener) {
        this.keyListener = listener;
    }

    private SizeListener sizeListener;

    interface SizeListener {
        void onLayoutChanged(int width, int height, int oldw, int oldh);
    }

    interface KeyListener {
        boolean onPreImeKey(@NotNull KeyEvent event);
    }

}
