package com.zentania.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ImageView;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import org.json.JSONObject;

/**
 * Stand-in for the adapter of the "admob" ad network that AdProviderFactory loads by name for a
 * rewarded ad. Loading fetches the video's poster (extras poster_url) through the SDK's image
 * loader; showAd plays the video as the network's player would, full screen over the activity for
 * extras duration_ms, reporting its start, then its completion and close. Showing before a load
 * has finished reports a playback error.
 */
class AdmobBubbleRewardedAdsProvider extends BubbleRewardedAdsProvider {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WeakReference<Activity> activityRef;
    private Bitmap poster;

    AdmobBubbleRewardedAdsProvider(Context context, String adUnitId, JSONObject extras) {
        super(context, adUnitId, extras);
    }

    @Override
    void loadAd(Activity activity, OnAdLoadedListener listener) {
        super.loadAd(activity, listener);
        activityRef = new WeakReference<>(activity);
        poster = null;
        final String posterUrl = mServerExtras.optString("poster_url");
        AdUnitLoader.loadImages(mContext, Collections.singletonList(posterUrl), new AdUnitLoader.ImagesCallback() {
            @Override
            public void onImagesLoaded(HashMap<String, Bitmap> images) {
                poster = images.get(posterUrl);
                onAdLoaded(new InternalBubbleRewardedAd(mContext));
            }

            @Override
            public void onImagesError(ErrorCode code, String msg) {
                onAdFailedToLoad(code + " " + msg);
            }
        });
    }

    @Override
    void showAd() {
        final Activity activity = activityRef != null ? activityRef.get() : null;
        if (poster == null || activity == null || activity.isFinishing()) {
            onVideoPlaybackError("The video is not loaded.");
            return;
        }
        final ImageView player = new ImageView(activity);
        player.setImageBitmap(poster);
        player.setBackgroundColor(0xFF000000);
        activity.getWindowManager().addView(player, new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION, 0, PixelFormat.OPAQUE));
        onVideoStarted();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (player.getParent() != null) {
                    activity.getWindowManager().removeViewImmediate(player);
                }
                onVideoCompleted();
                onVideoClosed();
            }
        }, mServerExtras.optLong("duration_ms"));
    }
}
