/*
 * Receives the outcome of BubbleRewardedLinkAd.loadAd: success, or a failure message.
 */
package com.zentania.sdk;

public interface BubbleRewardedLinkAdLoadedListener {
    void onAdLoaded();
    void onAdFailedToLoad(String error);
}
