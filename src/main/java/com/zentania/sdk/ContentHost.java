package com.zentania.sdk;

import android.view.View;

/**
 * What a FloatingView draws over while its bubble moves: the full-screen content behind the
 * bubble window.
 */
interface ContentHost {
    /**
     * The view whose screen location turns raw touch points into content coordinates.
     */
    View getView();

    /**
     * Keeps the content shown: a pending shrink is dropped.
     */
    void prepare();

    /**
     * Spreads the content over the whole screen so that it can draw the moving bubble.
     */
    void activate();
}
