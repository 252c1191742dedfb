package com.zentania.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Container for a Zentania Bubble Ad.
 */
public final class BubbleImageAd implements Ads {

    private static final String AD_TYPE_NAME = "Bubble Image Ad";
    /**
     * The screen space (in dp) to leave around the ad.
     */
    static final int SIDE_MARGINS_DP = 15;

    private String adUnitId;

    // application context of the host app
    private Context appContext;

    private BubbleView bubble;
    private View overlayView;
    private BubbleImageAdsProvider adsProvider;
    /**
     * True while an ad unit fetch is in flight; requestAd reads it so it does not start a second
     * fetch.
     */
    private boolean loading;

    /**
     * Weak so a shown ad never keeps a destroyed activity alive; every UI path checks it for null
     * or finishing first.
     */
    private WeakReference<Activity> activityRef;

    /**
     * Set only by copyAdFrom once a usable icon and ad view arrive; cleared by requestAd and
     * finishAd.
     */
    private boolean adLoaded;
    /**
     * At most one request waits for the ad unit fetch; a newer request replaces it.
     */
    private BubbleImageAdsProvider.OnAdLoadedListener pendingLoadedListener;
    private Scheduler handler;
    /**
     * Starts as the NOTIFICATION text, "1".
     */
    private String badgeText = BubbleBadgeType.DEFAULT.toString();
    private boolean allowDismissBeforeOpen;

    private boolean adShown;
    private BubbleImageAdActionsListener actionsListener;

    private AnalyticsTracker tracker;

    boolean mReverseCloseButton;
    String mBalloonText;
    byte[] mBubbleIcon;
    View mAdView;

    /**
     * Creates and instantiates a new Bubble Image Ad Container.
     *
     * @param context {@link Context} the context of your application
     */
    public BubbleImageAd(Context context) {
        // Only the application context is kept, so the activity is reached only through the weak
        // activityRef.
        appContext = context.getApplicationContext();
        // initialize the event tracker to track internal events
        tracker = AnalyticsTracker.getInstance(appContext);
        // set up scheduler for deferred runnables
        handler = new Scheduler();

        AdSetupHelper.showMissingKeyNotification(appContext);
    }

    /**
     * Sets the ad unit id for this instance of BubbleImageAd and starts fetching the ad unit data if the id is valid.
     *
     * @param adUnitId ad unit id to be loaded.
     *
     * @return this
     */
    public BubbleImageAd setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        // An invalid id is still stored, so later requestAd calls report AD_UNIT_NOT_INITIALIZED
        // instead of fetching.
        if (!AdSetupHelper.isAdUnitIdValid(adUnitId)) {
            return this;
        }

        this.adUnitId = adUnitId;
        fetchAdUnit(adUnitId);
        return this;
    }

    /**
     * Fetch the ad format associated with the ad unit id set for this {@link BubbleImageAd}.
     *
     * @param adUnitId the ad unit id to fetch
     */
    private void fetchAdUnit(final String adUnitId) {
        // force reset while loading a new ad unit
        adsProvider = null;
        loading = true;
        // Whichever listener is pending when this callback runs is served, not necessarily the one
        // pending when the fetch started.
        AdUnitLoader.fetchAdUnit(appContext, adUnitId, new AdUnitLoader.AdUnitCallback() {
            @Override
            public void onAdUnitLoaded(JSONObject unit) {
                // the ad unit data is loaded so get an AdsProvider component for this unit if there is one
                loading = false;
                // Null when the unit has no matching provider; that case fails any pending request
                // below.
                adsProvider = AdProviderFactory.createAdsProvider(appContext, unit);
                // A listener set before the unit arrived is hooked to the new provider.
                if (null != adsProvider && null != actionsListener) {
                    setAdActionsListener(actionsListener);
                }
                // Only a request made while the fetch was running is replayed; with none pending
                // the provider is just kept for the next load.
                if (null != pendingLoadedListener) {
                    if (null != adsProvider) {
                        // the user requested a load ad earlier so request it now.
                        requestAd(pendingLoadedListener);
                    } else {
                        ErrorCode e = ErrorCode.ADS_PROVIDER_NOT_FOUND;
                        e.logError();
                        pendingLoadedListener.onAdFailedToLoad(e.toString());
                        // Cleared so the failure is reported once.
                        pendingLoadedListener = null;
                    }
                }
            }

            @Override
            public void onAdUnitError(ErrorCode error, String errorMessage) {
                // remove pending loads since the ad unit we want to load did not load
                loading = false;
                String message = error.toString();
                // An empty detail message is left out of the logged text.
                if (!TextUtils.isEmpty(errorMessage)) {
                    message = message + " \n" + errorMessage;
                }
                Log.e("ZentaniaAds", "Error Fetching ad unit data for " + adUnitId + " \n" + message);
                adsProvider = null;
                if (null != pendingLoadedListener) {
                    pendingLoadedListener.onAdFailedToLoad(error.toString() + " " + errorMessage);
                    pendingLoadedListener = null;
                }
            }
        });
    }

    /**
     * Sets the listener for this {@link BubbleImageAd} that will be notified of ad events
     *
     * @param listener the {@link BubbleImageAdActionsListener}
     *
     * @return this
     */
    public BubbleImageAd setAdActionsListener(BubbleImageAdActionsListener listener) {
        actionsListener = listener;
        // Without a provider yet, fetchAdUnit hooks the listener once the unit arrives.
        if (null == adsProvider) {
            return this;
        }
        // CTA clicks from the provider go through handleCtaClick, so they are tracked before the
        // listener hears of them.
        adsProvider.setOnAdActionsListener(new BubbleImageAdsProvider.OnAdActionsListener() {
            @Override
            public void onAdClicked() {
                handleCtaClick();
            }
        });
        return this;
    }

    /**
     * Requests a new ad. After the ad has loaded, the {@link BubbleImageAdLoadedListener} specified will be notified
     * and you may show the ad using {@link #showAd(Activity)}.
     *
     * @param listener the {@link BubbleImageAdLoadedListener}
     */
    public void loadAd(final BubbleImageAdLoadedListener listener) {
        // The provider hands back its own BubbleImageAd; its assets are copied into this instance,
        // which is what the caller receives.
        requestAd(new BubbleImageAdsProvider.OnAdLoadedListener() {
            @Override
            public void onAdLoaded(BubbleImageAd ad) {
                copyAdFrom(ad);
                if (null != listener) {
                    // Called even if copyAdFrom found no icon or view, in which case isAdLoaded
                    // stays false.
                    listener.onAdLoaded(BubbleImageAd.this);
                }
            }

            @Override
            public void onAdFailedToLoad(String error) {
                handleAdFailure(error);
                if (null != listener) {
                    listener.onAdFailedToLoad(error);
                }
            }
        });
    }

    /**
     * Gets whether the ad loaded correctly and is ready to be shown
     *
     * @return {@code true} if the ad has been loaded, {@code false} otherwise
     */
    public boolean isAdLoaded() {
        return adLoaded;
    }

    /**
     * Requests a new ad and if it loads successfully, shows it immediately
     *
     * @param activity the activity to show the ad on
     */
    public void loadAndShowAd(Activity activity) {
        // Weak so a pending load does not hold the activity; if it is gone when the ad loads,
        // showAd returns without showing.
        final WeakReference<Activity> activityRef = new WeakReference<>(activity);
        requestAd(new BubbleImageAdsProvider.OnAdLoadedListener() {
            @Override
            public void onAdLoaded(BubbleImageAd ad) {
                copyAdFrom(ad);
                showAd(activityRef.get());
            }

            @Override
            public void onAdFailedToLoad(String error) {
                handleAdFailure(error);
            }
        });
    }

    /**
     * Displays the loaded ad as a bubble on the activity. Does nothing if the activity is null or
     * finishing, or if no ad is loaded.
     */
    public void showAd(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            // cannot display the button with no activity
            return;
        }
        if (!adLoaded) {
            Log.e("ZentaniaAds", "Ad not ready. Did you remember to call loadAd() before?");
            return;
        }

        // Only one bubble exists at a time: any previous one is destroyed before the new one is
        // built.
        releaseBubble();

        // create the bubble to display on the activity
        final BubbleView bubble = new BubbleView(activity, new BubbleView.BubbleEventListener() {
            @Override
            public void onBubbleShown(boolean animated) {
                // Attachment can complete after the activity went away; then nothing is shown or
                // tracked.
                if (null == activityRef || null == activityRef.get() || activityRef.get().isFinishing()) {
                    return;
                }

                if (!TextUtils.isEmpty(mBalloonText)) {
                    BubbleImageAd.this.bubble.showBalloon(mBalloonText);
                } else {
                    BubbleImageAd.this.bubble.hideBalloon();
                }
                // adShown becomes true only once the bubble is actually attached, not when showAd
                // returns.
                adShown = true;
                tracker.trackEventWithLabel("Ads", "Ad Shown", AD_TYPE_NAME);
            }

            @Override
            public void onBubbleHidden(boolean animated) {

            }
        });
        // save the activity reference
        this.activityRef = new WeakReference<>(activity);
        this.bubble = bubble;
        if (allowDismissBeforeOpen) {
            bubble.setDismissEnabled(true);
        } else {
            bubble.setDismissEnabled(false);
        }
        bubble.setBadgeText(badgeText, false);
        bubble.setIcon(this.mBubbleIcon, 0);
        bubble.setGravity(Gravity.TOP | Gravity.LEFT);
        // Dismissing the bubble closes the ad as a user action: the listener hears onAdDismissed
        // and the bubble is destroyed after a delay.
        bubble.setDismissCallback(new BubbleView.BubbleDismissCallback() {
            @Override
            public boolean onDismissRequested() {
                closeAd(true);
                return true;
            }

            @Override
            public void onBubbleTapped() {
                // A tap opens the full ad overlay.
                handleBubbleClick();
            }
        });

        // release the bubble and its overlay when the connected activity is destroyed, unless a
        // later showAd has replaced that bubble
        ActivityLifecycleTracker.getInstance().track(activity, new ActivityLifecycleTracker.ActivityDestroyCallback() {
            @Override
            public void onActivityDestroyed() {
                if (BubbleImageAd.this.bubble == bubble) {
                    removeOverlay();
                    releaseBubble();
                }
            }
        });
    }

    /**
     * Leaves the bubble field set; only releaseBubble destroys the view and drops the reference.
     */
    private void hideBubble() {
        if (null == activityRef || null == activityRef.get() || activityRef.get().isFinishing() || null == bubble) {
            return;
        }
        bubble.setBubbleVisible(false);
    }

    /**
     * Turns view into the round close control: a plus inside a ringed border, both sized from the
     * wrapped view's content width.
     */
    private void styleCloseButton(View view, final Runnable action) {

        StateFrameLayout button = StateFrameLayout.wrap(view, appContext);
        FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams) button.getLayoutParams();
        assert lps != null;
        // add a plus symbol as the button's foreground
        Picture plus = PictureFactory.createPlusPicture(
                ZentaniaHelper.getContentWidth(button) - (int) ZentaniaHelper.dpToPx(8, appContext),
                ZentaniaHelper.getContentWidth(button) - (int) ZentaniaHelper.dpToPx(8, appContext), -13948376, (int) ZentaniaHelper.dpToPx(
                3, appContext
        ));
        // The plus above is drawn 8dp narrower than the ring so it sits inside the border; with a
        // 30dp content width it spans 22dp.
        Drawable plusDrawable = new PictureDrawable(plus);
        button.setNormalForeground(plusDrawable);

        // add a border and fill color on the ad view's close button
        Picture border = PictureFactory.createRingOutlinePicture(
                ZentaniaHelper.getContentWidth(button), ZentaniaHelper.getContentWidth(button),
                ZentaniaHelper.dpToPx(4, appContext), Color.WHITE, -13948376
        );
        Drawable borderNormal = new PictureDrawable(border);
        button.setNormalBackground(borderNormal);

        // The action fires on ACTION_DOWN, not on release, and every touch is consumed, so sliding
        // off the button cannot cancel it.
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

                        if (action != null) {
                            action.run();
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Shows the opened ad in a dimmed full-screen window over the activity, with a close button
     * that minimizes it back to the bubble. Needs a live activity, a bubble and an ad view.
     */
    private void showOverlay() {
        if (null == activityRef || null == activityRef.get() || activityRef.get().isFinishing()) {
            return;
        }

        if (null == bubble || null == mAdView) {
            return;
        }

        // calculate the content margins
        int margin = (int) ZentaniaHelper.dpToPx(SIDE_MARGINS_DP, appContext);

        FrameLayout adViewHolder = new FrameLayout(appContext) {
            private String[] clickableIds = {"button", "native_ad_privacy_information_icon_image"};

            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                return super.dispatchTouchEvent(ev);
            }
        };

        // create and add the minimize button
        FrameLayout closeButtonHolder = new FrameLayout(appContext);
        // A 30dp square holder whose gravity picks the corner of adContainer it sits in.
        final FrameLayout.LayoutParams closeButtonHolderParams = new FrameLayout.LayoutParams(
                (int) ZentaniaHelper.dpToPx(30, appContext), (int) ZentaniaHelper.dpToPx(
                30, appContext));
        // Reversed puts the button flush in the top-start corner; otherwise it sits margin/2 in
        // from the top-end corner. Integer division drops half a pixel, e.g. 45px gives 22px.
        if (mReverseCloseButton) {
            closeButtonHolderParams.gravity = Gravity.TOP | Gravity.START;
        } else {
            closeButtonHolderParams.gravity = Gravity.TOP | Gravity.END;
            closeButtonHolderParams.setMargins(margin / 2, margin / 2, margin / 2, margin / 2);
        }

        FrameLayout adContainer = new FrameLayout(appContext);
        final FrameLayout.LayoutParams adContainerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adContainerParams.gravity = Gravity.CENTER;

        final FrameLayout.LayoutParams adViewHolderParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adViewHolderParams.gravity = Gravity.CENTER;
        // The ad sits a full margin inside adContainer while the non-reversed button sits at half
        // that, so the button straddles the ad's top corner.
        adViewHolderParams.setMargins(margin, margin, margin, margin);
        FrameLayout.LayoutParams adViewParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adViewParams.gravity = Gravity.CENTER;
        // addView throws if mAdView already has a parent, which is why removeOverlay detaches it
        // again.
        adViewHolder.addView(mAdView, adViewParams);

        adContainer.addView(adViewHolder, adViewHolderParams);
        adContainer.addView(closeButtonHolder, closeButtonHolderParams);

        // apply a close button style to give it a close icon, border, and capture its events
        styleCloseButton(closeButtonHolder, new ArgRunnable() {
            @Override
            public void run() {
                handleMinimize();
            }
        });

        FrameLayout contentFrame = new FrameLayout(appContext);
        contentFrame.addView(adContainer, adContainerParams);

        overlayView = contentFrame;

        // Forcing left-to-right keeps START and END on fixed sides under RTL locales;
        // setLayoutDirection exists only from API 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            overlayView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        WindowManager.LayoutParams lps = new WindowManager.LayoutParams();
        lps.height = WindowManager.LayoutParams.MATCH_PARENT;
        lps.width = WindowManager.LayoutParams.MATCH_PARENT;
        lps.gravity = Gravity.CENTER;
        // The window fills the screen and is translucent; FLAG_DIM_BEHIND with dimAmount 0.5
        // darkens the activity behind it by half.
        lps.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lps.format = PixelFormat.TRANSLUCENT;

        lps.dimAmount = 0.5f;
        activityRef.get().getWindowManager().addView(contentFrame, lps);

        // Focus on the ad view lets its key listener receive BACK, which minimizes the ad.
        mAdView.setFocusableInTouchMode(true);
        mAdView.requestFocus();

        // Grows from 85% to full size about its centre over 200 ms.
        Animation anim = new ScaleAnimation(
                0.85f, 1f, 0.85f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(200);
        adContainer.startAnimation(anim);

        tracker.trackScreen("Static Image Ad");
    }

    /**
     * Removes the overlay window and detaches mAdView from its holder so it can be added again.
     * Skipped if the activity has been collected.
     */
    private void removeOverlay() {
        if (null == activityRef || null == activityRef.get()) {
            return;
        }

        if (null == bubble || null == mAdView || null == overlayView) {
            return;
        }

        try {
            activityRef.get().getWindowManager().removeViewImmediate(overlayView);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        if (mAdView.getParent() != null) {
            ((ViewGroup) mAdView.getParent()).removeView(mAdView);
        }
    }

    /**
     * Sets the bubble badge text from a preset {@link BubbleBadgeType}
     *
     * @param bubbleBadgeType the {@link BubbleBadgeType} to assign to the bubble
     */
    public void setBubbleBadgeType(BubbleBadgeType bubbleBadgeType) {
        // Read only by showAd, so it applies to the next bubble shown, not to one already on
        // screen.
        this.badgeText = bubbleBadgeType.toString();
    }

    /**
     * Use true to allow the user to dismiss the ad bubble before it is opened. This option defaults to false.
     *
     * @param dismissCollapsed use true to allow the user to dismiss the ad bubble before opening it
     */
    public void setAllowDismissBeforeOpen(boolean dismissCollapsed) {
        // Read only by showAd, so it takes effect on the next bubble shown.
        this.allowDismissBeforeOpen = dismissCollapsed;
    }

    /**
     * Gets whether this bubble ad is currently shown
     *
     * @return {@code true} if the ad is shown, {@code false} otherwise
     */
    public boolean isAdShown() {
        return adShown;
    }

    /**
     * Dismissed the currently loaded bubble ad
     */
    public void dismissAd() {
        closeAd(false);
    }

    private void closeAd(boolean userAction) {
        finishAd(userAction);
    }

    /**
     * Requests a new ad. If no ads provider is available yet, the request waits for the ad unit to load.
     *
     * @param listener the loaded listener
     */
    private void requestAd(BubbleImageAdsProvider.OnAdLoadedListener listener) {
        // check the app state and ad unit state and then report error if necessary
        if (!AdSetupHelper.isAdUnitIdValid(adUnitId)) {
            if (null != listener) {
                listener.onAdFailedToLoad(ErrorCode.AD_UNIT_NOT_INITIALIZED.toString());
                ErrorCode.AD_UNIT_NOT_INITIALIZED.logError();
            }
            return;
        }
        if (!AdSetupHelper.isEnabled(appContext)) {
            if (null != listener) {
                listener.onAdFailedToLoad(ErrorCode.INVALID_API_KEY.toString());
                ErrorCode.INVALID_API_KEY.logError();
            }
            return;
        }
        // A new request invalidates the current ad and drops any earlier waiting listener, which
        // is then never called.
        adLoaded = false;
        pendingLoadedListener = null;
        if (adsProvider != null) {
            // perform an actual ad provider call
            adsProvider.loadAd(listener);
        } else {
            // wait for the ad unit to load
            pendingLoadedListener = listener;
            // If a fetch is already running, its callback serves this listener, so no second fetch
            // is started.
            if (!loading) {
                // load the requested unit since it is not loading yet
                fetchAdUnit(adUnitId);
            }
        }
    }

    /**
     * Copies the assets of a loaded ad into this instance
     *
     * @param ad the ad to copy data from
     */
    private void copyAdFrom(BubbleImageAd ad) {
        // check requirements for showing a BubbleView
        tracker.trackEventWithLabel("Ads", "Ad Loaded", AD_TYPE_NAME);
        // An ad without an icon or a view is ignored and the current ad stays as it was; the load
        // event is still tracked.
        if (null == ad.mBubbleIcon || null == ad.mAdView) {
            return;
        }

        // destroy the current ad, after this we need to set up new requirements.
        closeAd(false);
        mAdView = ad.mAdView;
        mReverseCloseButton = ad.mReverseCloseButton;
        // BACK while the ad view has focus minimizes the ad instead of reaching the activity;
        // other keys pass through.
        mAdView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    handleMinimize();
                    return true;
                }
                return false;
            }
        });
        mBalloonText = ad.mBalloonText;
        mBubbleIcon = ad.mBubbleIcon;
        // Set last, once every asset is in place.
        adLoaded = true;
    }

    /**
     * Tracks the ad failed event and report the errMsg
     *
     * @param errMsg the err message to report when the ad fails
     */
    private void handleAdFailure(String errMsg) {
        tracker.trackEventWithLabel("Ads", "Ad Failed", errMsg);
        Log.e("ZentaniaAds", errMsg);
    }

    //************************CALLBACK HANDLER METHODS********************************//
    /**
     * Calls internal logic when the bubble is pressed requesting to open an ad
     */
    private void handleBubbleClick() {
        if (null == activityRef || null == activityRef.get() || activityRef.get().isFinishing()) {
            return;
        }
        if (null == bubble || null == mAdView) {
            return;
        }

        tracker.trackEventWithLabel("Ads", "Ad Bubble Clicked", AD_TYPE_NAME);
        if (actionsListener != null) {
            // notify the user action on their listener
            actionsListener.onBubbleClicked();
        }
        // Once opened, the bubble can always be dismissed, whatever setAllowDismissBeforeOpen
        // chose.
        bubble.setDismissEnabled(true);
        bubble.collapse();
        bubble.setBubbleVisible(true);
        showOverlay();
    }

    /**
     * Calls internal logic when the cta button is pressed
     */
    private void handleCtaClick() {
        tracker.trackEventWithLabel("Ads", "Ad CTA Clicked", AD_TYPE_NAME);
        if (actionsListener != null) {
            // notify the user action on their listener
            actionsListener.onCallToActionButtonClicked();
        }
    }

    /**
     * Closes the overlay and dismisses the bubble without clearing the loaded assets, so adLoaded
     * stays true.
     */
    private void handleMinimize() {
        if (actionsListener != null) {
            // notify the user action on their listener
            actionsListener.onAdMinimized();
        }
        removeOverlay();
        hideBubble();
    }

    /**
     * Calls internal logic for when the ad is finished. Calls the user defined listener when the user dismissed
     * the bubble.
     *
     * @param userAction {@code true} if the user dismissed the ad, {@code false} otherwise
     */
    private void finishAd(boolean userAction) {
        removeOverlay();
        if (userAction && actionsListener != null) {
            // notify the user action on their listener
            actionsListener.onAdDismissed();
        }
        // A programmatic close cancels the provider and drops any waiting listener; a user dismiss
        // leaves both in place.
        if (!userAction) {
            // tell the ads provider its job is over
            if (adsProvider != null) {
                adsProvider.cancelRequest();
            }
            pendingLoadedListener = null;
            // remove the bubble view, we wont need the bubble button anymore
            releaseBubble();
        } else {
            // On a user dismiss the bubble field stays set and the view is destroyed 1.5 s later.
            releaseBubbleDelayed();
        }

        // we just cleared this ad further ads will have to be loaded again
        adLoaded = false;
        mBubbleIcon = null;
        mAdView = null;
        adShown = false;
    }

    /**
     * Releases the current {@link BubbleView} and keeps a null reference for garbage collection.
     */
    private void releaseBubble() {
        if (bubble != null) {
            bubble.remove();
            bubble = null;
        }
    }

    /**
     * Destroys the current {@link BubbleView} after 1.5 seconds.
     */
    private void releaseBubbleDelayed() {
        if (bubble != null) {
            // Captured in a local so the delayed task destroys this bubble even if the field is
            // replaced before it runs.
            final BubbleView target = bubble;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    target.remove();
                }
            }, 1500L);
        }
    }
}
