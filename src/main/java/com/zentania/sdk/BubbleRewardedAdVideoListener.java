/*
 * Callbacks for how a rewarded video ended, either completed or failed with an error string.
 */
package com.zentania.sdk;

public interface BubbleRewardedAdVideoListener {

    void onVideoCompleted();

    void onVideoPlaybackError(String error);
}
