package com.zentania.sdk;

/**
 * An interface definition for callbacks to be invoked on user actions on a Zentania rewarded bubble ad.
 */
public interface BubbleRewardedAdActionsListener {

    /**
     * Called when the button's bubble is clicked signaling that the ad is open and animating into view
     */
    void onBubbleClicked();

    /**
     * Called when the bubble ad for this listener is dismissed completely.
     */
    void onBubbleDismissed();
}
