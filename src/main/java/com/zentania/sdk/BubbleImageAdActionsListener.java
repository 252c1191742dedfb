package com.zentania.sdk;

/**
 * An interface definition for callbacks to be invoked on user actions on a Zentania image bubble ad.
 */
public interface BubbleImageAdActionsListener {

    /**
     * Called when the button's bubble is clicked signaling that the ad is open and animating into view
     */
    void onBubbleClicked();

    /**
     * Called when the user dismisses the bubble ad associated with this listener.
     */
    void onAdDismissed();

    /**
     * Called when the call to action button of the loaded ad is clicked.
     */
    void onCallToActionButtonClicked();

    /**
     * Called when the opened ad is minimized back to the bubble.
     */
    void onAdMinimized();
}
