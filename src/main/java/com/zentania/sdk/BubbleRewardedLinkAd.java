/*
 * Shows a rewarded ad as a floating bubble on an activity and opens the loaded link through an
 * ACTION_VIEW intent when the bubble is tapped. Setting an ad unit id fetches that unit's
 * configuration, and a provider is built from it. Load requests made before the fetch finishes
 * wait in pendingLoadListener and are replayed when it does. A successful load copies the link
 * from the ad the provider returns and marks the instance loaded; only then does showAd build a
 * BubbleView tied to the activity through a weak reference. Taps, user dismissals, programmatic
 * dismissals and the activity's destruction all act on the shared fields bubble, activityRef,
 * adLoaded and adShown.
 */
package com.zentania.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Rewarded ad shown as a floating bubble that opens mAdLink when tapped. adLoaded is set once a
 * load succeeds, and adShown each time the bubble comes on screen. Every dismiss resets both.
 */
public final class BubbleRewardedLinkAd implements Ads {
    static final int SIDE_MARGINS_DP = 15;
    /**
     * Label on the "Ad Loaded", "Ad Shown" and "Ad Bubble Clicked" analytics events; failures are
     * tracked with the error text instead.
     */
    private static final String AD_TYPE_LABEL = "Bubble Rewarded Link Ad";

    private BubbleRewardedLinkAdsProvider adsProvider;
    /**
     * Kept as the enum's string form and applied only when showAd builds a bubble, so a change
     * while a bubble is up waits for the next showAd.
     */
    private String badgeType = BubbleBadgeType.DEFAULT.toString();
    private byte[] bubbleIcon;
    private BubbleView bubble;
    private Context appContext;
    private AnalyticsTracker eventTracker;
    private String adUnitId;
    private WeakReference<Activity> activityRef;
    private Scheduler scheduler;
    /**
     * loadInProgress is true only while a fetchAdUnit request is outstanding; it stops requestAd
     * from starting a second fetch.
     */
    private boolean adLoaded, adShown, loadInProgress;
    private BubbleRewardedLinkAdActionsListener actionsListener;
    /**
     * A load request that arrived before the ad unit was fetched; the fetch callbacks either
     * replay it or fail it, and a programmatic dismiss drops it.
     */
    private BubbleRewardedLinkAdsProvider.OnAdLoadedListener pendingLoadListener;
    private boolean allowDismissBeforeOpen;
    private String notificationText;
    String mAdLink;
    private View rootView;

    /**
     * Only the application context is kept, so the instance holds no activity strongly; activities
     * are reached later through weak references.
     */
    public BubbleRewardedLinkAd(Context context) {
        appContext = context.getApplicationContext();
        eventTracker = AnalyticsTracker.getInstance(appContext);
        scheduler = new Scheduler();
        AdSetupHelper.showMissingKeyNotification(appContext);
    }


    public BubbleRewardedLinkAd setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        // An invalid id is still stored, so a later load fails with AD_UNIT_NOT_INITIALIZED; a
        // valid id starts fetching the ad unit right away.
        if (!AdSetupHelper.isAdUnitIdValid(adUnitId)) {
            return this;
        }
        this.adUnitId = adUnitId;
        fetchAdUnit(adUnitId);
        return this;
    }

    private void fetchAdUnit(final String adUnitId) {
        // Clearing the provider and raising loadInProgress first makes any requestAd during the
        // fetch queue its listener instead of using the previous unit's provider.
        adsProvider = null;
        loadInProgress = true;
        AdUnitLoader.fetchAdUnit(appContext, adUnitId, new AdUnitLoader.AdUnitCallback() {
            @Override
            public void onAdUnitLoaded(JSONObject adUnit) {
                loadInProgress = false;
                adsProvider = AdProviderFactory.createRewardedLinkAdsProvider(appContext, adUnit);

                // Example: setAdUnitId followed at once by loadAd queues the load listener; here
                // it is replayed through requestAd, which now finds the provider and hands the
                // listener to its loadAd.
                if (pendingLoadListener != null) {
                    if (adsProvider != null) {
                        requestAd(pendingLoadListener);
                    } else {
                        ErrorCode.ADS_PROVIDER_NOT_FOUND.logError();
                        pendingLoadListener.onAdFailedToLoad(ErrorCode.ADS_PROVIDER_NOT_FOUND.toString());
                        pendingLoadListener = null;
                    }
                }
            }

            @Override
            public void onAdUnitError(ErrorCode errorCode, String errorDetails) {
                loadInProgress = false;
                String errorString = errorCode.toString();
                if (!TextUtils.isEmpty(errorDetails)) {
                    errorString += " \n" + errorDetails;
                }
                Log.e("HoverkitAds", "Error Fetching ad unit data for " + adUnitId + " \n" + errorString);
                adsProvider = null;
                // Without a queued request the failure is only logged; the next requestAd sees a
                // null provider and starts a new fetch.
                if (pendingLoadListener != null) {
                    pendingLoadListener.onAdFailedToLoad(errorCode.toString() + " " + errorDetails);
                    pendingLoadListener = null;
                }
            }
        });
    }

    public BubbleRewardedLinkAd setNotificationText(String notificationText) {
        this.notificationText = notificationText;
        return this;
    }

    /**
     * Set a custom icon to be displayed on the bubble, stored as PNG bytes.
     */
    public BubbleRewardedLinkAd setBubbleIcon(Context context, int resourceId) {
        // Only BitmapDrawable resources pass this cast. A missing id becomes ZentaniaException.
        try {
            Bitmap iconBitmap = ((BitmapDrawable) context.getResources()
                    .getDrawable(resourceId))
                    .getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument has no effect.
            iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            bubbleIcon = stream.toByteArray();
        } catch (Resources.NotFoundException e) {
            throw new ZentaniaException("Icon not found");
        }
        return this;
    }

    public BubbleRewardedLinkAd setBubbleIcon(Bitmap iconBitmap) {
        iconBitmap = iconBitmap.copy(iconBitmap.getConfig(), false);
        return setBubbleIcon(ZentaniaHelper.bitmapToBytes(iconBitmap));
    }

    public BubbleRewardedLinkAd setBubbleIcon(byte[] bytes) {
        bubbleIcon = bytes;
        return this;
    }

    public BubbleRewardedLinkAd setAdActionsListener(BubbleRewardedLinkAdActionsListener bubbleAdActionsListener) {
        this.actionsListener = bubbleAdActionsListener;
        return this;
    }

    /**
     * The provider's result goes through applyLoadedAd first, so when the caller's onAdLoaded runs
     * the link is set and isAdLoaded returns true; a null listener is allowed.
     */
    public void loadAd(final BubbleRewardedLinkAdLoadedListener bubbleAdLoadedListener) {
        requestAd(new BubbleRewardedLinkAdsProvider.OnAdLoadedListener() {
            @Override
            public void onAdLoaded(BubbleRewardedLinkAd bubbleAd) {
                applyLoadedAd(bubbleAd);
                if (bubbleAdLoadedListener != null) {
                    bubbleAdLoadedListener.onAdLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(String error) {
                reportLoadFailure(error);
                if (bubbleAdLoadedListener != null) {
                    bubbleAdLoadedListener.onAdFailedToLoad(error);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    public void loadAndShowAd(final Activity activity) {
        // The activity is held weakly while the load is pending; if it has been collected by then,
        // showAd gets null and returns without showing anything.
        final WeakReference<Activity> activityWeakRef = new WeakReference<>(activity);
        requestAd(new BubbleRewardedLinkAdsProvider.OnAdLoadedListener() {
            @Override
            public void onAdLoaded(BubbleRewardedLinkAd bubbleAd) {
                applyLoadedAd(bubbleAd);
                showAd(activityWeakRef.get());
            }

            @Override
            public void onAdFailedToLoad(String error) {
                // On this path a failure is only tracked; the caller gets no callback.
                reportLoadFailure(error);
            }
        });
    }

    public void showAd(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (!adLoaded) {
            Log.e("HoverkitAds", "Ad not ready. Did you remember to call loadAd() before?");
            return;
        }
        // Any bubble from an earlier showAd is removed first, so a repeated showAd replaces the
        // bubble rather than adding a second one.
        removeBubble();
        final BubbleView bubbleView = new BubbleView(activity, new BubbleView.BubbleEventListener() {
            @Override
            public void onBubbleShown(boolean programmatic) {
                // The bubble can come on screen after the host activity is gone, and then nothing
                // counts as shown. Otherwise every showing sets adShown and tracks "Ad Shown" again.
                if (activityRef == null || activityRef.get() == null || activityRef.get().isFinishing()) {
                    return;
                }
                if (!TextUtils.isEmpty(notificationText)) {
                    bubble.showBalloon(notificationText);
                } else {
                    bubble.hideBalloon();
                }
                adShown = true;
                eventTracker.trackEventWithLabel("Ads", "Ad Shown", AD_TYPE_LABEL);
            }

            @Override
            public void onBubbleHidden(boolean programmatic) {
            }
        });
        // Set before the bubble can appear, because onBubbleShown, onBubbleClicked and openLink
        // all return early while activityRef is empty or its activity is finishing.
        activityRef = new WeakReference<>(activity);
        bubble = bubbleView;
        // allowDismissBeforeOpen is read only here, so a change takes effect at the next showAd.
        if (allowDismissBeforeOpen) {
            bubbleView.setDismissEnabled(true);
        } else {
            bubbleView.setDismissEnabled(false);
        }
        bubbleView.setBadgeText(badgeType, false);
        bubbleView.setIcon(bubbleIcon, 0);
        bubbleView.setGravity(Gravity.TOP | Gravity.LEFT);
        // A dismiss request from the view counts as user-initiated: the actions listener hears
        // onBubbleDismissed and the view is removed after a delay.
        bubbleView.setDismissCallback(new BubbleView.BubbleDismissCallback() {
            @Override
            public boolean onDismissRequested() {
                dismissBubble(true);
                return true;
            }

            @Override
            public void onBubbleTapped() {
                onBubbleClicked();
            }
        });
        // Removes the bubble when the host activity is destroyed, so the view never outlives it;
        // a bubble that a later showAd put on another activity stays.
        ActivityLifecycleTracker.getInstance().track(activity, new ActivityLifecycleTracker.ActivityDestroyCallback() {
            @Override
            public void onActivityDestroyed() {
                if (bubble == bubbleView) {
                    removeBubble();
                }
            }
        });
        // The provider hears of every showAd that gets this far; the base provider does nothing
        // with it.
        adsProvider.onAdShown();
    }

    private void openLink(){
        if (activityRef == null || activityRef.get() == null || activityRef.get().isFinishing() || bubble == null) {
            return;
        }
        // If no app handles the link, only a log line results, and the bubble stays hidden from
        // onBubbleClicked.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mAdLink));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activityRef.get().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("HoverkitAds", "No activity to open " + mAdLink);
        }
    }

    public void setBubbleBadgeType(BubbleBadgeType type) {
        badgeType = type.toString();
    }

    public void setAllowDismissBeforeOpen(boolean allowDismissBeforeOpen) {
        this.allowDismissBeforeOpen = allowDismissBeforeOpen;
    }

    public boolean isAdShown() {
        return adShown;
    }


    /**
     * Programmatic dismiss: no onBubbleDismissed callback, any provider request is cancelled, and
     * the bubble is removed at once.
     */
    public void dismissAd() {
        handleDismiss(false);
    }

    private void handleDismiss(boolean userAction) {
        dismissBubble(userAction);
    }

    private void requestAd(final BubbleRewardedLinkAdsProvider.OnAdLoadedListener loadedListener) {
        // Both guards report to the listener before logging, and they leave adLoaded and any
        // queued request unchanged.
        if (!AdSetupHelper.isAdUnitIdValid(adUnitId)) {
            if (loadedListener != null) {
                loadedListener.onAdFailedToLoad(ErrorCode.AD_UNIT_NOT_INITIALIZED.toString());
                ErrorCode.AD_UNIT_NOT_INITIALIZED.logError();
            }
            return;
        }
        if (!AdSetupHelper.isEnabled(appContext)) {
            if (loadedListener != null) {
                loadedListener.onAdFailedToLoad(ErrorCode.INVALID_API_KEY.toString());
                ErrorCode.INVALID_API_KEY.logError();
            }
            return;
        }
        // From here the instance counts as not loaded until the new load succeeds; a previously
        // queued listener is replaced without being answered.
        adLoaded = false;
        pendingLoadListener = null;
        // With a provider the listener goes straight to it; otherwise it waits, and a fetch starts
        // only if none is running, so repeated calls during one fetch keep only the latest
        // listener.
        if (adsProvider != null) {
            adsProvider.loadAd(loadedListener);
        } else {
            pendingLoadListener = loadedListener;
            if (!loadInProgress) {
                fetchAdUnit(adUnitId);
            }
        }

    }

    private void applyLoadedAd(BubbleRewardedLinkAd bubbleAd) {
        eventTracker.trackEventWithLabel("Ads", "Ad Loaded", AD_TYPE_LABEL);
        // Dismissing clears adLoaded, so it must run before adLoaded is set; it also removes any
        // bubble still showing the previous ad.
        handleDismiss(false);
        mAdLink = bubbleAd.mAdLink;
        adLoaded = true;
    }

    private void reportLoadFailure(String error) {
        eventTracker.trackEventWithLabel("Ads", "Ad Failed", error);
    }

    private void onBubbleClicked() {
        if (activityRef == null || activityRef.get() == null || activityRef.get().isFinishing() || bubble == null) {
            return;
        }
        // The caller's onBubbleClicked runs before the bubble is collapsed and hidden and before
        // the link opens; the bubble stays attached and both flags stay as they are.
        eventTracker.trackEventWithLabel("Ads", "Ad Bubble Clicked", AD_TYPE_LABEL);
        if (actionsListener != null) {
            actionsListener.onBubbleClicked();
        }
        bubble.collapse();
        bubble.setBubbleVisible(false);
        openLink();
    }

    private void dismissBubble(boolean userInitiated) {
        if (userInitiated && actionsListener != null) {
            actionsListener.onBubbleDismissed();
        }
        if (!userInitiated) {
            // Dropping the queued load means later fetch callbacks have nobody to answer.
            if (adsProvider != null) {
                adsProvider.cancelRequest();
            }
            pendingLoadListener = null;
            removeBubble();
        } else {
            // A user dismiss keeps the bubble field set and leaves the view on screen until the
            // scheduled removal runs.
            scheduleBubbleRemoval();
        }
        adLoaded = adShown = false;
    }

    private void removeBubble() {
        if (bubble != null) {
            bubble.remove();
            bubble = null;
        }
    }

    private void scheduleBubbleRemoval() {
        if (bubble != null) {
            // The view is captured now, so the delayed task removes this bubble even if a later
            // showAd has replaced the field by then.
            final BubbleView current = bubble;
            scheduler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    current.remove();
                }
            }, 1500L);
        }
    }
}
