/*
 * Callbacks for a rewarded bubble ad load, where success carries nothing and failure carries an
 * error string.
 */
package com.zentania.sdk;

public interface BubbleRewardedAdLoadedListener {

    void onAdLoaded();

    void onAdFailedToLoad(String error);
}
