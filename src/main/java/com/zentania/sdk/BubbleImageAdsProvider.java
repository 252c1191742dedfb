/*
 * Base for providers that fetch bubble image ads for one ad unit, holding the application context,
 * unit id and server extras. loadAd stores a one-shot loaded listener and clears the cancel flag.
 * Subclasses then report back through onAdLoaded or onAdFailedToLoad, which answer that request at
 * most once. Clicks reported through onAdClicked reach the actions listener, which stays set
 * across requests.
 */
package com.zentania.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;

import org.json.JSONObject;

abstract class BubbleImageAdsProvider implements AdsProvider {

    Context mContext;
    String mAdUnitId;
    JSONObject mServerExtras;

    private boolean canceled;
    private OnAdLoadedListener loadedListener;
    private OnAdActionsListener actionsListener;

    BubbleImageAdsProvider(Context context, String adUnitId, JSONObject extras) {
        mContext = context.getApplicationContext();
        mAdUnitId = adUnitId;
        mServerExtras = extras;
    }

    void loadAd(OnAdLoadedListener onAdLoadedListener) {
        loadedListener = onAdLoadedListener;
        canceled = false;
    }

    void setOnAdActionsListener(OnAdActionsListener onAdActionsListener) {
        actionsListener = onAdActionsListener;
    }

    void setSponsoredIconLink(View adView, final String link) {

        // The click handler captures the link, so each call replaces any earlier handler on this
        // icon.
        View icon = adView.findViewById(TR.id.get("native_ad_privacy_information_icon_image").intValue());
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens the browser only for a non-empty, valid URL, and any failure to start
                    // the activity is only printed.
                    if (!TextUtils.isEmpty(link) && URLUtil.isValidUrl(link)) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        // startActivity from a context that is not an Activity requires a new
                        // task, and this view's context may be the application context.
                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        v.getContext().startActivity(browserIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only sets a flag that subclasses can read through isCanceled, so onAdLoaded and
     * onAdFailedToLoad still deliver to a stored listener.
     */
    void cancelRequest() {
        canceled = true;
    }

    void onAdLoaded(BubbleImageAd ad) {
        if (loadedListener != null) {
            // The field is cleared before the call, so a second result is dropped, and a loadAd
            // made inside the callback keeps its new listener.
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

    void onAdClicked() {
        if (actionsListener != null) {
            actionsListener.onAdClicked();
        }
    }

    View generateAdView(Context context) {
        return new AdItemView(context, null);
    }

    boolean isCanceled() {
        return canceled;
    }

    public interface OnAdActionsListener {

        void onAdClicked();
    }

    public interface OnAdLoadedListener {

        void onAdLoaded(BubbleImageAd ad);

        void onAdFailedToLoad(String error);
    }
}
