/*
 * An elastic ease-out curve: an exponentially decaying sine wave that overshoots and settles on 1.
 * Amplitude and period are optional and set through chainable setters; when unset, the period is
 * 0.3 and the amplitude 1.
 */
package com.zentania.sdk;

import android.view.animation.Interpolator;

class ElasticInterpolator implements Interpolator {

    private static final float PI = (float) Math.PI;

    protected float amplitude;

    protected float period;

    protected boolean hasAmplitude = false;

    protected boolean hasPeriod = false;

    public ElasticInterpolator setAmplitude(float amplitude) {
        this.amplitude = amplitude;

        hasAmplitude = true;

        return this;
    }

    public ElasticInterpolator setPeriod(float period) {
        this.period = period;

        hasPeriod = true;

        return this;
    }

    @Override
    public float getInterpolation(float input) {
        float interpolation = 0f;
        float amp = amplitude;
        float period = this.period;

        // The endpoints are returned exactly, so the animation starts at 0 and ends at 1.
        if (input == 0f)
            interpolation = 0f;
        else if (input == 1f)
            interpolation = 1f;
        else {
            float s;

            if (!hasPeriod) {
                period = 0.3f;
            }

            // An amplitude below 1 is raised to 1 with phase s = period/4, which makes the curve
            // start at 0. For period 0.3, s = 0.075 and the sine term reaches sin(-π/2) = -1,
            // cancelling the leading 1. Larger amplitudes use the asin-based phase instead.
            if ( !hasAmplitude || amp < 1f) {
                amp = 1f;
                s = period / 4f;
            } else {
                s = period / (2f * PI) * (float)Math.asin(1f / amp);
            }

            interpolation = 1f + amp * (float)Math.pow(2f, -10f * input) * (float)Math.sin((input - s) * (2f * PI) / period);
        }

        return interpolation;
    }

}
