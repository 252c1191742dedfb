package com.zentania.sdk;

/**
 * Callbacks for user actions on a shown bubble. Setting none is allowed.
 */
public interface BubbleRewardedLinkAdActionsListener {
    /**
     * Invoked when the user dismisses the bubble.
     */
    void onBubbleDismissed();

    /**
     * Invoked when the user taps the bubble, before the ad link is opened.
     */
    void onBubbleClicked();
}
