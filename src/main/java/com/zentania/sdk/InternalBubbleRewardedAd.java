/*
 * Drives a rewarded ad shown as a floating bubble: it fetches ad-unit data, builds a provider from
 * it, loads an ad through that provider, then shows a bubble whose tap starts the provider's full
 * ad. A load requested before a provider exists is parked in pendingListener with a weak activity
 * reference and replayed when the fetch ends. The flags loading, adLoaded and adShown and the
 * single bubbleController link the steps: showAd needs adLoaded, while a new request, a dismissal
 * or a video start clears the flags. Video events from the provider go to the video listener, and
 * the lifecycle tracker removes the bubble when its activity class is destroyed.
 */
package com.zentania.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class InternalBubbleRewardedAd implements Ads {

    private static final String AD_TYPE = "Bubble Rewarded Ad";

    /**
     * Encoded image bytes handed to the bubble at show time; null until one of the setBubbleIcon
     * overloads runs.
     */
    private byte[] bubbleIcon;

    private boolean allowDismissBeforeOpen;

    private String bubbleBadgeType = BubbleBadgeType.DEFAULT.toString();
    private Context context;

    private String adUnitId;

    /**
     * True from the start of loadAdUnit until either fetch callback runs; requestAd reads it so
     * that a parked request does not start a second fetch.
     */
    private boolean loading;

    private BubbleView bubbleController;
    private AnalyticsTracker tracker;
    private View bubbleView;
    private View overlayView;
    private Scheduler handler;
    /**
     * Set only by applyLoadedAd and cleared by requestAd and handleDismiss; showAd does nothing
     * while it is false.
     */
    private boolean adLoaded;

    private BubbleRewardedAdsProvider adsProvider;

    private boolean adShown;
    private String notificationText;
    /**
     * Written both by showAd and by requestAd when it parks a request; it is the activity used to
     * replay a parked request and the one checked before the bubble is touched.
     */
    WeakReference<Activity> mActivity;
    /**
     * When true, a bubble tap collapses the bubble and notifies the listener but does not call
     * showFullAd.
     */
    boolean mIsCustomAd;
    private BubbleRewardedAdActionsListener actionsListener;
    private BubbleRewardedAdVideoListener videoListener;

    /**
     * At most one parked request; a newer requestAd replaces it, and the replaced listener gets no
     * callback.
     */
    private BubbleRewardedAdsProvider.OnAdLoadedListener pendingListener;

    InternalBubbleRewardedAd(Context context) {
        // Only the application context is kept, so the ad object holds no reference to an activity
        // through this field.
        this.context = context.getApplicationContext();
        tracker = AnalyticsTracker.getInstance(this.context);
        handler = new Scheduler();
        AdSetupHelper.showMissingKeyNotification(this.context);
    }

    public InternalBubbleRewardedAd setAdUnitId(String adUnitId) {
        // The id is stored even when invalid, so a later requestAd finds it and reports
        // AD_UNIT_NOT_INITIALIZED; a valid id starts the fetch at once.
        this.adUnitId = adUnitId;
        if (!AdSetupHelper.isAdUnitIdValid(adUnitId))
            return this;
        this.adUnitId = adUnitId;
        loadAdUnit(this.adUnitId);
        return this;
    }

    /**
     * The provider is cleared first so that requestAd parks requests instead of using a provider
     * from an earlier unit. The loading flag keeps requestAd from starting a second fetch.
     */
    private void loadAdUnit(String adUnitId) {
        adsProvider = null;
        loading = true;
        AdUnitLoader.fetchAdUnit(context, adUnitId, new AdUnitLoader.AdUnitCallback() {
            @Override
            public void onAdUnitLoaded(JSONObject jsonObject) {
                loading = false;
                // The factory result may be null, and that case is handled below by failing any
                // parked request.
                adsProvider = AdProviderFactory.createRewardedAdsProvider(context, jsonObject);
                if (adsProvider != null){
                    adsProvider.setOnAdActionsListener(new BubbleRewardedAdsProvider.OnAdActionsListener() {
                        @Override
                        public void onVideoStarted() {
                            handleVideoStarted();
                        }

                        @Override
                        public void onVideoPlaybackError(String error) {
                            handleVideoError(error);
                        }

                        @Override
                        public void onVideoClosed() {
                            handleVideoClosed();
                        }

                        @Override
                        public void onVideoCompleted() {
                            handleVideoCompleted();
                        }
                    });
                }
                // A load requested during the fetch resumes here once a provider exists. If the
                // activity is gone by then, the listener stays parked until the next requestAd call
                // replaces it.
                if (pendingListener != null) {
                    if (adsProvider != null) {
                        if(mActivity != null && mActivity.get() != null)
                            requestAd(mActivity.get(), pendingListener);
                    } else {
                        ErrorCode.ADS_PROVIDER_NOT_FOUND.logError();
                        pendingListener.onAdFailedToLoad(ErrorCode.ADS_PROVIDER_NOT_FOUND.toString());
                        pendingListener = null;
                    }
                }
            }

            @Override
            public void onAdUnitError(ErrorCode errorCode, String extra) {
                loading = false;
                String error = errorCode.toString();
                if (!TextUtils.isEmpty(extra)) {
                    error += " \n" + extra;
                }
                Log.e("ZentaniaAds", "Error Fetching ad unit data for " + adUnitId + " \n" + error);
                adsProvider = null;
                if (pendingListener != null){
                    pendingListener.onAdFailedToLoad(errorCode.toString() + " " + extra);
                    pendingListener = null;
                }
            }
        });
    }

    public InternalBubbleRewardedAd setNotificationText(String text) {
        this.notificationText = text;
        return this;
    }

    /**
     * Set the bubble icon from a drawable resource
     *
     * @param iconId resource identifier for the icon
     * @return The same ad
     */
    public InternalBubbleRewardedAd setBubbleIcon(Context context, int iconId) {
        try {
            // The drawable must be a BitmapDrawable; only a missing resource is turned into
            // ZentaniaException. PNG is lossless, so the quality value of 100 does not change the
            // output.
            Bitmap bitmap = ((BitmapDrawable) context.getResources().getDrawable(iconId)).getBitmap();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            bubbleIcon = out.toByteArray();
        } catch (Resources.NotFoundException e) {
            throw new ZentaniaException("Icon not found");
        }
        return this;
    }

    /**
     * Set the bubble icon from a bitmap
     *
     * @param icon icon bitmap to be shown in the bubble
     * @return The same ad
     */
    public InternalBubbleRewardedAd setBubbleIcon(Bitmap icon) {
        // The bitmap is first copied as an immutable bitmap in its own config, and only that copy
        // is turned into bytes.
        setBubbleIcon(ZentaniaHelper.bitmapToBytes(icon.copy(icon.getConfig(), false)));
        return this;
    }

    /**
     * Set the bubble icon from image bytes
     *
     * @param icon The byte array of the icon that ready to display
     * @return The same ad
     */
    public InternalBubbleRewardedAd setBubbleIcon(byte[] icon) {
        bubbleIcon = icon;
        return this;
    }


    public void loadAndShowAd(Activity activity) {
        // The weak reference keeps the pending listener from holding the activity; if the activity
        // is collected, get returns null and showAd returns early.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
        requestAd(activity, new BubbleRewardedAdsProvider.OnAdLoadedListener() {
            @Override
            public void onAdLoaded(InternalBubbleRewardedAd ad) {
                // applyLoadedAd removes any earlier bubble and marks the ad loaded, so the showAd
                // that follows passes its adLoaded check.
                applyLoadedAd(ad);
                showAd(activityRef.get());
            }

            @Override
            public void onAdFailedToLoad(String error) {
                onAdFailed(error);
            }
        });
    }

    public boolean isAdLoaded() {return adLoaded; }

    public InternalBubbleRewardedAd setAdActionsListener(BubbleRewardedAdActionsListener bubbleAdActionsListener) {
        this.actionsListener = bubbleAdActionsListener;
        return this;
    }

    public InternalBubbleRewardedAd setAdVideoListener(BubbleRewardedAdVideoListener adVideoListener) {
        this.videoListener = adVideoListener;
        return this;
    }

    //Load the ad and notify the listener once it's available
    public void loadAd(Activity activity, final BubbleRewardedAdLoadedListener bubbleAdLoadedListener) {
        requestAd(activity, new BubbleRewardedAdsProvider.OnAdLoadedListener() {
            @Override
            public void onAdLoaded(InternalBubbleRewardedAd ad) {
                applyLoadedAd(ad);
                if (bubbleAdLoadedListener != null) {
                    bubbleAdLoadedListener.onAdLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(String error) {
                onAdFailed(error);
                if (bubbleAdLoadedListener != null) {
                    bubbleAdLoadedListener.onAdFailedToLoad(error);
                }
            }
        });
    }

    public void showAd(Activity activity) {
        if (activity == null || activity.isFinishing())
            return;
        if (!adLoaded) {
            Log.e("ZentaniaAds", "Ad not ready. Did you remember to call loadAd() before?");
            return;
        }
        // Any earlier bubble is removed first, so this object owns at most one bubble at a time.
        destroyBubble();
        final BubbleView bubble = new BubbleView(activity, new BubbleView.BubbleEventListener() {
            @Override
            public void onBubbleShown(boolean shown) {
                // adShown is set only once the bubble reports that it was shown, and only if the
                // activity is still alive then.
                if(mActivity == null || mActivity.get() == null || mActivity.get().isFinishing())
                    return;
                if (!TextUtils.isEmpty(notificationText)) {
                    bubbleController.showBalloon(notificationText);
                } else {
                    bubbleController.showDefaultBalloon();
                }
                adShown = true;
                tracker.trackEventWithLabel("Ads", "Ad Shown", AD_TYPE);

            }

            @Override
            public void onBubbleHidden(boolean animate) {
            }
        });
        // mActivity is set before the bubble can call back, because every callback checks it
        // first.
        mActivity = new WeakReference<>(activity);
        bubbleController = bubble;
        if (allowDismissBeforeOpen){
            bubble.setDismissEnabled(true);
        }else{
            bubble.setDismissEnabled(false);
        }
        // The badge text is the string form of the badge type, which is DEFAULT unless
        // setBubbleBadgeType was called.
        bubble.setBadgeText(bubbleBadgeType, false);
        bubble.setIcon(bubbleIcon,0);
        bubble.setGravity(Gravity.TOP | Gravity.LEFT);
        bubble.setDismissCallback(new BubbleView.BubbleDismissCallback() {
            @Override
            public boolean onDismissRequested() {
                // Returning true accepts the dismissal; handleDismiss(true) notifies the actions
                // listener and removes the bubble after a delay.
                handleDismiss(true);
                return true;
            }

            @Override
            public void onBubbleTapped() {
                onBubbleClicked();
            }
        });
        // When an activity of this class is destroyed, the bubble is removed with it, unless a
        // later showAd has replaced it.
        ActivityLifecycleTracker.getInstance().track(activity, new ActivityLifecycleTracker.ActivityDestroyCallback() {
            @Override
            public void onActivityDestroyed() {
                if (bubbleController == bubble) {
                    destroyBubble();
                }
            }
        });
    }

    void restoreBubbleInternal(){
        // The bubble is made visible again only while the activity saved in mActivity is alive and
        // not finishing.
        if(mActivity == null || mActivity.get() == null || mActivity.get().isFinishing())
            return;
        if (bubbleController != null)
            bubbleController.setBubbleVisible(true);
    }

    void showFullAd() {
        // Called from a bubble tap when mIsCustomAd is false; it asks the provider built for the
        // current ad unit to show its full ad.
        adsProvider.showAd();
    }

    private void removeOverlay() {
        if(mActivity == null || mActivity.get() == null || mActivity.get().isFinishing())
            return;
        // All three views must be present; the overlay is taken out of the window manager at once,
        // the bubble view is detached from whatever parent holds it, and the screen is recorded.
        if (bubbleController != null && bubbleView != null && overlayView != null) {
            WindowManager windowManager = mActivity.get().getWindowManager();
            windowManager.removeViewImmediate(overlayView);
            if (bubbleView.getParent() != null) {
                ((ViewGroup) bubbleView.getParent()).removeView(bubbleView);
            }
            tracker.trackScreen("Rewarded Video");
        }
    }

    /**
     * Sets the badge type shown on the ad bubble
     *
     * @param bubbleBadgeType see {@link BubbleBadgeType}
     */
    public void setBubbleBadgeType(BubbleBadgeType bubbleBadgeType) {
        // Stored as a string because the bubble takes text as its badge.
        this.bubbleBadgeType = bubbleBadgeType.toString();
    }

    /**
     * Allows the user to dismiss the ad bubble before it opens
     *
     * @param allow whether dismissing before opening is allowed
     */
    public void setAllowDismissBeforeOpen(boolean allow){
        this.allowDismissBeforeOpen = allow;
    }

    public boolean isAdShown(){
        return adShown;
    }

    /**
     * Closes the ad without informing the listener
     */
    public void dismissAd() {
        // Uses the same path as a video start: the provider request is cancelled and the bubble is
        // removed at once, with no dismissal callback.
        closeAd(false);
    }

    private void closeAd(boolean notifyListener) {
        handleDismiss(notifyListener);
    }

    /**
     * An invalid ad unit id reports AD_UNIT_NOT_INITIALIZED, a disabled SDK INVALID_API_KEY.
     * Without a provider the listener and its activity are parked, and a fetch starts unless one
     * is running.
     */
    private void requestAd(final Activity activity, final BubbleRewardedAdsProvider.OnAdLoadedListener listener) {

        if (!AdSetupHelper.isAdUnitIdValid(adUnitId)) {
            if (listener != null) {
                listener.onAdFailedToLoad(ErrorCode.AD_UNIT_NOT_INITIALIZED.toString());
                ErrorCode.AD_UNIT_NOT_INITIALIZED.logError();
            }
            return;
        }
        if (!AdSetupHelper.isEnabled(context)) {
            if (listener != null) {
                listener.onAdFailedToLoad(ErrorCode.INVALID_API_KEY.toString());
                ErrorCode.INVALID_API_KEY.logError();
            }
            return;
        }
        // A new request drops any earlier parked listener, and adLoaded stays false until this
        // request succeeds.
        adLoaded = false;
        pendingListener = null;
        if (adsProvider != null) {
            // Once a provider exists, the listener goes straight to it and nothing is parked.
            adsProvider.loadAd(activity, listener);
        } else {
            pendingListener = listener;
            mActivity = new WeakReference<>(activity);
            // Only one fetch runs at a time; when it ends, its callback replays whichever listener
            // is parked at that moment.
            if(!loading){
                loadAdUnit(adUnitId);
            }
        }
    }

    private void applyLoadedAd(InternalBubbleRewardedAd ad) {
        tracker.trackEventWithLabel("Ads", "Ad Loaded", AD_TYPE);
        // closeAd(false) clears adLoaded, so adLoaded must be set after it and not before.
        closeAd(false);
        adLoaded = true;
    }

    private void onAdFailed(String error) {
        tracker.trackEventWithLabel("Ads", "Ad Failed", error);
    }

    private void onBubbleClicked() {
        // A tap is ignored once the activity is gone or finishing, so the full ad is never started
        // for a dead activity.
        if(mActivity == null || mActivity.get() == null || mActivity.get().isFinishing())
            return;
        if (bubbleController != null) {
            tracker.trackEventWithLabel("Ads", "Ad Bubble Clicked", AD_TYPE);
            if (actionsListener != null) {
                actionsListener.onBubbleClicked();
            }
            bubbleController.hideBalloon();
            bubbleController.collapse();
            if(!mIsCustomAd)
                showFullAd();
        }
    }

    private void handleVideoStarted() {
        // Starting the video closes the bubble quietly: the provider request is cancelled and the
        // bubble is removed without a dismissal callback.
        closeAd(false);
    }

    private void handleVideoCompleted() {
        if (videoListener != null) {
            videoListener.onVideoCompleted();
        }
    }

    private void handleVideoError(String error) {
        // The error reaches the video listener first and is then recorded with the error text as
        // the label.
        if (videoListener != null) {
            videoListener.onVideoPlaybackError(error);
        }
        tracker.trackEventWithLabel("Ads", "Ad Video Failed", error);
    }

    private void handleVideoClosed() {
    }

    private void cleanUp() {
        removeOverlay();
        restoreBubbleInternal();
    }

    /**
     * A user dismissal (true) notifies the actions listener and removes the bubble after a delay.
     * A programmatic close (false) cancels the provider request, drops the parked listener and
     * removes the bubble at once. Both paths clear adLoaded and adShown.
     */
    private void handleDismiss(boolean notifyListeners) {
        if (notifyListeners && actionsListener != null) {
            actionsListener.onBubbleDismissed();
        }
        if (!notifyListeners) {
            if (adsProvider != null) {
                adsProvider.cancelRequest();
                // The parked listener is dropped only when a provider exists; while a fetch is
                // still running, it stays parked.
                pendingListener = null;
            }
            destroyBubble();
        } else {
            scheduleBubbleDismiss();
        }
        adLoaded = false;
        adShown = false;
    }

    private void destroyBubble() {
        if (bubbleController != null) {
            // remove runs before the field is cleared, so a second call finds null and does
            // nothing.
            bubbleController.remove();
            bubbleController = null;
        }
    }

    private void scheduleBubbleDismiss() {
        if (bubbleController != null) {
            // The bubble is captured in a local, so a later showAd that replaces bubbleController
            // does not change which bubble this delayed task removes, 1500 ms later.
            final BubbleView bubble = bubbleController;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bubble.remove();
                }
            }, 1500);
        }
    }

    public void onResume() {

    }

    public void onPause() {

    }

    public void onDestroy() {

    }

}
