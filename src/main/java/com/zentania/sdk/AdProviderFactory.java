/*
 * Turns one ad unit description, a JSONObject from the server response, into a concrete bubble ads
 * provider. Each factory method reads the unit id, network type and extras. It then picks a
 * provider class by type, loads it by name through reflection and calls its (Context, String,
 * JSONObject) constructor. Unreadable JSON, an unknown or missing type, or any reflection failure
 * is logged and yields null, so callers must check the result.
 */
package com.zentania.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;

class AdProviderFactory {

    private static final String FB_NETWORK = "fb";

    private static final String ADMOB_NETWORK = "admob";

    /**
     * Keys read from each ad unit object. Any of them may be absent; the matching value then stays
     * null and is passed to the provider constructor as null.
     */
    private static final String AD_UNIT_ID_KEY = "network_ad_unit_id";

    private static final String TYPE_KEY = "type";

    private static final String EXTRAS_KEY = "extras";

    /**
     * Example: {"type":"admob","network_ad_unit_id":"x"} loads AdmobBubbleImageAdsProvider and
     * constructs it with context, "x" and null extras. A type of "fb" loads the Facebook class
     * instead.
     */
    static BubbleImageAdsProvider createAdsProvider(Context context, JSONObject adUnit) {
        BubbleImageAdsProvider bubbleAdsProvider = null;

        String networkAdUnitId = null;
        String type = null;
        JSONObject extras = null;

        try {
            if (adUnit.has(AD_UNIT_ID_KEY)) {
                networkAdUnitId = adUnit.getString(AD_UNIT_ID_KEY);
            }
            if (adUnit.has(TYPE_KEY)) {
                type = adUnit.getString(TYPE_KEY);
            }
            if (adUnit.has(EXTRAS_KEY)) {
                extras = adUnit.getJSONObject(EXTRAS_KEY);
            }
        } catch (JSONException e) {
            Log.e("ZentaniaAds", ErrorCode.UNPARSABLE_SERVER_RESPONSE.toString() + " \n" + e.getMessage());
            return null;
        }

        try {
            // TextUtils.equals accepts null, so a unit without a type matches neither branch and
            // ends with the null-result log below.
            if (TextUtils.equals(type, FB_NETWORK)) {
                Class clazz = Class.forName("com.zentania.sdk.FacebookBubbleImageAdsProvider");
                Class<? extends BubbleImageAdsProvider> facebookClass = clazz.asSubclass(BubbleImageAdsProvider.class);
                // The provider class must declare exactly this constructor signature. asSubclass
                // throws ClassCastException if the loaded class does not extend
                // BubbleImageAdsProvider, and the catch below handles it.
                Constructor constructor = facebookClass.getDeclaredConstructor(Context.class, String.class, JSONObject.class);
                bubbleAdsProvider = (BubbleImageAdsProvider) constructor.newInstance(context, networkAdUnitId, extras);

            } else if (TextUtils.equals(type, ADMOB_NETWORK)) {
                Class clazz = Class.forName("com.zentania.sdk.AdmobBubbleImageAdsProvider");
                Class<? extends BubbleImageAdsProvider> adMobClass = clazz.asSubclass(BubbleImageAdsProvider.class);
                Constructor constructor = adMobClass.getDeclaredConstructor(Context.class, String.class, JSONObject.class);
                bubbleAdsProvider = (BubbleImageAdsProvider) constructor.newInstance(context, networkAdUnitId, extras);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ZentaniaAds", ErrorCode.UNPARSABLE_SERVER_RESPONSE.toString());
        }

        if (bubbleAdsProvider == null) {
            Log.e("ZentaniaAds", "No ad network found for ad unit " + networkAdUnitId);
        }

        return bubbleAdsProvider;
    }

    static BubbleRewardedAdsProvider createRewardedAdsProvider(Context context, JSONObject adUnit) {
        BubbleRewardedAdsProvider bubbleAdsProvider = null;

        String networkAdUnitId = null;
        String type = null;
        JSONObject extras = null;

        try {
            if (adUnit.has(AD_UNIT_ID_KEY)) {
                networkAdUnitId = adUnit.getString(AD_UNIT_ID_KEY);
            }
            if (adUnit.has(TYPE_KEY)) {
                type = adUnit.getString(TYPE_KEY);
            }
            if (adUnit.has(EXTRAS_KEY)) {
                extras = adUnit.getJSONObject(EXTRAS_KEY);
            }
        } catch (JSONException e) {
            Log.e("ZentaniaAds", ErrorCode.UNPARSABLE_SERVER_RESPONSE.toString() + " \n" + e.getMessage());
            return null;
        }

        try {
            // Rewarded units handle only the admob type, so "fb" here also ends as null.
            if (TextUtils.equals(type, ADMOB_NETWORK)) {
                Class clazz = Class.forName("com.zentania.sdk.AdmobBubbleRewardedAdsProvider");
                Class<? extends BubbleRewardedAdsProvider> adMobClass = clazz.asSubclass(BubbleRewardedAdsProvider.class);
                Constructor constructor = adMobClass.getDeclaredConstructor(Context.class, String.class, JSONObject.class);
                bubbleAdsProvider = (BubbleRewardedAdsProvider) constructor.newInstance(context, networkAdUnitId, extras);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ZentaniaAds", ErrorCode.UNPARSABLE_SERVER_RESPONSE.toString());
        }

        if (bubbleAdsProvider == null) {
            Log.e("ZentaniaAds", "No ad network found for ad unit " + networkAdUnitId);
        }

        return bubbleAdsProvider;
    }

    static BubbleRewardedLinkAdsProvider createRewardedLinkAdsProvider(Context context, JSONObject adUnit) {
        return null;
    }

}
