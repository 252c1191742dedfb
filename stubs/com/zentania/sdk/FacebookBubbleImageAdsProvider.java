package com.zentania.sdk;

import android.content.Context;
import org.json.JSONObject;

/**
 * Stand-in for the adapter of the "fb" ad network that AdProviderFactory loads by name for an
 * image ad. Its native ads carry the same extras as the admob stand-in's, built the same way.
 */
class FacebookBubbleImageAdsProvider extends AdmobBubbleImageAdsProvider {

    FacebookBubbleImageAdsProvider(Context context, String adUnitId, JSONObject extras) {
        super(context, adUnitId, extras);
    }
}
