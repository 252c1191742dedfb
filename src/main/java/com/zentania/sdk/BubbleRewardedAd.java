/*
 * Public rewarded bubble ad that only passes its context to InternalBubbleRewardedAd.
 */
package com.zentania.sdk;

import android.content.Context;

public final class BubbleRewardedAd extends InternalBubbleRewardedAd{

    public BubbleRewardedAd(Context context) {
        super(context);
    }
}
