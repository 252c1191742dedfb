package com.zentania.sdk;

import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;

import org.jetbrains.annotations.NotNull;

/**
 * An extension of the normal Android AlphaAnimation. This version exposes the
 * alpha computed at the last transformation.
 */
class ZentaniaAlphaAnimation extends AlphaAnimation {

	ZentaniaAlphaAnimation(float start, float end) {
		super(start, end);
		startAlpha = start;
		endAlpha = end;
	}

	/**
	 * Set a new starting alpha. This ensures that the next call to
	 * applyTransformation uses this value as the new starting point.
	 */
	void setStartAlpha(float newStart) {
		startAlpha = newStart;
	}

	/**
	 * @return The starting alpha.
	 */
	float getStartAlpha() {
		return startAlpha;
	}

	/**
	 * @return The last computed alpha.
	 */
	float getCurrentAlpha() {
		return currentAlpha;
	}

	/**
	 * @see android.view.animation.AlphaAnimation#applyTransformation(float,
	 *      android.view.animation.Transformation)
	 */
	@Override
	protected void applyTransformation(float interpolatedTime,
			@NotNull Transformation t) {
		if (t == null) {
			throw new IllegalArgumentException(
					"Argument 1 for @NotNull parameter of "
							+ "com/zentania/sdk/ZentaniaAlphaAnimation.applyTransformation must not be null");
		}
		// Uses the field rather than the constructor value, so setStartAlpha reshapes the rest of
		// the run. For example, start 0.2, end 1.0 and time 0.5 give 0.6.
		final float alpha = startAlpha + (endAlpha - startAlpha)
				* interpolatedTime;
		t.setAlpha(alpha);
		// Read back from the Transformation so getCurrentAlpha reports the alpha that was actually
		// applied.
		currentAlpha = t.getAlpha();
	}

	private float startAlpha;
	private float endAlpha;
	private float currentAlpha;

}
