/*
 * An ImageView that, once adjustViewBounds is turned on, measures itself to the drawable's
 * intrinsic aspect ratio. With an exact height and a non-exact width it derives the width from the
 * height; in every other case it derives the height from the width size. The result is clamped to
 * the measure spec sizes unless hasDelayingParent reports true. Without a drawable, or with the
 * flag off, it measures like a plain ImageView.
 */
package com.zentania.sdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

class AspectRatioImageView extends ImageView {

    boolean keepAspectRatio;

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        // Records the flag so onMeasure can choose between the aspect-ratio path and the default
        // measurement.
        this.keepAspectRatio = adjustViewBounds;
        super.setAdjustViewBounds(adjustViewBounds);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();

        if(drawable != null) {

            if (keepAspectRatio) {

                int intrinsicWidth = drawable.getIntrinsicWidth();
                int intrinsicHeight = drawable.getIntrinsicHeight();

                int heightSize = MeasureSpec.getSize(heightMeasureSpec);
                int widthSize = MeasureSpec.getSize(widthMeasureSpec);

                int heightMode = MeasureSpec.getMode(heightMeasureSpec);
                int widthMode = MeasureSpec.getMode(widthMeasureSpec);

                final boolean hasDelayingParent = hasDelayingParent();

                // Example: an exact height of 200 with a 300x150 drawable gives a width of 400.
                // Without a delaying parent, that width is clamped to min(400, widthSize).
                if (heightMode == MeasureSpec.EXACTLY && widthMode != MeasureSpec.EXACTLY) {
                    int outMeasuredHeight = heightSize;
                    int outMeasuredWidth = outMeasuredHeight * intrinsicWidth / intrinsicHeight;

                    if(hasDelayingParent) {
                        setMeasuredDimension(outMeasuredWidth, outMeasuredHeight);
                    } else {
                        setMeasuredDimension(Math.min(outMeasuredWidth, widthSize), Math.min(outMeasuredHeight, heightSize));
                    }

                } else {
                    // Example: a width size of 300 with a 100x50 drawable gives a height of 150.
                    // This branch uses the width size even when the width mode is not EXACTLY.
                    int outMeasuredWidth = widthSize;
                    int outMeasuredHeight = outMeasuredWidth * intrinsicHeight / intrinsicWidth;

                    if(hasDelayingParent) {
                        setMeasuredDimension(outMeasuredWidth, outMeasuredHeight);
                    } else {
                        setMeasuredDimension(Math.min(outMeasuredWidth, widthSize), Math.min(outMeasuredHeight, heightSize));
                    }
                }

            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    /**
     * Returns true before Ice Cream Sandwich, where shouldDelayChildPressedState is not available.
     * Otherwise it walks up the ViewGroup ancestors and stops at the first parent that is not a
     * ViewGroup.
     */
    private boolean hasDelayingParent() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return true;
        } else {
            ViewParent parent = getParent();

            while(parent != null && parent instanceof ViewGroup) {
                if(((ViewGroup)parent).shouldDelayChildPressedState()) {
                    return true;
                }

                parent = parent.getParent();
            }

            return false;
        }
    }
}
