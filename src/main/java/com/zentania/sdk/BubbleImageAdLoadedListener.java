/*
 * Callbacks for BubbleImageAd.loadAd, where success passes back that same BubbleImageAd instance.
 */
package com.zentania.sdk;

public interface BubbleImageAdLoadedListener {

    void onAdLoaded(BubbleImageAd ad);

    void onAdFailedToLoad(String error);
}
