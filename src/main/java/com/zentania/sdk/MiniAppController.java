package com.zentania.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

final class MiniAppController {
    private static final String themeMetaKey = "com.zentania.sdk.theme";

    private FrameLayout widthProbe;
    private int probeWidth;
    private FrameLayout heightProbe;
    private int probeHeight;
    private Bundle extras;
    private int offsetX;
    private int offsetY;
    private int panelWidth;
    private int panelHeight;
    private float widthRatio = 0.8f;

    private float scale = 1f;
    private long miniAppId = 0;
    private long launchId;

    private ViewGroup decorView;
    private FrameLayout panelContainer;

    private TextView titleView;
    private WindowManager windowManager;
    private WindowManager overlayManager;

    private Context appContext;
    private ZentaniaHandler taskQueue;
    private long startTime = System.currentTimeMillis();
    private MenuListener host;
    private boolean miniAppMode = true;
    private Handler closeHandler;

    private MiniAppAgent agent;
    private Activity activity;
    private boolean probesAdded;
    private boolean panelAttached;
    private boolean backHandled = false;
    private boolean paused = false;
    private WindowManager.LayoutParams decorParams;
    private ViewGroup contentView;
    private IBinder savedToken;
    private boolean resumed = true;
    private boolean hasThemeOverride = false;
    private AnalyticsTracker tracker;

    private final Object queueLock = new Object();

    MiniAppController(Activity hostActivity, MenuListener listener) {
        activity = hostActivity;
        host = listener;
        miniAppMode = activity.getIntent().getBooleanExtra("com.zentania.sdk.p36", false);
    }

    void onCreate(Bundle savedInstanceState) {
        // Read again here because only mini app mode needs initialize.
        miniAppMode = activity.getIntent().getBooleanExtra("com.zentania.sdk.p36", false);
        if (miniAppMode) {
            log("<46>" + savedInstanceState + "<23>");
            initialize();
        }
    }

    boolean isMiniApp() {
        return miniAppMode;
    }

    long getMiniAppId() {
        return miniAppId;
    }

    /**
     * Requests a window feature only while the decor view has not been created yet.
     */
    private void requestFeature(int featureId) {
        if (activity.getWindow().peekDecorView() == null) {
            activity.requestWindowFeature(featureId);
        }
    }

    private void setupPanel() {
        log("<47>");

        decorView = (ViewGroup) activity.getWindow().getDecorView();

        panelContainer = new FrameLayout(appContext);

        decorView.setFocusableInTouchMode(true);
        decorView.setFocusable(true);

        overlayManager = agent.getWindowManager();

        titleView = new TextView(appContext);
        titleView.setVisibility(View.INVISIBLE);

        // Gives the hidden title view the platform's "title" id, so lookups by that id find it
        // inside the panel. If the lookup returns 0, android.R.id.title is used instead.
        int id = Resources.getSystem().getIdentifier("title", "id", "android");
        if (id > 0) {
            titleView.setId(id);
        } else {
            titleView.setId(android.R.id.title);
        }

        panelContainer.addView(titleView);

        scale = 1f / Utils.getScreenScale(appContext);

        contentView = (ViewGroup) decorView.getChildAt(0);
        panelContainer.setBackgroundColor(Color.BLACK);

        // In case of applying theme from metadata we have to apply the theme's window background to panelContainer.
        if (hasThemeOverride) {
            TypedValue colorValue = new TypedValue();
            appContext.getTheme().resolveAttribute(android.R.attr.windowBackground, colorValue, true);
            // A color value is used directly, a resource reference is loaded as a drawable, and
            // anything else leaves the background black.
            if (colorValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && colorValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                panelContainer.setBackgroundColor(colorValue.data);
            } else if (colorValue.resourceId != 0) {
                Drawable backgroundDrawable = activity.getResources().getDrawable(colorValue.resourceId);
                Utils.setViewBackground(panelContainer, backgroundDrawable);
            }
        }

        configureLayoutParams();
        attachPanel();

        updateLayout();
        addProbeViews();
    }

    private void configureLayoutParams() {
        decorParams = (WindowManager.LayoutParams) decorView.getLayoutParams();
        if (decorParams == null) {
            decorParams = new WindowManager.LayoutParams();
        }

        // The token must be saved before it is cleared below; restoreDecorView needs it to re-add
        // the decor view to the activity window.
        savedToken = decorParams.token;
        decorParams.gravity = Gravity.LEFT | Gravity.TOP;
        decorParams.x = 0;
        decorParams.y = 0;
        decorParams.token = null;
        // Size stays 0 until updateLayout computes it from the probe sizes.
        decorParams.width = 0;
        decorParams.height = 0;
        decorParams.type = Utils.getPhoneWindowType();

        decorParams.format = PixelFormat.TRANSLUCENT;
        decorParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
        decorParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
    }

    /**
     * Moves the decor view out of the overlay and back into the activity's own window, using the
     * token saved by configureLayoutParams. It is added as a non-focusable, non-touchable
     * TYPE_APPLICATION window and then hidden.
     */
    private void restoreDecorView() {
        if (panelAttached) {
            log("<48>");
            log("<49>" + decorParams.token);
            // The container leaves the overlay first. The decor view is then detached from it,
            // because a view that still has a parent cannot be added to the window manager.
            if (panelContainer.getParent() != null) {
                overlayManager.removeViewImmediate(panelContainer);
            }
            if (decorView.getParent() == panelContainer) {
                panelContainer.removeView(decorView);
            }

            decorParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            decorParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            decorParams.token = savedToken;

            windowManager.addView(decorView, decorParams);

            decorView.setVisibility(View.INVISIBLE);

            panelAttached = false;
        }
    }

    /**
     * Reverses restoreDecorView and runs only when the panel is not attached. The decor view is
     * removed from the activity window before it goes into panelContainer, because a view can have
     * only one parent.
     */
    private void attachPanel() {
        if (!panelAttached) {
            log("<50>");

            taskQueue.post(new Runnable() {
                @Override
                public void run() {
                    dismissIme();
                }
            });

            if (decorView.getParent() != null) {
                windowManager.removeViewImmediate(decorView);
            }

            decorView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            panelContainer.addView(decorView);

            decorParams.type = Utils.getPhoneWindowType();
            // Clears the two flags that restoreDecorView set, so the panel can take focus and
            // touches again.
            decorParams.flags = (decorParams.flags & ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE & ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            // The overlay window is not tied to the activity's token; restoreDecorView puts the
            // saved token back.
            decorParams.token = null;
            decorParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;

            overlayManager.addView(panelContainer, decorParams);

            decorView.setVisibility(View.VISIBLE);

            panelAttached = true;
        }
    }

    /**
     * Order matters here: appContext must be set before readThemeMetadata, and agent must exist
     * before syncSession registers with it.
     */
    void initialize() {
        appContext = activity.getApplicationContext();
        taskQueue = new ZentaniaHandler();
        tracker = AnalyticsTracker.getInstance(appContext);

        readThemeMetadata();

        windowManager = activity.getWindowManager();

        agent = MiniAppAgent.getInstance(appContext);
        syncSession();

        // Without extras, miniAppId stays 0 and extras stays null.
        Bundle intentExtras = activity.getIntent().getExtras();
        if (intentExtras != null) {
            extras = intentExtras;
            miniAppId = intentExtras.getLong("com.zentania.sdk.p1", 0L);
            launchId = intentExtras.getLong("com.zentania.sdk.p26", 0L);
        }

        agent.setToken(miniAppId, startTime);

        // The activity itself stays hidden, and overridePendingTransition(0, 0) suppresses the
        // window animation.
        activity.setVisible(false);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        activity.overridePendingTransition(0, 0);
    }

    /**
     * Must run before setupPanel, which reads hasThemeOverride. Lookup failures are only logged,
     * and the default theme stays in effect.
     */
    private void readThemeMetadata() {
        try {
            Bundle metaData = appContext.getPackageManager().getActivityInfo(
                    new ComponentName(appContext, activity.getClass()), PackageManager.GET_META_DATA).metaData;
            // The activity can set its theme through metadata.
            if (metaData != null && metaData.containsKey(themeMetaKey)) {
                appContext.setTheme(metaData.getInt(themeMetaKey));
                hasThemeOverride = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Utils.logDebug("<51>" + e.getMessage());
        } catch (NullPointerException e) {
            Utils.logDebug("<52>" + e.getMessage());
        }
    }

    void onPause() {
        if (miniAppMode) {
            log("<53>" + miniAppId);
            resetBackHandled();
        }
    }

    private void resetBackHandled() {
        backHandled = false;
        activity.overridePendingTransition(0, 0);
    }

    private void dismissIme() {
        Utils.hideKeyboard(appContext, activity.getWindow().peekDecorView());
    }

    /**
     * Adds two invisible 1-pixel windows: one full width and 1 high, one 1 wide and full height.
     * Their sizes report the usable screen width and height. This runs once until
     * removeProbeViews.
     */
    private void addProbeViews() {
        if (probesAdded) {
            return;
        }

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                1,
                50, 0, WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;

        widthProbe = new FrameLayout(appContext) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                if (w != probeWidth) {
                    // widthProbe is created before heightProbe, so a change reported while
                    // heightProbe is still null passes height 0.
                    onProbeSizeChanged(w, heightProbe != null ? heightProbe.getHeight() : 0);
                }
            }
        };
        windowManager.addView(widthProbe, layoutParams);

        // The same params are reused with width and height swapped for the height probe.
        layoutParams.width = 1;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        heightProbe = new FrameLayout(appContext) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                if (h != probeHeight) {
                    onProbeSizeChanged(widthProbe != null ? widthProbe.getWidth() : 0, h);
                }
            }
        };
        windowManager.addView(heightProbe, layoutParams);

        probesAdded = true;
    }

    private void removeProbeViews() {
        if (probesAdded) {
            windowManager.removeView(widthProbe);
            widthProbe = null;
            windowManager.removeView(heightProbe);
            heightProbe = null;
            probesAdded = false;
        }
    }

    private void updateLayout() {
        Bundle layout;
        // Equal sides count as landscape. extras must hold the bundle for the current orientation.
        if (probeHeight > probeWidth) {
            log("<54>");
            // Host activity in portrait orientation.
            layout = extras.getBundle("com.zentania.sdk.p2");
        } else {
            log("<55>");
            // Host activity in landscape orientation.
            layout = extras.getBundle("com.zentania.sdk.p3");
        }

        // Missing offsets keep their previous values, while the bottom offset falls back to 0.
        offsetX = layout.getInt("com.zentania.sdk.p19", offsetX);
        offsetY = layout.getInt("com.zentania.sdk.p20", offsetY);
        widthRatio = layout.getFloat("com.zentania.sdk.p23", widthRatio);
        int offsetBottom = layout.getInt("com.zentania.sdk.p22", 0);
        int gravity = layout.getInt("com.zentania.sdk.p24", Gravity.LEFT | Gravity.TOP);

        // With probeWidth 1080 and ratio 0.8 the width is 864. With probeHeight 1920, offsetY 100
        // and offsetBottom 50 the height is 1770.
        panelWidth = (int) (probeWidth * widthRatio);
        panelHeight = probeHeight - offsetY - offsetBottom;

        WindowManager.LayoutParams params = decorParams;
        params.width = panelWidth;
        params.height = panelHeight;
        // Only x is multiplied by scale (1 / screen scale); for example offsetX 60 with scale 0.5
        // gives 30. y is used as is.
        params.x = (int) (offsetX * scale);
        params.y = offsetY;
        params.gravity = gravity;

        log("<56>" + params.y + "<57>" + params.flags + "<58>" + params.width + "<59>" + params.height);

        if (panelAttached) {
            windowManager.updateViewLayout(panelContainer, params);
        }

        // The content view's existing params are changed in place to the panel size.
        FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        contentParams.width = params.width;
        contentParams.height = params.height;
    }

    private void onProbeSizeChanged(int width, int height) {
        log("<60>" + width + "<61>" + height);
        probeWidth = width;
        probeHeight = height;

        // Before setupPanel runs there is no panel, so only the sizes are stored.
        if (panelContainer != null) {
            updateLayout();
        }

        tracker.updateOrientationFromSize(probeHeight, probeWidth);
    }

    void onBackPressed() {
        if (miniAppMode) {
            tracker.trackEventWithLabel("User", "Sidebar Close", "User pressed back in mini app");
            // Moves the task to the back instead of finishing, so the activity stays alive for the
            // next show.
            activity.moveTaskToBack(true);
        } else {
            host.onDismiss();
        }
    }

    boolean handleBack(boolean fromKeyEvent) {
        return miniAppMode ? processBack(fromKeyEvent) : host.onVisibilityChanged(fromKeyEvent);
    }

    /**
     * Once the host has handled back, later calls return true without asking it again, until
     * onPause or onStop resets the flag.
     */
    boolean processBack(boolean fromKeyEvent) {
        if (!backHandled) {
            backHandled = host.onVisibilityChanged(fromKeyEvent);
            log("<64>" + fromKeyEvent + "<65>" + backHandled + "<23>");
        } else {
            log("<66>");
        }
        return backHandled;
    }

    private void moveToBackDelayed() {
        log("<67>");
        // Posted with queueLock as token, so cancelDelayedMoveToBack can drop it when the user
        // leaves.
        taskQueue.postOnceWithToken(new Runnable() {
            @Override
            public void run() {
                log("<68>" + paused);
                if (!paused) {
                    activity.moveTaskToBack(true);
                }
            }
        }, queueLock);
    }

    boolean onCreateMenu(Menu menu) {
        if (miniAppMode) {
            // Returning false suppresses the options menu in mini app mode.
            return false;
        }
        return host.onCreateOptionsMenu(menu);
    }

    void onUserLeave() {
        if (miniAppMode) {
            log("<69>" + miniAppId);
            cancelDelayedMoveToBack();
        }
    }

    private void cancelDelayedMoveToBack() {
        taskQueue.cancel(queueLock);
    }

    void onResume() {
        if (miniAppMode) {
            resumeMiniApp();
        }
    }

    /**
     * Takes the decor view back from the overlay and removes the probes. It then schedules a move
     * to the back that only runs if the activity has not stopped again in the meantime.
     */
    private void resumeMiniApp() {
        log("<70>" + miniAppId + "<71>" + (System.currentTimeMillis() - startTime));

        paused = false;
        resumed = true;

        if (panelContainer != null) {
            restoreDecorView();
        }

        agent.deactivateMiniApp(miniAppId, startTime);

        removeProbeViews();
        notifyWindowFocus();
        moveToBackDelayed();

        activity.overridePendingTransition(0, 0);
    }

    void onRestart() {
        if (miniAppMode) {
            log("<72>" + miniAppId);
        }
    }

    private void notifyWindowFocus() {
        log("<73>");
        taskQueue.post(new Runnable() {
            @Override
            public void run() {
                activity.onWindowFocusChanged(activity.hasWindowFocus());
            }
        });
    }

    void onStop() {
        if (miniAppMode) {
            log("<74>" + miniAppId + "<71>" + (System.currentTimeMillis() - startTime));
            pauseMiniApp();
        }
    }

    /**
     * Runs when the activity stops in mini app mode. The panel is shown as an overlay only if this
     * mini app is in the foreground and this launch is the current one; otherwise the task goes to
     * the back.
     */
    private void pauseMiniApp() {
        log("<75>" + miniAppId);
        paused = true;
        resumed = false;
        backHandled = false;

        activity.overridePendingTransition(0, 0);

        syncSession();

        // notify about changing window focus state
        notifyWindowFocus();

        // check whether we need to show the mini app at all
        if (agent.isForeground(miniAppId) && agent.isCurrent(launchId)) {
            addProbeViews();
            agent.activateMiniApp(miniAppId, startTime);

            dismissIme();

            taskQueue.post(new Runnable() {
                @Override
                public void run() {
                    // onResume may run before this task does and clear paused; in that case the
                    // panel must not be attached again.
                    if (!paused) {
                        return;
                    }
                    // The panel is built on the first show and only re-attached on later shows.
                    if (panelContainer == null) {
                        setupPanel();
                    } else {
                        attachPanel();
                    }
                    updateLayout();
                }
            });
        } else {
            log("<76>");
            activity.moveTaskToBack(true);
        }
    }

    void onDestroy() {
        if (miniAppMode) {
            log("<77>" + miniAppId);
        }
    }

    void onNewIntent(Intent intent) {
        if (miniAppMode) {
            applyNewIntent(intent);
        }
    }

    /**
     * Both ids are read even if the launch turns out not to be current; in that case the task goes
     * to the back.
     */
    private void applyNewIntent(Intent intent) {
        miniAppId = intent.getLongExtra("com.zentania.sdk.p1", 0L);
        launchId = intent.getLongExtra("com.zentania.sdk.p26", 0L);

        if (agent.isForeground(miniAppId) && agent.isCurrent(launchId)) {
            agent.setToken(miniAppId, startTime);
            syncSession();

            // A copy of the old intent keeps its other extras but gets the new ids, so later
            // getIntent calls see them. extras is only replaced when the new intent has some.
            Intent newIntent = new Intent(activity.getIntent());
            Bundle args = intent.getExtras();

            if (args != null) {
                extras = args;
            }

            newIntent.removeExtra("com.zentania.sdk.p1");
            newIntent.putExtra("com.zentania.sdk.p1", intent.getLongExtra("com.zentania.sdk.p1", 0L));
            newIntent.removeExtra("com.zentania.sdk.p26");
            newIntent.putExtra("com.zentania.sdk.p26", intent.getLongExtra("com.zentania.sdk.p26", 0L));

            activity.setIntent(newIntent);

            log("<78>" + miniAppId);
        } else {
            log("<79>");
            activity.moveTaskToBack(true);
        }
    }

    public String getLastBrowserUrl() {
        return Utils.getLastBrowserUrl(appContext);
    }

    private void syncSession() {
        registerCloseHandler();
    }

    private void releaseMiniApp(long appId) {
        agent.unregisterHandlers(appId);
    }

    // Registers a handler for message 4 of this mini app that moves the task to the back.
    private void registerCloseHandler() {
        // A new handler is created on each call and re-registered. It is bound to the calling
        // thread's looper, and any message it receives moves the task to the back.
        closeHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                log("<80>" + miniAppId);
                activity.moveTaskToBack(true);
                return true;
            }
        });

        agent.registerHandler(miniAppId, 4, closeHandler);
    }

    private void log(String message) {
        Utils.logMessage("<81>", message);
    }
}
