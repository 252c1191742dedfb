/*
 * An alpha animation that blends linearly between its own copies of the start and end alpha, lets
 * the start alpha be changed after construction, and keeps the alpha it last applied so callers
 * can read the opacity during a run.
 */
package com.zentania.sdk;

import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;

import org.jetbrains.annotations.NotNull;

class FadeAnimation extends AlphaAnimation {
    private float fromAlpha;
    private float toAlpha;
    private float currentAlpha;

    FadeAnimation(float fromAlpha, float toAlpha) {
        super(fromAlpha, toAlpha);
        this.fromAlpha = fromAlpha;
        this.toAlpha = toAlpha;
    }

    void setFromAlpha(float alpha) {
        this.fromAlpha = alpha;
    }

    float getFromAlpha() {
        return fromAlpha;
    }

    float getCurrentAlpha() {
        return currentAlpha;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, @NotNull Transformation t) {
        // Reads fromAlpha on every frame, so setFromAlpha takes effect on the next frame; for
        // example, from 0.2 to 1.0 at interpolatedTime 0.5 gives 0.2 + 0.8 * 0.5 = 0.6.
        float alpha = fromAlpha + (toAlpha - fromAlpha) * interpolatedTime;
        t.setAlpha(alpha);
        currentAlpha = t.getAlpha();
    }
}
