/*
 * Base for providers of rewarded bubble ads for one ad unit, holding the application context, unit
 * id and server extras. loadAd stores a one-shot listener that onAdLoaded or onAdFailedToLoad
 * clears before calling, so each request gets at most one answer. Video events go to the actions
 * listener, which stays set. Unlike the image provider, cancelRequest keeps no state here.
 */
package com.zentania.sdk;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

abstract class BubbleRewardedAdsProvider implements AdsProvider {

    Context mContext;
    String mAdUnitId;
    JSONObject mServerExtras;

    private OnAdLoadedListener loadedListener;
    private OnAdActionsListener actionsListener;

    BubbleRewardedAdsProvider(Context context, String adUnitId, JSONObject extras) {
        mContext = context.getApplicationContext();
        mAdUnitId = adUnitId;
        mServerExtras = extras;
    }

    /**
     * The activity is ignored at this level, and only the listener is kept.
     */
    void loadAd(Activity activity, OnAdLoadedListener onAdLoadedListener) {
        loadedListener = onAdLoadedListener;
    }

    void showAd() {}

    void setOnAdActionsListener(OnAdActionsListener onAdActionsListener) {
        actionsListener = onAdActionsListener;
    }

    void cancelRequest() {
    }

    void onAdLoaded(InternalBubbleRewardedAd rewardedAd) {
        if (loadedListener != null) {
            OnAdLoadedListener listener = loadedListener;
            // The listener is cleared before the call, so a loadAd made from inside the callback
            // is not wiped.
            loadedListener = null;
            listener.onAdLoaded(rewardedAd);
        }
    }

    void onAdFailedToLoad(String error) {
        if (loadedListener != null) {
            OnAdLoadedListener listener = loadedListener;
            loadedListener = null;
            listener.onAdFailedToLoad(error);
        }
    }

    void onVideoStarted() {
        if (actionsListener != null) {
            actionsListener.onVideoStarted();
        }
    }

    void onVideoPlaybackError(String error) {
        if (actionsListener != null) {
            actionsListener.onVideoPlaybackError(error);
        }
    }

    void onVideoClosed() {
        if (actionsListener != null) {
            actionsListener.onVideoClosed();
        }
    }

    void onVideoCompleted() {
        if (actionsListener != null) {
            actionsListener.onVideoCompleted();
        }
    }

    /**
     * Lifecycle hooks are empty here, so calling them has no effect unless a subclass overrides
     * them.
     */
    void onResume() {

    }

    void onPause() {

    }

    void onDestroy() {

    }

    public interface OnAdActionsListener {

        void onVideoStarted();

        void onVideoPlaybackError(String error);

        void onVideoClosed();

        void onVideoCompleted();
    }

    public interface OnAdLoadedListener {

        void onAdLoaded(InternalBubbleRewardedAd rewardedAd);

        void onAdFailedToLoad(String error);
    }
}
