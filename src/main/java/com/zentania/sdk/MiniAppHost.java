/*
 * Runs a host activity as a floating mini app when its launch intent enables mini-app mode. The
 * activity's decor view is pulled out of its normal window and re-added inside a FrameLayout
 * container, which is placed as an overlay window sized from per-orientation layout bundles. The
 * activity forwards its lifecycle calls here: resume builds or re-attaches the overlay on the task
 * queue, while focus loss or dismissal detaches it, restores the decor, informs MiniAppAgent and
 * sends the task to the background. Two probe windows, one full width and one full height, report
 * screen size changes that drive updateLayout. Outside mini-app mode, back and launch requests go
 * straight to the HostCallback.
 */
package com.zentania.sdk;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

final class MiniAppHost {

    /**
     * Activity meta-data key whose integer value applyThemeFromManifest applies as the theme.
     */
    private static final String themeKey = "com.zentania.sdk.theme";


    /**
     * Tokens for postOnceWithToken: backLock keys the delayed move-to-background check and
     * focusLock the posted dismiss callback; cancelPendingTasks cancels both on stop.
     */
    private final Object backLock = new Object();
    private final Object focusLock = new Object();
    /**
     * Read from the launch intent in the constructor and again in onCreate; when false, most
     * lifecycle methods do nothing and back handling and launches go to the callback.
     */
    private boolean miniAppMode = true;
    private boolean themeApplied = false;
    /**
     * When true, the overlay is never built: the decor stays in the normal window, and size
     * probes, focus notifications, window hiding and transition overrides are all skipped.
     */
    private boolean noAnimation = false;

    private Activity activity;
    private HostCallback callback;
    private Context context;

    private ZentaniaHandler taskQueue;

    private AnalyticsTracker tracker;
    private WindowManager windowManager;
    private WindowManager overlayManager;
    /**
     * miniLayoutParams are the overlay window's params, rebuilt by prepareLayoutParams;
     * originalLayoutParams are captured once from the decor's first params and used to put the
     * decor back in detachOverlay.
     */
    private WindowManager.LayoutParams miniLayoutParams;
    private WindowManager.LayoutParams originalLayoutParams;

    private FrameLayout container;
    private ViewGroup contentView;
    private ViewGroup decorView;
    private MiniAppAgent agent;

    private View heightProbe;
    private View widthProbe;
    private HostHandler closeHandler;
    /**
     * Last sizes reported by the probes; updateLayout treats height greater than width as
     * portrait.
     */
    private int screenWidth;
    private int screenHeight;
    private int posX;
    private int posY;
    private int width;
    private int height;
    /**
     * Fraction of the screen width given to the overlay; kept from the previous layout when a
     * bundle lacks the key. densityScale is the inverse of the display scale and applies only to
     * the x position.
     */
    private float widthRatio = 0.8f;
    private float densityScale = 1.0f;

    private Bundle intentExtras;
    private long appId = 0L;
    private long parentId;
    /**
     * Captured at construction and paired with appId as the agent token; otherwise used only for
     * elapsed-time logs.
     */
    private long startTime = System.currentTimeMillis();

    /**
     * Guards addSizeProbes and removeSizeProbes so each pair of windows is added and removed once.
     */
    private boolean probesAdded;
    /**
     * True while the decor sits in the overlay container; attachOverlay and detachOverlay each do
     * nothing when it already has their target value.
     */
    private boolean attached;
    /**
     * Blocks repeated dismiss requests until onPause or a resume resets it.
     */
    private boolean backHandled = false;
    /**
     * Set on resume and cleared in finishTransition; the posted overlay setup runs only while it
     * is true, and the background check runs only while it is false.
     */
    private boolean exiting = false;
    /**
     * True before the first resume and after each finishTransition, so finishTransition does its
     * work once per resume.
     */
    private boolean stopped = true;
    private boolean newIntentPending = false;
    /**
     * Set by the container on any window focus change, gained or lost; finishTransition uses it to
     * tell whether the overlay ever had focus.
     */
    private boolean focusGained;
    /**
     * Dialog passed to attachDialog while the overlay was detached; it is wrapped on the next
     * resume after the overlay is attached.
     */
    private Dialog pendingDialog;
    private View overlayView;
    private SessionListener sessionListener;

    /**
     * The mode flags are read at construction so the manifest theme is applied here; onCreate
     * reads them again.
     */
    MiniAppHost(Activity hostActivity, HostCallback aCallback, SessionListener aListener) {
        activity = hostActivity;
        callback = aCallback;
        sessionListener = aListener;
        miniAppMode = activity.getIntent().getBooleanExtra("com.zentania.sdk.p36", false);
        noAnimation = activity.getIntent().getBooleanExtra("com.zentania.sdk.p41", false);

        // apply the theme if it's a mini app

        if (isMiniApp())
            applyThemeFromManifest();
    }

    void onCreate(Bundle savedInstanceState) {
        // Both flags are read again from the current intent. initialize only runs in mini-app
        // mode, so fields such as agent, taskQueue and context stay null otherwise, and any code
        // using them must stay behind a miniAppMode check.
        miniAppMode = activity.getIntent().getBooleanExtra("com.zentania.sdk.p36", false);
        noAnimation = activity.getIntent().getBooleanExtra("com.zentania.sdk.p41", false);
        if (miniAppMode) {
            log("<80>" + savedInstanceState + "<2>");

            initialize();
        }
    }

    boolean isMiniApp() {
        return miniAppMode;
    }

    long getAppId() {
        return appId;
    }

    @SuppressWarnings("deprecation")
    private void requestFeatureIfNeeded(int feature) {
        // Window features can only be requested before the decor view exists, so the request is
        // skipped once peekDecorView returns one.
        if (activity.getWindow().peekDecorView() == null) {
            activity.requestWindowFeature(feature);
        }
    }

    /**
     * Builds the overlay once, on the first posted resume: hides the decor and its content,
     * creates the focus-tracking container, prepares params, attaches, sizes and adds the size
     * probes. Needs initialize to have set context, agent and the window managers.
     */
    @SuppressWarnings("ResourceType")
    private void setupOverlay() {
        log("<81>");

        decorView = (ViewGroup) activity.getWindow().getDecorView();
        decorView.setVisibility(View.GONE);

        // create a main container which will get the focus events

        container = new FrameLayout(context) {
            @Override
            public void onWindowFocusChanged(boolean hasWindowFocus) {
                super.onWindowFocusChanged(hasWindowFocus);
                // Any focus change, including a loss, sets the flag; finishTransition clears it.
                focusGained = true;
            }
        };

        // make sure that the decor receives touch and key events

        decorView.setFocusableInTouchMode(true);
        decorView.setFocusable(true);

        overlayManager = agent.getWindowManager();

        // create Android title element and add to the container

        int titleId = Resources.getSystem().getIdentifier("title", "id", "android");
        // The platform title id is looked up by name, falling back to android.R.id.title when the
        // lookup returns 0; a hidden TextView with that id is added only if the container lacks
        // one.
        if (titleId <= 0)
            titleId = android.R.id.title;

        if (container.findViewById(titleId) == null) {
            TextView title = new TextView(context);
            title.setVisibility(View.INVISIBLE);
            title.setId(titleId);
            container.addView(title);
        }

        // Example: a display scale of 2.0 gives densityScale 0.5, so a posX of 200 becomes an x
        // offset of 100 in updateLayout.
        densityScale = 1.0f / ZentaniaHelper.getDisplayScale(context);

        // The decor's first child is taken as the content view; it stays hidden until
        // attachOverlay shows it.
        contentView = (ViewGroup) decorView.getChildAt(0);
        contentView.setVisibility(View.GONE);

        // black background behind the content

        container.setBackgroundColor(Color.BLACK);

        if (themeApplied) {
            ZentaniaHelper.setThemeBackground(activity, container);
        }

        // add a 1x1 placeholder window on Android N and later

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The 1x1 view goes to the activity window manager, not the overlay manager, and is
            // not kept in a field.
            View fakeView = new View(context);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.width = 1;
            params.height = 1;
            windowManager.addView(fakeView, params);
        }

        // Order matters: params must exist before attachOverlay adds the container with them, and
        // updateLayout pushes the size only once the container is attached.
        prepareLayoutParams();

        // attach the overlay window and measure the size

        attachOverlay();
        updateLayout();

        addSizeProbes();
    }

    @TargetApi(11)
    private void attachMenuListener() {
        // Only in mini-app mode on API 11 and later with an action bar; each time the menu opens,
        // mirrorMenuList is posted to the task queue rather than run inside the listener.
        if (!miniAppMode || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            return;

        if (activity.getActionBar() != null) {
            activity.getActionBar().addOnMenuVisibilityListener(new ActionBar.OnMenuVisibilityListener() {
                                @Override
                                public void onMenuVisibilityChanged(boolean open) {
                                    if (open) {
                                        taskQueue.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mirrorMenuList();
                                            }
                                        });
                                    }
                                }
                            }
            );
        }
    }

    /**
     * Finds the menu popup among the window manager's views and moves its ListView into a window
     * added through the overlay manager. Returns without changes when no popup is found or its
     * first child is not a ListView.
     */
    private void mirrorMenuList() {
        ViewFinder helper = new ViewFinder(activity);
        final View menuDecor = helper.findPopupContainer(helper.getWindowManagerViews());
        if (menuDecor == null || !(((ViewGroup) menuDecor).getChildAt(0) instanceof ListView))
            return;

        final ListView listView = (ListView) ((ViewGroup) menuDecor).getChildAt(0);

        // create the placeholder

        FrameLayout placeholder = new FrameLayout(context) {
            // This placeholder stays in the original popup; when the popup is torn down and
            // detaches it, the moved list is removed from the overlay as well.
            @Override
            protected void onDetachedFromWindow() {
                super.onDetachedFromWindow();
                if (listView.getParent() != null) {
                    log("<82>");
                    overlayManager.removeViewImmediate(listView);
                }
            }
        };

        WindowManager.LayoutParams placeholderParams = new WindowManager.LayoutParams();
        placeholderParams.copyFrom((WindowManager.LayoutParams) menuDecor.getLayoutParams());
        // The popup's params are copied, then the full-screen layout flags are cleared and the
        // window is pinned to the top-left corner with wrap-content size.
        placeholderParams.flags &= ~(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        placeholderParams.x = 0;
        placeholderParams.y = 0;
        placeholderParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        placeholderParams.gravity = Gravity.TOP | Gravity.LEFT;

        // dispatch the touch and key events

        listView.setOnTouchListener(new View.OnTouchListener() {
                                        // Touch and key events on the moved list are forwarded to
                                        // the original popup decor; the key listener still returns
                                        // false, so the list handles keys too.
                                        @Override
                                        public boolean onTouch(View view, MotionEvent ev) {
                                            return menuDecor.onTouchEvent(ev);
                                        }
                                    }
        );

        listView.setOnKeyListener(new View.OnKeyListener() {
                                      @Override
                                      public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                                          menuDecor.dispatchKeyEvent(keyEvent);
                                          return false;
                                      }
                                  }
        );

        // copy the background

        listView.setBackgroundColor(Color.WHITE);
        // White is set first and then replaced by the popup's own background drawable, using
        // setBackground on API 16 and later and the older setter below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            listView.setBackground(menuDecor.getBackground());
        else
            listView.setBackgroundDrawable(menuDecor.getBackground());

        // move the list view to the overlay

        placeholderParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        placeholderParams.width = WindowManager.LayoutParams.WRAP_CONTENT;

        ((ViewGroup) listView.getParent()).removeView(listView);
        // A view can have only one parent, so the list is removed from the popup first; afterwards
        // the popup holds only the placeholder and a transparent background.
        overlayManager.addView(listView, placeholderParams);
        ((ViewGroup) menuDecor).addView(placeholder);
        menuDecor.setBackgroundColor(Color.TRANSPARENT);

    }

    /**
     * Builds the overlay params from the decor's current params: top-left gravity, zero size until
     * updateLayout, no token, translucent format, keyboard hidden, and touches outside passed
     * through. originalLayoutParams is captured only on the first call, so later calls keep the
     * first window settings.
     */
    private void prepareLayoutParams() {

        // get the original params

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) decorView.getLayoutParams();

        // create the overlay params

        miniLayoutParams = new WindowManager.LayoutParams();

        if (params != null)
            miniLayoutParams.copyFrom(params);

        // get the full window original params

        if (originalLayoutParams == null) {
            originalLayoutParams = new WindowManager.LayoutParams();
            if (params != null)
                originalLayoutParams.copyFrom(params);

        }

        // set the starting position

        miniLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        miniLayoutParams.x = 0;
        miniLayoutParams.y = 0;

        miniLayoutParams.token = null;
        miniLayoutParams.width = 0;
        miniLayoutParams.height = 0;
        miniLayoutParams.type = Utils.getPhoneWindowType();
        miniLayoutParams.format = PixelFormat.TRANSLUCENT;
        miniLayoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;

        // don't dismiss the overlay on touch outside

        miniLayoutParams.flags |= (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);

        // clear the decor layout flags

        miniLayoutParams.flags &= ~(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);

    }

    /**
     * Reverses attachOverlay: removes the container from the overlay manager, takes the decor out,
     * and re-adds it to the activity window manager with the saved original params while it is
     * hidden. Does nothing when not attached.
     */
    private void detachOverlay() {
        if (attached) {
            log("<83>");


            // remove view and restore the layout params

            if (activity.isFinishing()) {
                log("<84>");
            }

            if (container.getParent() != null)
                overlayManager.removeViewImmediate(container);

            // remove the original view from the container

            if (decorView.getParent() == container)
                container.removeView(decorView);

            // restore back original params

            miniLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            // These changes affect only the overlay params for the next attach; attachOverlay
            // resets the type and clears the first two flags again, while FLAG_SHOW_WHEN_LOCKED
            // stays set.
            miniLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;

            windowManager.addView(decorView, originalLayoutParams);

            // hide the decor and the content views

            decorView.setVisibility(View.GONE);
            contentView.setVisibility(View.GONE);

            attached = false;
        }
    }

    /**
     * Moves the decor from the activity window into the container and adds the container as an
     * overlay window with miniLayoutParams; does nothing while attached. The decor is removed from
     * the activity window manager first because a view can belong to only one window.
     */
    private void attachOverlay() {
        if (!attached) {
            log("<85>");

            // hide the soft keyboard

            taskQueue.post(new Runnable() {
                @Override
                public void run() {
                    hideSoftKeyboard();
                }
            });

            // detach original view out of the window-manager

            if (decorView.getParent() != null)
                windowManager.removeViewImmediate(decorView);

            // attach to the container

            decorView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // The decor gets FrameLayout params so it fills the container; its own window params
            // remain saved in originalLayoutParams.
            container.addView(decorView);

            // update layout params

            miniLayoutParams.type = ZentaniaHelper.getOverlayWindowType(context);
            miniLayoutParams.flags &= ~(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            miniLayoutParams.token = null;

            // keep the keyboard hidden

            miniLayoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;

            // open the overlay

            overlayManager.addView(container, miniLayoutParams);

            // make the view visible

            decorView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.VISIBLE);

            log("<86>");

            attached = true;

        }

    }

    /**
     * Runs from onCreate in mini-app mode and must precede every method that uses context,
     * taskQueue, tracker, windowManager or agent. Reads the app and parent ids, registers the
     * close handler and, unless noAnimation is set, hides the activity window and suppresses its
     * transition.
     */
    void initialize() {

        // cache some frequently used objects

        context = activity.getApplicationContext();
        taskQueue = new ZentaniaHandler();
        tracker = AnalyticsTracker.getInstance(context);
        windowManager = activity.getWindowManager();

        agent = MiniAppAgent.getInstance(context);

        // load intent data

        Bundle extras = activity.getIntent().getExtras();
        if (extras != null) {
            intentExtras = extras;
            // Both ids default to 0 when the extras lack them.
            appId = extras.getLong("com.zentania.sdk.p1", 0L);
            parentId = extras.getLong("com.zentania.sdk.p26", 0L);
            log("<87>" + parentId);
        }

        // The token pairs appId with startTime; applyIntent sets it again when a new app id is
        // accepted.
        agent.setToken(appId, startTime);
        closeHandler = new HostHandler(this);
        syncSession();

        if (!noAnimation) {
            activity.setVisible(false);
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING |
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

            // disable the activity transition animation
            activity.overridePendingTransition(0, 0);
        }
    }

    /**
     * Reads this activity's manifest meta-data and applies the theme resource stored under
     * themeKey; themeApplied then makes setupOverlay paint the theme background on the container.
     * A failed lookup is logged and leaves the theme unchanged.
     */
    void applyThemeFromManifest() {
        try {

            PackageManager pm = activity.getApplicationContext().getPackageManager();
            Bundle metaData = pm.getActivityInfo(new ComponentName(activity.getApplicationContext(),
                    activity.getClass()), PackageManager.GET_META_DATA).metaData;

            if (metaData != null && metaData.containsKey(themeKey)) {
                activity.setTheme(metaData.getInt(themeKey));
                themeApplied = true;
            }

        }

        catch (PackageManager.NameNotFoundException e) {
            ZentaniaHelper.logErrorMessage("<88>" + e.getMessage());

        }
        catch (NullPointerException e) {
            ZentaniaHelper.logErrorMessage("<89>" + e.getMessage());
        }
    }

    /**
     * Resets the dismiss guard and the new-intent marker so that the next resume can use the
     * cached intent again.
     */
    void onPause() {
        if (miniAppMode) {
            log("<90>" + appId);
            backHandled = false;
            newIntentPending = false;

            if (!noAnimation)
                activity.overridePendingTransition(0, 0);

        }
    }


    private void hideSoftKeyboard() {

        ZentaniaHelper.hideSoftKeyboard(context, activity.getWindow().peekDecorView());

    }

    /**
     * Adds two invisible, non-touchable windows to the activity window manager: one MATCH_PARENT
     * wide and 1 pixel tall, the other 1 pixel wide and MATCH_PARENT tall. Their onSizeChanged
     * calls report screen size to updateSize. One params object is changed after the first add and
     * reused for the second.
     */
    private void addSizeProbes() {
        if (probesAdded)
            return;

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, 1,
                50, 0, Utils.getPhoneWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;

        // width holder

        widthProbe = new View(context) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                // Only a change in width calls updateSize, paired with the other probe's current
                // height, or 0 if that probe is gone.
                if (w != screenWidth) {
                    updateSize(w, heightProbe != null ? heightProbe.getHeight() : 0);
                }
            }
        };
        windowManager.addView(widthProbe, params);


        // height holder

        params.width = 1;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;

        heightProbe = new View(context) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                if (h != screenHeight) {
                    updateSize(widthProbe != null ? widthProbe.getWidth() : 0, h);
                }
            }
        };
        windowManager.addView(heightProbe, params);
        probesAdded = true;
    }

    /**
     * Removes both probes and clears their fields, so a later size callback from the other probe
     * reports 0 for the missing dimension.
     */
    private void removeSizeProbes() {
        if (probesAdded) {
            windowManager.removeView(widthProbe);
            widthProbe = null;
            windowManager.removeView(heightProbe);
            heightProbe = null;
            probesAdded = false;
        }
    }

    /**
     * Picks the portrait bundle when height exceeds width and the landscape bundle otherwise, so
     * equal sizes count as landscape. It then reads position, width ratio, bottom margin and
     * gravity. Example: a 1080x1920 screen with ratio 0.8, posY 100 and margin 50 gives width 864
     * and height 1770. Missing keys keep the previous position and ratio; intentExtras must hold
     * the chosen bundle.
     */
    private void updateLayout() {
        // choose the correct layout orientation

        Bundle layoutBundle;
        if (screenHeight > screenWidth) {
            log("<91>");
            layoutBundle = intentExtras.getBundle("com.zentania.sdk.p2");
        }
        else {
            log("<92>");
            layoutBundle = intentExtras.getBundle("com.zentania.sdk.p3");
        }

        posX = layoutBundle.getInt("com.zentania.sdk.p19", posX);
        posY = layoutBundle.getInt("com.zentania.sdk.p20", posY);
        widthRatio = layoutBundle.getFloat("com.zentania.sdk.p23", widthRatio);
        int vMargin = layoutBundle.getInt("com.zentania.sdk.p22", 0);
        int gravity = layoutBundle.getInt("com.zentania.sdk.p24", Gravity.TOP | Gravity.LEFT);

        // adjust dimensions

        width = (int) (screenWidth * widthRatio);
        height = screenHeight - posY - vMargin;

        // update open layout params

        WindowManager.LayoutParams layoutParams = miniLayoutParams;
        layoutParams.width = width;
        layoutParams.height = height;
        // Only x is scaled by densityScale; y is used as given.
        layoutParams.x = (int) (posX * densityScale);
        layoutParams.y = posY;
        layoutParams.gravity = gravity;

        log("<93>" + layoutParams.y + "<94>" + layoutParams.flags + "<95>" + layoutParams.width + "<96>" + layoutParams.height);

        // The window is updated only while the container is attached; otherwise the new params
        // take effect at the next addView in attachOverlay.
        if (attached && container.getParent() != null)
            windowManager.updateViewLayout(container, layoutParams);

        // The content view gets the same pixel size; its params object is changed in place without
        // a new setLayoutParams call.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        params.width = layoutParams.width;
        params.height = layoutParams.height;
    }

    /**
     * Called by the probes; before setupOverlay has created the container, it only stores the size
     * and informs the tracker, which receives height first.
     */
    private void updateSize(int w, int h) {
        log("<97>" + w + "<98>" + h);

        screenWidth = w;
        screenHeight = h;

        if (container != null) {
            updateLayout();
        }

        tracker.updateOrientationFromSize(screenHeight, screenWidth);

    }

    /**
     * In mini-app mode, back sends the whole task to the background instead of finishing the
     * activity.
     */
    void onBackPressed() {
        if (miniAppMode) {
            tracker.trackEventWithLabel("User", "Sidebar Close", "User pressed back in mini app");
            activity.moveTaskToBack(true);
        }
        else {
            callback.onBackPressed();
        }
    }

    boolean handleBack(final boolean nonRoot) {

        if (miniAppMode)
            return requestDismiss(nonRoot);
        else
            return callback.handleBack(nonRoot);

    }

    /**
     * The first call in a cycle posts the callback's back handling once, keyed by focusLock, and
     * runs finishTransition right away; repeats before the next pause or resume only log. The
     * first call returns true because the flag is set before posting; the posted runnable later
     * replaces it with the callback's answer. nonRoot is only logged, and the callback always
     * receives false.
     */
    boolean requestDismiss(final boolean nonRoot) {

        if (!backHandled) {
            backHandled = true;

            taskQueue.postOnceWithToken(new Runnable() {
                                @Override
                                public void run() {
                                    backHandled = callback.handleBack(false);
                                    log("<101>" + nonRoot + "<102>" + backHandled + "<2>");
                                }
                            },
                    focusLock
            );

            finishTransition();

        }
        else {
            log("<103>");
        }

        return backHandled;
    }

    /**
     * Posts a move to the background at most once under backLock, and only while no dismiss is in
     * progress. The post is skipped if a resume has set exiting again by the time it runs;
     * finishTransition clears exiting right after calling this.
     */
    private void scheduleBackgroundCheck() {
        if (!backHandled) {
            log("<104>");
            taskQueue.postOnceWithToken(new Runnable() {
                            @Override
                            public void run() {
                                log("<105>" + exiting);
                                if (!exiting)
                                    activity.moveTaskToBack(true);
                            }
                        },
                    backLock
            );
        }

    }

    void onStop() {
        if (miniAppMode) {
            log("<106>" + appId);

            // Cancelling both tokens drops any pending dismiss callback and background check once
            // the activity stops.
            cancelPendingTasks();

        }
    }

    private void cancelPendingTasks() {
        taskQueue.cancel(backLock);
        taskQueue.cancel(focusLock);
    }

    void onFocusLost() {
        if (miniAppMode) {
            log("<107>" + appId + "<108>" + (System.currentTimeMillis() - startTime));
            finishTransition();
        }
    }

    /**
     * When compatibility mode is on, the window has lost focus and the overlay never gained focus,
     * the agent is not told about the pause and no background check is scheduled. The stopped flag
     * limits the rest of this method to once per resume.
     */
    private void finishTransition() {
        // focusGained is cleared in every case except the delayed one, so each later call needs a
        // new container focus change to count as focused.
        boolean moveToBack = false;

        // check if the move back should be delayed

        if (!activity.hasWindowFocus() && ZentaniaHelper.isDisplayScaled(context) && !focusGained) {
            log("<109>");
            moveToBack = true;
        }
        else {
            focusGained = false;
        }

        // stopped is checked after the focus bookkeeping, so focusGained is still updated on
        // repeated calls.
        if (stopped)
            return;

        // detach the overlay & move to back

        if (!noAnimation && container != null) {
            // container is null until the first posted setup has run, so nothing is detached
            // before then.
            detachOverlay();
        }

        if (!moveToBack)
            agent.deactivateMiniApp(appId, startTime);

        // remove the probes

        if (!noAnimation) {
            removeSizeProbes();
            notifyFocusChanged();
            hideOverlayAndDialog();
            activity.overridePendingTransition(0, 0);
        }

        if (!moveToBack) {
            scheduleBackgroundCheck();
        }

        // Clearing exiting lets the posted background check go ahead and makes a still-queued
        // overlay setup from resume return early.
        exiting = false;
        stopped = true;
    }

    /**
     * Hides the wrapped dialog view without removing it, and dismisses any dialog still waiting to
     * be wrapped, clearing it so the next resume does not wrap it.
     */
    private void hideOverlayAndDialog() {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
        if (pendingDialog != null) {
            pendingDialog.dismiss();
            pendingDialog = null;
        }
    }

    void onRestart() {
        if (miniAppMode) {
            log("<110>" + appId);
        }
    }

    /**
     * Posts a call to the activity's own onWindowFocusChanged with its current focus state,
     * replaying focus after the overlay changes.
     */
    private void notifyFocusChanged() {
        log("<111>");
        taskQueue.post(new Runnable() {
            @Override
            public void run() {
                activity.onWindowFocusChanged(activity.hasWindowFocus());
            }
        });
    }

    void onResume() {

        if (miniAppMode) {
            log("<112>" + appId + "<108>" + (System.currentTimeMillis() - startTime));
            resumeMiniApp();

        }
    }

    /**
     * Uses the cached intent only if no onNewIntent has arrived since the last pause. Setting
     * exiting marks the resumed state that the posted runnable checks. If the agent reports the
     * mini app or its parent as inactive, the task goes to the background without building an
     * overlay.
     */
    private void resumeMiniApp() {
        log("<113>" + appId);

        // pull the intent from the caching store if the activity doesn't have an explicit new intent

        if (!newIntentPending && ZentaniaHelper.isDisplayScaled(context)) {
            log("<114>");
            Intent cached = agent.getCachedIntent(activity.getComponentName().getClassName());
            if (cached != null)
                applyIntent(cached);
            else
                log("<115>" + activity.getComponentName().getClassName());
        }

        // These resets must come before the posted runnable, which returns early unless exiting is
        // still true when it runs.
        stopped = false;
        exiting = true;
        backHandled = false;
        syncSession();

        if (!noAnimation) {
            activity.overridePendingTransition(0, 0);
            notifyFocusChanged();
        }

        log("<116>" + parentId + "<117>" + agent.isCurrent(parentId));
        log("<118>" + appId + "<117>" + agent.isForeground(appId));

        // If either check fails, the task goes back without activation; if both pass, the agent is
        // activated before the overlay work is posted.
        if (!agent.isForeground(appId) || !agent.isCurrent(parentId)) {
            log("<119>");
            activity.moveTaskToBack(true);
        }
        else {
            // add the probes to detect the Size changes

            if (!noAnimation)
                addSizeProbes();

            agent.activateMiniApp(appId, startTime);

            if (!noAnimation) {

                // hide the soft keyboard

                hideSoftKeyboard();

                // Overlay work is deferred to the queue; if finishTransition runs first, exiting
                // is false and nothing is attached.
                taskQueue.post(new Runnable() {
                    @Override
                    public void run() {
                        // don't attach to window if the app is stopped already

                        if (!exiting)
                            return;

                        // create the overlay container

                        if (container == null) {
                            // The first resume builds everything and hooks the menu listener;
                            // later resumes only re-attach the existing container.
                            setupOverlay();
                            attachMenuListener();
                        }

                        else {
                            attachOverlay();
                        }

                        // A dialog stored while detached is wrapped now that the overlay is
                        // attached.
                        if (pendingDialog != null)
                            attachDialog(pendingDialog);

                        // Runs again after attach; on the first build setupOverlay has already
                        // called it once.
                        updateLayout();
                    }
                });
            }
        }
    }

    void onDestroy() {

        if (miniAppMode) {
            log("<120>" + appId);
        }
    }

    void onNewIntent(Intent intent) {

        if (miniAppMode) {
            // apply the new intent

            applyIntent(intent);

        }
    }

    /**
     * Sets newIntentPending so that resume skips the cached intent. If the agent reports the app
     * or parent as inactive, the activity's intent is left unchanged and the task goes to the
     * background.
     */
    private void applyIntent(Intent intent) {
        newIntentPending = true;
        // The ids are overwritten before the agent check, so they hold the new values even when
        // the task is sent back.
        appId = intent.getLongExtra("com.zentania.sdk.p1", 0L);
        parentId = intent.getLongExtra("com.zentania.sdk.p26", 0L);
        log("<121>" + parentId);


        if (agent.isForeground(appId) && agent.isCurrent(parentId)) {
            agent.setToken(appId, startTime);
            syncSession();

            // add to the intent

            Intent finalIntent = new Intent(activity.getIntent()); // original intent data
            // Starts from the current activity intent and replaces only the ids and, when present,
            // the context package and URL; the other incoming extras replace intentExtras but not
            // the activity intent.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                intentExtras = extras;
            }

            // add appId and parentAppId

            finalIntent.removeExtra("com.zentania.sdk.p1");
            // Each id defaults to 0 when the new intent lacks it.
            finalIntent.putExtra("com.zentania.sdk.p1", intent.getLongExtra("com.zentania.sdk.p1", 0L));
            finalIntent.removeExtra("com.zentania.sdk.p26");
            finalIntent.putExtra("com.zentania.sdk.p26", intent.getLongExtra("com.zentania.sdk.p26", 0L));

            if (intent.hasExtra("com.zentania.sdk.contextPackage")) {
                finalIntent.removeExtra("com.zentania.sdk.contextPackage");
                finalIntent.putExtra("com.zentania.sdk.contextPackage", intent.getStringExtra("com.zentania.sdk.contextPackage"));
            }
            if (intent.hasExtra("com.zentania.sdk.contextUrl")) {
                finalIntent.removeExtra("com.zentania.sdk.contextUrl");
                finalIntent.putExtra("com.zentania.sdk.contextUrl", intent.getStringExtra("com.zentania.sdk.contextUrl"));
            }

            // set the new intent

            activity.setIntent(finalIntent);
            log("<122>" + appId);

        }
        else {
            log("<123>");
            activity.moveTaskToBack(true);
        }

    }

    /**
     * Uses context, which only initialize sets in mini-app mode.
     */
    @SuppressWarnings("unused") // public API
    public String getLastBrowserUrl() {
        return ZentaniaHelper.getLastBrowserEntry(context);
    }

    /**
     * Moves a showing dialog's content into a wrapper added as an overlay window, hides the real
     * dialog decor, and ties the overlay's life to the dialog through an invisible view placed in
     * that decor. A full-screen helper added to the activity decor turns any touch outside into a
     * back press. A dialog that is not showing is reported to ErrorReporter, but the wrap still
     * goes on.
     */
    private void wrapDialog(Dialog dialog) {
        final Context dialogContext = dialog.getContext();

        if (!dialog.isShowing()) {
            ErrorReporter.queueException(context, new ZentaniaException("Dialog must be shown before calling makeDialogZentaniaCompatible"));
        }

        // get dialog decor

        final ViewGroup dialogDecor = (ViewGroup) dialog.getWindow().getDecorView();

        // create a wrapper to intercept touch and key events

        final FrameLayout wrapper = new FrameLayout(dialogContext) {
            // A back-key release that no child handles acts as the dialog's back press.
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                boolean result = super.dispatchKeyEvent(event);

                if (!result && event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    dialog.onBackPressed();
                    result = true;
                }

                return result;

            }

            // intercept touch events

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // An unconsumed touch release on the wrapper is also treated as a back press.
                boolean result = super.onTouchEvent(event);
                if (!result && event.getAction() == MotionEvent.ACTION_UP) {
                    dialog.onBackPressed();
                    result = true;
                }
                return result;
            }
        };

        // create an helper that will dismiss the dialog on touch outside

        final View helperView = ZentaniaHelper.createFullScreenOverlay(dialogContext);
        // The helper consumes every touch and turns it into a back press.
        helperView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialog.onBackPressed();
                return true;
            }
        });
        ((ViewGroup) activity.getWindow().getDecorView()).addView(helperView);

        // move the dialog into the wrapper

        ZentaniaHelper.moveAllChildren(dialogDecor, wrapper);

        ZentaniaHelper.setThemeBackground(dialogContext, wrapper);

        // create the overlay window

        WindowManager.LayoutParams decorLayoutParams = new WindowManager.LayoutParams();
        // The dialog's window params are copied, switched to the overlay type without a token,
        // stripped of dimming, and set to pass outside touches through.
        decorLayoutParams.copyFrom((WindowManager.LayoutParams) dialogDecor.getLayoutParams());
        decorLayoutParams.type = ZentaniaHelper.getOverlayWindowType(context);
        decorLayoutParams.token = null;
        decorLayoutParams.flags &= ~(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        decorLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        // remember the wrapper as the overlay view

        overlayView = wrapper;

        // create a view that will be attached to the dialog decor

        final View agent = new View(dialogContext) {
            // This local view, distinct from the agent field, removes the wrapper and helper when
            // the dialog decor detaches it, and cancels the dialog when its window becomes GONE.
            @Override
            protected void onDetachedFromWindow() {
                super.onDetachedFromWindow();
                overlayManager.removeViewImmediate(wrapper);
                ((ViewGroup) activity.getWindow().getDecorView()).removeView(helperView);
                overlayView = null;
                log("<124>");
            }

            @Override
            protected void onWindowVisibilityChanged(int visibility) {
                super.onWindowVisibilityChanged(visibility);
                if (visibility == View.GONE)
                    dialog.cancel();
                log("<125>" + visibility);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // consume all touch events
                return true;
            }

            @Override
            public void draw(Canvas canvas) {
                // draw nothing
            }
        };
        agent.setWillNotDraw(true);
        agent.setVisibility(View.INVISIBLE);

        // hide & disable the real dialog decor

        dialogDecor.setVisibility(View.INVISIBLE);
        // The real decor stays in its window but invisible and not drawing, so only the wrapper
        // shows.
        dialogDecor.setWillNotDraw(true);

        // add the wrapper to the overlay and attach the agent view to the dialog decor - this allows to detect when the dialog is stopped / resumed

        overlayManager.addView(wrapper, decorLayoutParams);
        // The agent view is added only after the wrapper is in the overlay manager, so its detach
        // callback can remove the wrapper.
        dialogDecor.addView(agent);

        // clear pending dialog

        pendingDialog = null;

    }


    /**
     * Entry point for dialogs: does nothing outside mini-app mode, throws ZentaniaException if the
     * dialog is not showing, and defers the wrap until the overlay is attached.
     */
    @SuppressWarnings({"UnnecessaryReturnStatement", "ConstantConditions"})
    void attachDialog(Dialog dialog) {
        log("<126>");

        if (!isMiniApp())
            return;

        if (!dialog.isShowing())
            throw new ZentaniaException("Dialog must be shown before calling makeDialogZentaniaCompatible");

        if (!attached) {
            log("<127>");
            pendingDialog = dialog;
        }
        else {
            wrapDialog(dialog);
            pendingDialog = null;
        }

    }

    /**
     * Registers the close handler again for the current appId; called from initialize, each resume
     * and each accepted new intent.
     */
    private void syncSession() {
        registerCloseHandler();
    }

    private void removeSession(long id) {
        agent.unregisterHandlers(id);
    }

    /**
     * Holds the host weakly so that a queued message does not keep it alive. Only message 4,
     * registered in registerCloseHandler, is handled; any other code is ignored.
     */
    private static class HostHandler extends Handler {
        private final WeakReference<MiniAppHost> hostRef;

        HostHandler(MiniAppHost host) {
            this.hostRef = new WeakReference<MiniAppHost>(host);
        }

        @Override
        public void handleMessage(Message message) {
            MiniAppHost host = hostRef.get();
            if (host == null)
                return;

            switch (message.what) {
                case 4:
                    host.moveToBackground();
                    break;
            }
        }

    }

    /**
     * The agent can send code 4 for appId through this handler, which leads to moveToBackground.
     */
    private void registerCloseHandler() {
        agent.registerHandler(appId, 4, closeHandler);
    }

    /**
     * Moves to the background only when the agent reports the app inactive. Failures are reported,
     * not thrown.
     */
    private void moveToBackground() {
        log("<128>" + appId);

        if (agent.isForeground(appId))
            log("<129>" + appId);
        else {

            try {
                activity.moveTaskToBack(true);
            }
            catch (Exception e) {
                ErrorReporter.reportException(context, e);
            }
        }
    }


    /**
     * A negative requestCode, or not being in mini-app mode, launches directly through the
     * callback, with options only on API 16 and later. Otherwise the target goes as a URI string
     * to ZentaniaProxyActivity in a new, cleared task.
     */
    void startProxiedActivity(Intent intent, int requestCode, Bundle options) {

        if (requestCode < 0 || !isMiniApp()) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                callback.launchActivityWithOptions(intent, requestCode, options);
            }
            else {

                callback.launchActivity(intent, requestCode);
            }
        }
        else {

            // The activity tracker is refreshed before launching through the proxy.
            new ActivityTracker(context).refresh();
            // The target's extras also travel as their own bundle beside the URI, together with
            // appId, options and the request code.
            String intentString = intent.toUri(Intent.URI_INTENT_SCHEME);

            Intent proxyIntent = new Intent(context, ZentaniaProxyActivity.class);
            proxyIntent.putExtra("com.zentania.sdk.pp1", appId);
            proxyIntent.putExtra("com.zentania.sdk.pp4", options);
            proxyIntent.putExtra("com.zentania.sdk.pp5", requestCode);
            proxyIntent.putExtra("com.zentania.sdk.pp3", intentString);
            proxyIntent.putExtra("com.zentania.sdk.pp2", 1);
            proxyIntent.putExtra("com.zentania.sdk.pp6", intent.getExtras());
            proxyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // hide it from the recent tasks
            proxyIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            // CLEAR_TASK exists only from API 11; older versions fall back to CLEAR_TOP.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                proxyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            else
                proxyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The session listener is registered with the agent under appId before the proxy
            // starts.
            agent.setSessionListener(appId, sessionListener);

            activity.startActivity(proxyIntent);
        }
    }


    /**
     * Every message from this class goes through ZentaniaHelper under one fixed tag.
     */
    private void log(String data) {
        ZentaniaHelper.logWithTag("<130>", data);
    }

}
