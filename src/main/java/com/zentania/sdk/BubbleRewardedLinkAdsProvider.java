/*
 * Base for bubble rewarded link ad providers. It keeps the application context, ad unit id and
 * server extras, and holds one pending OnAdLoadedListener. loadAd stores that listener, and
 * onAdLoaded or onAdFailedToLoad hands it the result. showAd, cancelRequest and onAdShown do
 * nothing here.
 */
package com.zentania.sdk;

import android.content.Context;

import org.json.JSONObject;

abstract class BubbleRewardedLinkAdsProvider implements AdsProvider {

    Context mContext;
    String mAdUnitId;
    JSONObject mServerExtras;

    private OnAdLoadedListener loadedListener;
    private OnAdActionsListener actionsListener;

    BubbleRewardedLinkAdsProvider(Context context, String adUnitId, JSONObject serverExtras) {
        // Only the application context is kept, so a provider never holds an activity.
        this.mContext = context.getApplicationContext();
        this.mAdUnitId = adUnitId;
        this.mServerExtras = serverExtras;
    }

    /**
     * Only stores the listener; a second call before a result replaces the first, which is then
     * never answered.
     */
    void loadAd(OnAdLoadedListener loadedListener) {
        this.loadedListener = loadedListener;
    }

    void showAd() {
    }

    void setOnAdActionsListener(OnAdActionsListener actionsListener) {
        this.actionsListener = actionsListener;
    }

    void cancelRequest() {
    }

    /**
     * The listener is cleared before it is called, so each load is answered at most once, any
     * later report is dropped, and a load started from the callback keeps its own listener.
     */
    void onAdLoaded(BubbleRewardedLinkAd ad) {
        if (loadedListener != null) {
            OnAdLoadedListener listener = loadedListener;
            loadedListener = null;
            listener.onAdLoaded(ad);
        }
    }

    void onAdFailedToLoad(String error) {
        if (loadedListener != null) {
            OnAdLoadedListener listener = loadedListener;
            loadedListener = null;
            listener.onAdFailedToLoad(error);
        }
    }

    void onAdShown() {
    }

    public interface OnAdLoadedListener {
        void onAdLoaded(BubbleRewardedLinkAd ad);

        void onAdFailedToLoad(String error);
    }

    public interface OnAdActionsListener {
        void onAdClicked();
    }
}
