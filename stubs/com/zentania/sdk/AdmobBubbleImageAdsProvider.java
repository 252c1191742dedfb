package com.zentania.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.Arrays;
import java.util.HashMap;
import org.json.JSONObject;

/**
 * Stand-in for the adapter of the "admob" ad network that AdProviderFactory loads by name for an
 * image ad. It builds the native ad from the ad unit's extras: icon_url (the bubble icon) and
 * image_url, fetched through the SDK's image loader; title, body, cta, balloon; click_url (opened
 * on a call-to-action click) and privacy_url (the privacy icon's link).
 */
class AdmobBubbleImageAdsProvider extends BubbleImageAdsProvider {

    AdmobBubbleImageAdsProvider(Context context, String adUnitId, JSONObject extras) {
        super(context, adUnitId, extras);
    }

    @Override
    void loadAd(OnAdLoadedListener listener) {
        super.loadAd(listener);
        final JSONObject extras = mServerExtras;
        final String iconUrl = extras.optString("icon_url");
        final String imageUrl = extras.optString("image_url");
        AdUnitLoader.loadImages(mContext, Arrays.asList(iconUrl, imageUrl), new AdUnitLoader.ImagesCallback() {
            @Override
            public void onImagesLoaded(HashMap<String, Bitmap> images) {
                if (!isCanceled()) {
                    onAdLoaded(buildAd(extras, images.get(iconUrl), images.get(imageUrl)));
                }
            }

            @Override
            public void onImagesError(ErrorCode code, String msg) {
                onAdFailedToLoad(code + " " + msg);
            }
        });
    }

    private BubbleImageAd buildAd(JSONObject extras, Bitmap icon, Bitmap image) {
        AdItemView view = (AdItemView) generateAdView(mContext);
        ImageView iconView = (ImageView) view.findViewByName("icon");
        iconView.setImageBitmap(icon);
        iconView.setVisibility(View.VISIBLE);
        ((ImageView) view.findViewByName("image")).setImageBitmap(image);
        ((TextView) view.findViewByName("title")).setText(extras.optString("title"));
        ((TextView) view.findViewByName("content")).setText(extras.optString("body"));
        ((TextView) view.findViewByName("cta")).setText(extras.optString("cta"));
        final String clickUrl = extras.optString("click_url");
        view.findViewByName("button").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdClicked();
                if (!TextUtils.isEmpty(clickUrl)) {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        });
        setSponsoredIconLink(view, extras.optString("privacy_url"));

        BubbleImageAd ad = new BubbleImageAd(mContext);
        ad.mBubbleIcon = ZentaniaHelper.bitmapToBytesOptionalRecycle(icon, false);
        ad.mAdView = view;
        ad.mBalloonText = extras.optString("balloon", null);
        return ad;
    }
}
