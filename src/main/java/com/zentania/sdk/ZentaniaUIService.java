/*
 * Runs as a bound and started Android service that hosts a floating sidebar and manages the mini
 * apps that client packages send to it over a Messenger. Incoming messages go through
 * MessageHandler to handleServiceMessage. That method calls initialize lazily on the first
 * message, then adds, updates, removes or acknowledges apps, and the sidebar's listener classes
 * call back into the same methods. Two tables hold the shared state: allApps has every registered
 * entry and activeApps has the subset the restriction monitor currently allows, plus the internal
 * Search and Settings entries. activeAppId, sidebarOpen, requestCounter and openedRequestId drive
 * the open/close handshake with client apps. A repeating alarm re-arms itself so the service is
 * restarted if the main-thread chain stops, and static flags guarded by staticLock keep a second
 * instance from setting up again.
 */
package com.zentania.sdk;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Gravity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Main service of Zentania library. It manages the UI components, the
 * communication with the receivers and maintains the internal state
 * of the Zentania
 */
public final class ZentaniaUIService extends Service {
    /**
     * Passed to ErrorReporter.install when the first instance is created.
     */
    static final boolean DEBUG_ENABLED = false;

    /**
     * Delay of the restart alarm in millis
     */
    private static final int SIDEBAR_ALARM_DELAY = 10 * 1000;
    /**
     * Interval between rescheduling the alarm in millis
     */
    private static final int ALARM_INTERVAL_DELAY = 4 * 1000;
    /**
     * Failsafe timeout (in millis) for closing the sidebar
     */
    private static final int SIDEBAR_CLOSING_TIMEOUT = 5 * 1000;
    /**
     * Id of the foreground notification
     */
    private static final int ZENTANIA_NOTIFICATION_ID = 7546613;
    /**
     * Extra marking a start from the restart alarm
     */
    private static final String EXTRA_IAP = "iap";

    /**
     * Token for the delayed broadcast posted by scheduleBroadcast, so each new schedule cancels
     * the one still waiting.
     */
    private final Object handlerToken = new Object();
    /**
     * Tags the delayed close fallback posted by closeSidebarNow; onSidebarClosedAck cancels it
     * when the app acknowledges in time.
     */
    private final Object failsafeToken = new Object();
    private Context appContext;
    /**
     * Bound to the main looper, so every posted removal, message delivery and delayed close runs
     * on the main thread in posting order.
     */
    private ZentaniaHandler uiHandler;
    /**
     * Set in initialize and used for all event tracking afterwards.
     */
    AnalyticsTracker analytics;
    /**
     * Its binder is what onBind and onRebind hand to clients; the handler takes the looper of the
     * thread that constructs the service.
     */
    Messenger messenger = new Messenger(new MessageHandler());
    private BroadcastReceiver screenReceiver;
    /**
     * Created by setUpSidebar; null before initialize and again after shutdown, which is why
     * several callbacks check it.
     */
    private ZentaniaMainUI sidebar;
    /**
     * Current app shown by the sidebar; 0 means none, and setActiveApp treats 0 as a request to
     * close the sidebar.
     */
    private long activeAppId = 0;
    // app considered home by the UI
    private long homeAppId = 0;
    // application that was active when user navigated to home
    private long previousAppId = 0;
    // identifier of the latest sent request
    private long requestCounter = 0;
    /**
     * Request id of the last open the current app acknowledged while the sidebar was open; 0 means
     * none, and only then does closeSidebarNow close immediately.
     */
    private long openedRequestId = 0;
    /**
     * Together with foundStartupApp, lets shouldShowOnStart keep the remembered home app selected
     * while restored apps reconnect.
     */
    private boolean firstLaunch = true;
    private boolean foundStartupApp = false;
    /**
     * Loaded in initialize from uiprf2, which activateApp keeps at the latest end date seen; epoch
     * 0 when nothing was stored.
     */
    private Date sessionStart = null;

    private SidebarPrefs sidebarPrefs;

    /**
     * Entries the sidebar may show: allowed client apps plus internal ones. Every key here is also
     * a key of allApps.
     */
    private final Hashtable<Long, MenuItem> activeApps = new Hashtable<>();
    /**
     * Every registered entry, allowed or not; shared with AppRestrictionManager, which reads it to
     * decide matches.
     */
    private final Hashtable<Long, MenuItem> allApps = new Hashtable<>();
    /**
     * Keyed by package name and filled by registerClient; one messenger serves all apps of a
     * package.
     */
    private final Hashtable<String, Messenger> clientMessengers = new Hashtable<>();

    /**
     * Package names of client apps, kept so restorePackages can ask them to reconnect after a
     * restart.
     */
    private PreferenceStore launchPrefs;
    private PreferenceStore uiPrefs;
    private BroadcastReceiver packageReceiver;
    private AppRestrictionManager monitor;
    /**
     * Messages whose delivery failed with DeadObjectException; registerClient re-delivers them
     * once the package registers a new messenger.
     */
    private final ArrayList<Message> pendingMessages = new ArrayList<>();

    /**
     * True once the Search entry has been added; removeSearchItem resets it.
     */
    private boolean searchShown = false;
    /**
     * Stays false until the sidebar reports its fit, and until then refreshSidebarState does
     * nothing.
     */
    private boolean sidebarReady = false;
    /**
     * Mirrors whether the bubble is shown, so showBubble and hideBubble do nothing when the state
     * already matches.
     */
    private boolean bubbleShown = false;
    private boolean sidebarOpen = false;
    private boolean menuOpen = false;
    /**
     * Updated by onVisibilityChanged; when false the bubble may show even outside full screen.
     */
    private boolean contentFitsScreen;
    /**
     * Maintained by ScreenStateReceiver; bubble changes are animated only while the screen is on.
     */
    private boolean screenOn = true;

    /**
     * Returns null when onCreate found an instance already created in this process, so a client
     * gets no binder to the duplicate; initFromIntent still runs either way.
     */
    @Override
    public IBinder onBind(Intent intent) {
        log("<225>");
        IBinder binder = initFromIntent(intent);
        return alreadyRunning ? null : binder;
    }

    /**
     * Runs the same version and restore checks as a first bind.
     */
    @Override
    public void onRebind(Intent intent) {
        log("<226>");
        initFromIntent(intent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        log("<227>");
        // allow onRebind call
        return true;
    }

    /**
     * Validates the binding client and prepares restored state. A different package with an older
     * SDK, by Utils.compareVersion, disables the service component. Otherwise, if nothing is
     * initialised yet, every stored package is asked to reconnect and the stored list is cleared.
     * The list refills as addApp stores each package again. Any exception is logged and rethrown
     * as a RuntimeException.
     */
    private IBinder initFromIntent(Intent intent) {
        // Shares staticLock with onCreate so the static flags read here are consistent with
        // instance creation.
        synchronized (staticLock) {
            try {
                final String sdkVersion = intent
                        .getStringExtra("com.zentania.sdk.p27");
                final String packageName = intent
                        .getStringExtra("com.zentania.sdk.p4");

                log("<228>" + packageName);
                // TextUtils.equals also covers a missing package extra, which counts as a
                // different package.
                if (!TextUtils.equals(packageName, appContext.getPackageName())
                        && Utils.compareVersion(sdkVersion) < 0) {
                    log("<229>" + intent.getStringExtra("com.zentania.sdk.p4"));
                    Utils.setServiceEnabled(appContext, false);
                } else if (!serviceReady) {
                    restorePackages();
                    clearLaunchPrefs();
                }

                return messenger.getBinder();
            } catch (Exception e) {
                logError("<230>", e);
                throw new RuntimeException("Error initializing UI Service", e);
            }
        }
    }

    /**
     * Static, so these flags outlive a single service instance within the process; onCreate and
     * onDestroy keep serviceCreated in step with the live instance.
     */
    private static boolean serviceCreated = false;
    private static boolean serviceReady = false;
    private static final Object staticLock = new Object();

    /**
     * Set by shutdown; listener callbacks and onStartCommand check it to ignore work after
     * teardown.
     */
    private static boolean serviceDestroyed = false;

    /**
     * True when this instance was created while another one was already marked as created.
     */
    private boolean alreadyRunning = false;
    /**
     * Set by stopForUninstallFlow; afterwards handleServiceMessage ignores every message and
     * onDestroy sends the bind-UI broadcast.
     */
    private boolean uninstalling = false;
    /**
     * Set on the first bubble click; once non-null, shouldShowOnStart ends the first-launch phase.
     */
    private Date sidebarOpenedAt = null;

    /**
     * Only the first instance per process sets up the context, main-thread handler and error
     * reporter, and super.onCreate runs only on that path. A later instance just records
     * alreadyRunning.
     */
    @Override
    public void onCreate() {
        synchronized (staticLock) {
            if (!serviceCreated) {
                super.onCreate();
                log("<231>");
                serviceCreated = true;
                appContext = this.getApplicationContext();
                uiHandler = new ZentaniaHandler(Looper.getMainLooper());

                // The runnable given to the error reporter broadcasts a fixed action and cancels
                // the restart alarm.
                ErrorReporter.install(appContext, DEBUG_ENABLED, new Runnable() {

                    @Override
                    public void run() {
                        appContext.sendBroadcast(new Intent("com.zentania.sdk.aab3"));
                        cancelAlarm();
                    }
                });

                alreadyRunning = false;
            } else {
                log("<232>");
                alreadyRunning = true;
            }
        }
    }

    /**
     * Full setup, run lazily by handleServiceMessage when serviceReady is false. Order matters
     * here. uiPrefs must exist before the home app and session start are read. alarmIntent must be
     * assigned before restartAlarm, because setAlarm uses it. setUpSidebar must come before
     * addSettingsItem, which adds to the sidebar. serviceReady is set last, so a throw here leaves
     * the service uninitialised.
     */
    private void initialize() {
        log("<233>");
        appContext = this.getApplicationContext();
        // The handler may already exist from onCreate, or be null after shutdown released it.
        if (uiHandler == null) {
            uiHandler = new ZentaniaHandler(Looper.getMainLooper());
        }
        analytics = AnalyticsTracker.getInstance(appContext);

        sidebarPrefs = SidebarPrefs.getInstance(appContext);

        // These system broadcasts drive screenOn, alarm pausing and closing the sidebar on system
        // dialogs.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        screenReceiver = new ScreenStateReceiver();
        appContext.registerReceiver(screenReceiver, filter);

        // launchPrefs stores package names; uiPrefs stores the home app (uiprf1), the latest end
        // date (uiprf2) and the balloon flag (uiprf5).
        launchPrefs = new PreferenceStore("lcaprf", appContext);
        uiPrefs = new PreferenceStore("uprf", appContext);
        homeAppId = uiPrefs.getLong("uiprf1", 0L);
        sessionStart = new Date(uiPrefs.getLong("uiprf2", 0L));

        // Must run before initMonitor and setUpSidebar so package removals are seen while apps are
        // being added.
        registerPackageReceiver();
        initMonitor(appContext, uiHandler, allApps);

        // Starting itself as well as being bound keeps the service running after clients unbind;
        // it is then moved to the foreground.
        startService(new Intent(this, ZentaniaUIService.class).setPackage(appContext.getPackageName()));
        Utils.startForegroundCompat(this, ZENTANIA_NOTIFICATION_ID);

        // EXTRA_IAP marks starts coming from the alarm, so onStartCommand can tell them apart from
        // ordinary starts.
        Intent restartIntent = new Intent(this, ZentaniaUIService.class);
        restartIntent.setPackage(appContext.getPackageName());
        restartIntent.putExtra(EXTRA_IAP, true);
        alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent each time, so
        // later set and cancel calls replace or remove this one alarm.
        alarmIntent = PendingIntent.getService(appContext, 0, restartIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        restartAlarm();

        setUpSidebar();
        addSettingsItem();

        // Cleared so listeners and onStartCommand work again after an earlier shutdown in the same
        // process.
        serviceDestroyed = false;
        serviceReady = true;
    }

    /**
     * Creates the sidebar and attaches this service's handlers for app selection, sidebar actions,
     * search navigation, settings navigation and visibility changes.
     */
    private void setUpSidebar() {
        sidebar = new ZentaniaMainUI(appContext, new SidebarStateHandler());
        sidebar.setMiniAppListener(new AppActionHandler());
        sidebar.setActionListener(new SidebarEventHandler());
        sidebar.setSearchListener(new UrlOpener());
        sidebar.setNavigationListener(new AppSelectHandler());

        uiPrefs.commit();
    }

    /**
     * Watches package replacements and removals. When a replaced package has a show activity and a
     * lower SDK version, by Utils.compareSdkVersion, that package is sent an action and this
     * service stops through the uninstall flow. When a removed package has a registered messenger,
     * its apps are removed without a broadcast.
     */
    private void registerPackageReceiver() {
        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // shutdown nulls this field after unregistering, so a broadcast arriving late is
                // ignored.
                if (packageReceiver == null) {
                    log("<234>");
                    return;
                }
                if (intent.getAction() == null || intent.getData() == null) {
                    return;
                }

                if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
                    Uri uri = intent.getData();
                    // For package broadcasts the scheme-specific part of the data URI is the
                    // package name.
                    String appPackageName = uri.getSchemeSpecificPart();
                    if (Utils.hasShowActivity(appContext, appPackageName) &&
                            Utils.compareSdkVersion(appContext, appPackageName) < 0) {
                        Utils.sendActionToReceiver(appContext, appPackageName, true);
                        log("<235>" + appPackageName);
                        stopForUninstallFlow();
                    }
                } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    Uri uri = intent.getData();
                    String appPackageName = uri.getSchemeSpecificPart();
                    if (clientMessengers.containsKey(appPackageName)) {
                        log("<236>" + appPackageName + "<237>");
                        removeAppsOf(appPackageName, false);
                    }
                }
            }
        };
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addDataScheme("package");
        appContext.registerReceiver(packageReceiver, packageFilter);
    }

    /**
     * The monitor shares the allApps table and reports each app as matching or not. A match
     * activates an inactive known app. A mismatch deactivates an active one, first switching away
     * if it is the current app.
     */
    private void initMonitor(Context context, final ZentaniaHandler handler, final Hashtable<Long, MenuItem> applications) {
        monitor = new AppRestrictionManager(context, handler, applications);
        monitor.setOnMatch(new ValueRunnable() {
            @Override
            public void run() {
                // The monitor hands the app id over as a Long in value.
                long appId = (Long) value;
                if (allApps.containsKey(appId) &&
                        !allApps.get(appId).isActive) {
                    log("<238>" + appId);
                    activateApp(appId);
                }
            }
        });
        monitor.setOnMismatch(new ValueRunnable() {
            @Override
            public void run() {
                long appId = (Long) value;
                if (allApps.containsKey(appId) &&
                        allApps.get(appId).isActive) {
                    log("<239>" + appId);
                    if (appId == activeAppId) {
                        long nextApp;
                        // When the current app is not in activeApps there is no reference end
                        // time, and findNextApp falls back to the last allowed candidate.
                        if (activeApps.containsKey(activeAppId)) {
                            Date endTime = activeApps.get(activeAppId).endDate;
                            nextApp = findNextAppExcluding(endTime, appId);
                        } else {
                            nextApp = findNextAppExcluding(null, appId);
                        }
                        // Switching before deactivating keeps the outgoing app in activeApps, so
                        // setActiveApp can still send it a dismiss when the sidebar is open.
                        switchToApp(nextApp);
                    }
                    deactivateApp(appId);
                }
            }
        });
    }

    /**
     * Clears serviceCreated so the next onCreate sets up again. shutdown is skipped if
     * stopWithoutApps or the uninstall flow already ran it.
     */
    @Override
    public void onDestroy() {
        log("<143>");
        super.onDestroy();

        serviceCreated = false;

        // After the uninstall flow, clients are told to bind to a UI service again.
        if (uninstalling) {
            Utils.sendBindUiBroadcast(appContext);
        }

        if (!serviceDestroyed) {
            shutdown();
        }
    }

    /**
     * Tears everything down: the alarm, foreground state, sidebar, monitor receiver, screen and
     * package receivers, and handlers. Receivers are nulled after unregistering so late deliveries
     * bail out. It ends with serviceDestroyed true so listener callbacks and onStartCommand stop
     * doing work.
     */
    private void shutdown() {
        log("<240>");
        cancelAlarm();
        stopForeground(true);
        stopSelf();

        // removeSearchItem needs the sidebar, so it runs before the sidebar is destroyed.
        if (sidebar != null) {
            removeSearchItem();
            sidebar.destroy();
            sidebar = null;
            sidebarReady = false;
        }

        if (monitor != null) {
            monitor.unregisterPackageReceiver();
        }

        if (screenReceiver != null) {
            appContext.unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }

        if (packageReceiver != null) {
            appContext.unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }

        if (uiHandler != null) {
            uiHandler.release();
            uiHandler = null;
        }

        // Releases handlers and schedulers process-wide, not just uiHandler.
        ZentaniaHandler.releaseAll();
        Scheduler.destroyAll();

        serviceReady = false;
        serviceDestroyed = true;
        log("<241>");
    }

    /**
     * A null intent (a sticky restart) or an alarm start on an uninitialised service makes stored
     * packages reconnect, and returns START_NOT_STICKY. For example, after the process dies the
     * alarm fires, serviceReady is false in the new process, and each package in launchPrefs is
     * sent an action. An ordinary start after shutdown stops the service again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("<242>");
        if (intent == null || intent.getBooleanExtra(EXTRA_IAP, false)) {
            log("<243>");
            if (!serviceReady) {
                restorePackages();
                return START_NOT_STICKY;
            }
        } else if (serviceDestroyed) {
            stopSelf();
        }
        return START_STICKY;
    }

    /**
     * Only the sidebar's search view is refreshed under memory pressure.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        log("<91>");
        if (sidebar != null) {
            sidebar.refreshSearch();
        }
    }

    /**
     * Reacts only to the running-low and running-critical levels, not to moderate, UI-hidden or
     * background trim levels.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        if (level >= TRIM_MEMORY_RUNNING_LOW && level <= TRIM_MEMORY_RUNNING_CRITICAL) {
            log("<244>" + level);

            if (sidebar != null) {
                sidebar.refreshSearch();
            }
        }
    }

    /**
     * Builds the Search tab with a grey magnifier icon and adds it through addItem, so it gets
     * epoch end dates and is never picked by end-time comparisons in findNextApp.
     */
    private void addSearchItem() {
        log("<245>");
        MiniAppBuilder app = new MiniAppBuilder(appContext, Constants.SearchTab.SEARCH_TAB_ID, "Search");
        app.setIcon(Utils.pictureToBitmap(PictureFactory.createMagnifierPicture((int) Utils.dpToPx(60, appContext), (int) Utils.dpToPx(60, appContext), 0xFF666666, Utils.dpToPx(5, appContext), Utils.dpToPx(25, appContext))));
        app.bubbleBackgroundColor = 0xCCFFFFFF;
        addItem(app);
    }

    /**
     * Builds the Settings tab from two embedded encoded images, each decoded and scaled to a 30dp
     * square. It goes through addInternalItem, so it is disabled and becomes the sidebar's default
     * mini app.
     */
    private void addSettingsItem() {
        MiniAppBuilder app = new MiniAppBuilder(appContext, Constants.SettingsTab.SETTINGS_TAB_ID, "Settings");
        int widthPx = (int) Utils.dpToPx(30, appContext);
        int heightPx = (int) Utils.dpToPx(30, appContext);

        String encodedImage = "iVBORw0KGgoAAAANSUhEUgAAADoAAAA6CAYAAADhu0ooAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA2ZpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMy1jMDExIDY2LjE0NTY2MSwgMjAxMi8wMi8wNi0xNDo1NjoyNyAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcE1NOk9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDo4MkZFRDc1QUVCM0ZFMzExOEU4RjkwNUVEQ0Q1RTM5NyIgeG1wTU06RG9jdW1lbnRJRD0ieG1wLmRpZDo2QjMxNjZCNDNGRUIxMUUzQTEyN0EzOThFODUzMjMzQyIgeG1wTU06SW5zdGFuY2VJRD0ieG1wLmlpZDo2QjMxNjZCMzNGRUIxMUUzQTEyN0EzOThFODUzMjMzQyIgeG1wOkNyZWF0b3JUb29sPSJBZG9iZSBQaG90b3Nob3AgQ1M2IChXaW5kb3dzKSI+IDx4bXBNTTpEZXJpdmVkRnJvbSBzdFJlZjppbnN0YW5jZUlEPSJ4bXAuaWlkOjgyRkVENzVBRUIzRkUzMTE4RThGOTA1RURDRDVFMzk3IiBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOjgyRkVENzVBRUIzRkUzMTE4RThGOTA1RURDRDVFMzk3Ii8+IDwvcmRmOkRlc2NyaXB0aW9uPiA8L3JkZjpSREY+IDwveDp4bXBtZXRhPiA8P3hwYWNrZXQgZW5kPSJyIj8+I04qpAAABV1JREFUeNrUW21oXEUUnd0mlWqkKugPqR+xJQZEsH5HLSnR0P6RYmjRgpLoDwUxpihWWKk/hNZoEVrFQv1A0UaQRiulBEVrbRuh1a1YpeBGQ9RWi4kQgqVtUtJ4LnsWHmHfvDvvzVvyLhzI7rtz556382bumXnJlUolUwN7EOgBbgIW8LszwI/AVuDjuIGbmppUfnU1IPkKsL7K90K4hbgZeD7NJPIpk2wLITnb1tM3s0QfS8l3zhG9PiXf1InWA/Mc/C9IyXcec/FOdDVQBCaBKeAgcJ+pvUmfB5iD5FIcGhpa7YvoRmAncAuQY5t7gC+Abku7BYGlRGNR/t3scxlzyDGnnSC7MSnRXqBgabuV62PFpPOVwA5gFFjiQFR8/2HbFYxVsR72FZZvAWR7bcFzloLhSeBNRYIzwDPACPAi10Qf9gPwEnAd8Nos4mH2NAqIN1yIXgT8BSw02bIJYBHIntIO3TszSNIw5ztcntFLTHZtoQvRYxkmesyF6C/AVxkkuRfPZ8l1eXkU+DNDJCXXrjgy7QSwHPgGuDphEmPAIEfKOL+7FGhm8XG5B5LL8WueiKtHRxKQPQ/sBl4H9vNz2KhqZeWzKkb9XSE5krQElACbY0wIdwMPAPssJCs3RHw62MZ1Inw1iqSWqPg85dBxP3A7cCjGEDzEtv0ObbpR/uV9EO1w0Ip9wEPA6QTP22nG6HPQsR0+iHYqO/yOuwTTHmbQacY6rPTvTEpUKqR2RUeT7GzK43IxxeViUuHbjuFrreaCs+5i4GGgKaDer1Aq/7e4dNismfFv5OefKcls7eTadlElit2Jz0B2lJ/PAb8CH2KiGg6qlye4DMyPcednKKV+t2x7bAKerbINM00JVrAM+WuB4Zj7W1OUbtuFqKyTXyv1XjX7lot+mG2ZJc6rmYjqdZbrg1x6TMwfok3u0gsJSBrepDBbqhh2hj5LY/YRZcKtkKf29K4WaF3Km5iz1ake1FSLEG1IGORvy7XbHOLYfE8mzLHBxwb2jHJWj7K6iDIxkeU9rH22EXHUIc5PMftQzb55xfoXZbYtzY8c4vTF7ENjJSH6TsIgd1mu7VMW6P30DZ1MEub4thDdBuxKEGRFRPXUGRF/V0StKrFXJshP4m+rY0WyBnicU/ySwJJQr3g+LmP7HRY1IurifuAR4IbAkvEBsCci/hr2EWWnWPpVJsjfgPelPEVlNJ2LONq/CvhDsRaWWMOe87wPVM+aOEomCrFrQOh4XPVynPJLowkLKWx4FZRa+LCNpFaPaierDQmfpWrP/gal77s+hLdM+2MKP1EmnwD3eiApMT41ukPnfzW7ERqi8ppMrzLBC4EBFulxhEKOSmeAsTT2MobtGR9EpfNGh2TnU3aJtGp1aNfKNlscdXEjBHfkTY2adXNMujtJVSLqH/icVdhoYPeimc/1Kv4d1+RMtAe/7Ewcoj5I1tKsZG1Dd12GSBrm+pzrL9pAnXmxyZb9B1zpcuLdkkGShjm3uAzdLJK05p73IJjnmh11ITrMRVtrR0x5N3HMY8JjjHnEoc1AZcPaZdbtImENSTm22MTCQiqbYgKCRcZoZMx2JdlhSs1YBcMiUz4EXhxBcrzKNWkj+7HaA2Q50G0LublyOv6lKb8SF0bSeuIdVQJKQ3n37mCVa3ssJCudTzj8khOWETTOvnZXuSa5LbORFNNsR55kHSpHAnJIe541abHGk8w4S8VbTfkIRH6k7yUXW+nnQrSi4AcJF5tMwbcYvMnafx5I+w3sUkq+zpY20fdS8p1zRPca3Rstm+mbWaJi8q8ea035fYSzge/P8ru1RvcvI4nsfwEGAG2KQ8TPkQ9FAAAAAElFTkSuQmCC";
        String encodedImage2 = "iVBORw0KGgoAAAANSUhEUgAAADoAAAA6CAYAAADhu0ooAAAAtUlEQVR42u3b0Q2AIAxFUfffidl0AGNEBWx7bxMGOH/k9XXbnDHTWtt7XllYSvgoXFj0bGAI8GrkcuxfwKXgKMip2GjIKdioyKHY6Mgh2CzIT9hsyNdYBDQr8hE2O7Ibi4BWQd5ihVaCVkNeYoUKTQitijxhhQoVKlSoUKFC0b8jP/VCTRnMjISa7ZrUu3/hbtTcj+JX+6iyBqp+gypUoSpyqNIjqsaKKyajqua44wHkOUjUOQBgRQNCBDbYMgAAAABJRU5ErkJggg==";

        app.setIcon(Utils.decodeScaledBitmap(encodedImage, widthPx, heightPx));
        app.setMenuIcon(Utils.decodeScaledBitmap(encodedImage2, widthPx, heightPx));
        addInternalItem(app);
    }

    /**
     * Registers an internal entry in both tables, unless already present, and shows it. Start and
     * end dates at epoch 0 keep it from ever being later than a reference time in findNextApp. It
     * becomes current right away only when it is the remembered home app and the sidebar is
     * closed.
     */
    private void addItem(MiniAppBuilder app) {
        MenuItem menuItem = buildEntry(app);
        menuItem.startDate = new Date(0);
        menuItem.endDate = new Date(0);

        // Both tables are written under the activeApps lock here, while addApp and removeApp lock
        // allApps.
        synchronized (activeApps) {
            if (!activeApps.containsKey(app.appId)) {
                activeApps.put(app.appId, menuItem);
            }
            if (!allApps.containsKey(app.appId)) {
                allApps.put(app.appId, menuItem);
            }
        }

        sidebar.addMiniApp(menuItem);

        if (!sidebarOpen && homeAppId == app.appId) {
            setActiveApp(app.appId, false);
        }
    }

    /**
     * Disabled entries are never persisted as home by setActiveApp; selecting one instead
     * remembers the previous app so Back and close can return to it. Settings becomes the
     * sidebar's default entry and any other internal entry a normal item.
     */
    private void addInternalItem(MiniAppBuilder app) {
        MenuItem menuItem = buildEntry(app);
        menuItem.isEnabled = false;
        synchronized (activeApps) {
            if (!activeApps.containsKey(app.appId)) {
                activeApps.put(app.appId, menuItem);
            }
            if (!allApps.containsKey(app.appId)) {
                allApps.put(app.appId, menuItem);
            }
        }

        if (app.appId != Constants.SettingsTab.SETTINGS_TAB_ID) {
            sidebar.addMiniApp(menuItem);
        } else {
            sidebar.setDefaultMiniApp(menuItem);
        }
    }

    /**
     * className is the id as text, so setActiveApp's class comparison always treats two internal
     * entries as different. The package is the SDK's own, so hasAppOfPackage never matches a
     * client package against internal entries.
     */
    private MenuItem buildEntry(MiniAppBuilder app) {
        MenuItem menuItem = new MenuItem();
        menuItem.app = app;
        menuItem.appId = app.appId;
        app.className = String.valueOf(app.appId);
        app.packageName = "com.zentania.sdk";
        menuItem.isInternal = true;
        return menuItem;
    }

    /**
     * Registers a client app. It is rejected when a removal message (what 3) for the same id is
     * still queued, when the id is already known, or when the id is 0, which is also reported. The
     * package is stored for restart recovery before these duplicate checks. Accepted apps get
     * monitor state and are activated only if the monitor allows them now.
     */
    private void addApp(MenuItem menuItem) {
        long appId = menuItem.app.appId;
        if (hasPendingMessage(appId)) {
            // a removal message for this app is still waiting to be delivered
            log("<248>" + menuItem.app.appId + "<249>");
            return;
        }

        storePackage(menuItem.app.packageName);
        log("<99>" + appId + "<246>" + menuItem.app.packageName + "<23>");
        synchronized (allApps) {
            if (allApps.containsKey(appId)) {
                log("<247>" + appId);
                return;
            } else if (appId == 0) {
                log("<115>" + appId);
                ErrorReporter.reportException(appContext, new RuntimeException("aim"));
                return;
            } else {
                allApps.put(appId, menuItem);
            }
        }

        monitor.addState(menuItem);
        if (monitor.isAllowed(appId)) {
            activateApp(appId);
        }
    }

    /**
     * Shows an allowed app. It marks the entry active, adds it to the sidebar and raises uiprf2 to
     * the newest end date, for example from 1000 to 2000 when the app ends at 2000. It selects the
     * app when the sidebar is closed and the startup rule allows it, adds the Search tab once,
     * pushes any badge and refreshes the bubble.
     */
    private void activateApp(long appId) {
        if (allApps.containsKey(appId)) {
            MenuItem menuItem = allApps.get(appId);
            synchronized (activeApps) {
                menuItem.isActive = true;
                activeApps.put(menuItem.app.appId, menuItem);
            }

            sidebar.addMiniApp(menuItem);

            if (menuItem.endDate.getTime() > uiPrefs
                    .getLong("uiprf2", 0L)) {
                uiPrefs.putLong("uiprf2", menuItem.endDate.getTime());
                uiPrefs.commit();
            }

            if (!sidebarOpen && shouldShowOnStart(menuItem)) {
                setActiveApp(menuItem.app.appId, false);
            }

            // The Search tab appears only after the first real app is activated, and again after
            // removeSearchItem reset the flag.
            if (!searchShown) {
                showSearchOnce();
            }

            if (menuItem.app.notificationBadgeNumber > 0) {
                sidebar.updateMiniAppItem(menuItem, true, false);
            }

            refreshSidebarState();
        } else {
            log("<250>" + appId);
        }
    }

    private void showSearchOnce() {
        addSearchItem();
        searchShown = true;
    }

    /**
     * During first launch, before any bubble click and while apps arrive with end dates no later
     * than sessionStart, the remembered home app keeps the selection once it has arrived. With
     * sessionStart 5000 and home app 7: app 3 ending at 4000 returns true; app 7 sets
     * foundStartupApp; app 9 ending at 3000 returns false. An app ending at 6000 ends the phase
     * and returns true.
     */
    private boolean shouldShowOnStart(MenuItem menuItem) {
        if (firstLaunch) {
            if (sidebarOpenedAt == null &&
                    menuItem.endDate.getTime() <= sessionStart.getTime()) {
                if (menuItem.app.appId == homeAppId) {
                    foundStartupApp = true;
                } else if (foundStartupApp) {
                    return false;
                }
            } else {
                firstLaunch = false;
            }
        }

        return true;
    }

    /**
     * Merges an update into the existing entry so the sidebar keeps the same object. Icons are
     * compared by content. The bubble is redrawn when the icon or its colour changed. The header
     * is redrawn when the current app's title or dismissible flag changed, or the icon did. A
     * badged update copies its end date and makes the entry visible. Inactive entries only take
     * the new data, and unknown ids are ignored.
     */
    private void updateApp(MenuItem menuItem) {
        long appId = menuItem.app.appId;

        log("<251>" + appId + "<246>" + menuItem.app.packageName + "<252>");
        MenuItem oldMenuItem;
        if (allApps.containsKey(appId)) {
            oldMenuItem = allApps.get(appId);
            if (activeApps.containsKey(appId)) {
                boolean iconChanged = false;

                if (!Arrays.equals(oldMenuItem.app.icon, menuItem.app.icon)) {
                    oldMenuItem.app.icon = menuItem.app.icon;
                    iconChanged = true;
                }

                if (iconChanged || menuItem.app.bubbleBackgroundColor != oldMenuItem.app.bubbleBackgroundColor) {
                    oldMenuItem.app.bubbleBackgroundColor = menuItem.app.bubbleBackgroundColor;
                    sidebar.updateBubbleIcon(oldMenuItem);
                }

                if ((activeAppId == appId &&
                        (menuItem.app.dismissible != oldMenuItem.app.dismissible ||
                                !TextUtils.equals(menuItem.app.contentTitle, oldMenuItem.app.contentTitle))) ||
                        iconChanged) {
                    oldMenuItem.app.contentTitle = menuItem.app.contentTitle;
                    oldMenuItem.app.dismissible = menuItem.app.dismissible;
                    sidebar.updateHeader(oldMenuItem);
                }

                // The whole app object is replaced after the field copies, so those copies only
                // matter for the redraw calls made before this point.
                oldMenuItem.app = menuItem.app;

                // Any update to an active app while the sidebar is closed makes it the current
                // app.
                if (!sidebarOpen) {
                    setActiveApp(appId, false);
                }

                // badgeChanged tells the sidebar to redraw the badge only when this update carried
                // one.
                boolean badgeChanged = false;
                if (menuItem.isBadged) {
                    oldMenuItem.isBadged = true;
                    oldMenuItem.isVisible = true;
                    oldMenuItem.endDate = menuItem.endDate;
                    badgeChanged = true;
                }
                sidebar.updateMiniAppItem(oldMenuItem, badgeChanged, iconChanged);
                refreshSidebarState();
            } else {
                oldMenuItem.app = menuItem.app;
                if (menuItem.isBadged) {
                    oldMenuItem.isBadged = true;
                    oldMenuItem.isVisible = true;
                    oldMenuItem.endDate = menuItem.endDate;
                }
            }
        } else {
            // was not started, ignore
            log("<253>" + appId + "<246>" + menuItem.app.packageName + "<252>");
        }
    }

    /**
     * If the app is current, switching goes to the next app by end time, or the sidebar closes
     * when none is left. The removal notice and the removal are both posted to uiHandler, the
     * notice first, so sendMessageNow still finds the entry in allApps when it runs.
     */
    private void closeApp(long appId, boolean notifyApp) {
        log("<254>" + appId);
        if (appId == activeAppId) {
            Date previousEndTime = null;
            if (activeApps.get(activeAppId) != null) {
                previousEndTime = activeApps.get(activeAppId).endDate;
            }
            long nextApp = findNextAppExcluding(previousEndTime, appId);
            if (nextApp != 0) {
                switchToApp(nextApp);
            } else {
                if (sidebarOpen) {
                    closeSidebar();
                }
            }
        }

        if (allApps.containsKey(appId)) {
            if (notifyApp) {
                sendRemovedNotice(appId);
            }
            removeAppLater(appId);
        }
    }

    /**
     * Removes an app from the runtime data structures.
     *
     * @param appId app to remove
     */
    private void removeApp(long appId) {
        // Drops the entry from every structure: messenger when the package has nothing left,
        // active list, monitor state, allApps and the stored package. Whether or not the id was
        // known, the service shuts down once only internal entries remain.
        if (allApps.containsKey(appId)) {
            log("<255>" + appId);
            String packageName = allApps.get(appId).app.packageName;

            synchronized (clientMessengers) {
                if (!hasAppOfPackage(packageName)) {
                    clientMessengers.remove(packageName);
                }
            }

            if (allApps.get(appId).isActive) {
                deactivateApp(appId);
            }

            monitor.removeState(appId);

            synchronized (allApps) {
                allApps.remove(appId);
            }

            forgetPackage(packageName);
        } else {
            log("<256>" + appId);
        }

        if (isSidebarEmpty()) {
            stopWithoutApps();
        }
    }

    /**
     * lastApp is computed before removal so the sidebar can animate the final client app leaving.
     * The bubble is refreshed only in that case and only while the sidebar is closed.
     */
    private void deactivateApp(long appId) {
        if (activeApps.containsKey(appId)) {
            log("<257>" + appId);
            boolean lastApp = isOtherAppsStopped(appId);
            if (sidebar.containsMiniApp(appId)) {
                sidebar.removeMiniAppItem(appId, lastApp);
            }

            synchronized (activeApps) {
                allApps.get(appId).isActive = false;
                activeApps.remove(appId);
            }

            if (lastApp && !sidebarOpen) {
                refreshSidebarState();
            }
        } else {
            log("<258>" + appId);
        }
    }

    /**
     * Tells the client its app was removed from the UI (what 3).
     */
    private void sendRemovedNotice(long appId) {
        Bundle data = new Bundle();
        data.putLong("com.zentania.sdk.p1", appId);
        sendToApp(appId, 3, data);
    }

    /**
     * Deferred so earlier posted work, such as a removal notice, runs against the entry before it
     * disappears.
     */
    private void removeAppLater(final long appId) {
        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                removeApp(appId);
            }
        });
    }

    /**
     * Forgets the home app so a later session does not try to restore it, then shuts down.
     */
    private void stopWithoutApps() {
        log("<107>");
        uiPrefs.remove("uiprf1");
        uiPrefs.commit();
        analytics.trackScreen("Exit - All Mini apps removed from UI");
        shutdown();
    }

    /**
     * True when allApps holds only internal ids, or nothing at all.
     */
    private boolean isSidebarEmpty() {
        for (long key : allApps.keySet()) {
            if (!Utils.isInternalId(key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when no client app other than appId is active; internal entries are ignored.
     */
    private boolean isOtherAppsStopped(long appId) {
        for (long otherAppId : activeApps.keySet()) {
            if (otherAppId != appId && !Utils.isInternalId(otherAppId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param previousEndTime current app end time or null
     * @param excludedApps    any of these apps wont be returned
     * @return next app id or 0 if no usable app is left
     */
    private long findNextApp(Date previousEndTime, ArrayList<Long> excludedApps) {
        // Candidates are the sidebar's entries in display order, minus the excluded ids. With no
        // client app among them the result is 0. Otherwise the result is the first active
        // candidate ending after previousEndTime, falling back to the last candidate, which may be
        // internal. Example: order A(100), B(300), C(200), excluding A, reference 150 gives B;
        // with no reference it gives C.
        ArrayList<Long> allowedApps = new ArrayList<>();
        long nextId = 0;

        if (excludedApps == null) {
            excludedApps = new ArrayList<>();
        }

        for (MenuItem menuItem : sidebar.getMiniApps()) {
            boolean isExcluded = false;
            long appId = menuItem.appId;
            for (Long excludedId : excludedApps) {
                if (appId == excludedId) {
                    isExcluded = true;
                }
            }

            if (!isExcluded) {
                allowedApps.add(appId);
            }
        }

        boolean onlyErrors = true;
        for (Long appId : allowedApps) {
            if (!Utils.isInternalId(appId)) {
                onlyErrors = false;
            }
        }

        if (onlyErrors) {
            return 0;
        }

        if (!allowedApps.isEmpty()) {
            nextId = allowedApps.get(allowedApps.size() - 1);
        }

        if (previousEndTime != null) {
            for (Long appId : allowedApps) {
                if (activeApps.containsKey(appId) &&
                        previousEndTime.before(activeApps.get(appId).endDate)) {
                    return appId;
                }
            }
        }

        return nextId;
    }

    /**
     * Single-exclusion form of findNextApp.
     */
    private long findNextAppExcluding(Date previousEndTime, long excludedApp) {
        ArrayList<Long> excludedApps = new ArrayList<>();
        excludedApps.add(excludedApp);
        return findNextApp(previousEndTime, excludedApps);
    }

    /**
     * Key and value are both the package name; restorePackages reads only the keys.
     */
    private void storePackage(String appPackageName) {
        if (launchPrefs != null) {
            launchPrefs.putString(appPackageName, appPackageName);
            launchPrefs.commit();
        }
    }

    /**
     * Kept while any entry of the package remains, so removing one of several apps does not stop
     * restart recovery for the rest.
     */
    private void forgetPackage(String appPackageName) {
        if (!hasAppOfPackage(appPackageName) && launchPrefs != null) {
            launchPrefs.remove(appPackageName);
            launchPrefs.commit();
        }
    }

    /**
     * Can run from onStartCommand or initFromIntent before initialize, so the store is created on
     * demand. Each stored package is asked to reconnect.
     */
    private void restorePackages() {
        if (launchPrefs == null) {
            launchPrefs = new PreferenceStore("lcaprf", appContext);
        }
        for (String appPackage : launchPrefs.getAll().keySet()) {
            Utils.sendActionToPackage(appContext, appPackage);
        }
    }

    private void clearLaunchPrefs() {
        if (launchPrefs != null) {
            launchPrefs.clear();
            launchPrefs.commit();
        }
    }

    /**
     * Opens the given app's content, only while the sidebar is open and the app is active.
     * Internal screens open locally; client apps receive the layout configuration.
     */
    private void launchApp(final long appId) {
        if (sidebar != null && sidebarOpen) {
            if (activeApps.containsKey(appId)) {
                if (activeApps.get(appId).isInternal) {
                    openInternalScreen(appId);
                } else {
                    sendSidebarConfig(appId);
                }
            }
        }
    }

    /**
     * Bumps requestCounter and stores it on the builder so closeInternalScreen can acknowledge
     * with the same id. The posted task then acknowledges the open itself, as a client would with
     * message 102. requestCounter is read when the task runs, so a newer request issued in between
     * makes that acknowledgement stale and it is ignored.
     */
    private void openInternalScreen(final long appId) {
        log("<259>" + appId);
        requestCounter++;
        ((MiniAppBuilder) activeApps.get(appId).app).requestId = requestCounter;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                closeMenu();
                if (appId == Constants.SearchTab.SEARCH_TAB_ID) {
                    analytics.trackEventWithFlag("User", "Navigate To Search Screen", true);
                    sidebar.showSearch();
                } else {
                    // Internal ids other than Search and Settings open nothing and send no
                    // acknowledgement.
                    if (appId != Constants.SettingsTab.SETTINGS_TAB_ID) {
                        return;
                    }
                    analytics.trackEventWithFlag("User", "Navigate To Settings Screen", true);
                    sidebar.showSettings();
                }
                onSidebarOpenedAck(appId, requestCounter);
            }
        });
    }

    /**
     * Sends what 2 with portrait and landscape layout bundles and a new request id. Landscape has
     * no footer height. The client must echo the id in its 102 and 103 replies for
     * onSidebarOpenedAck and onSidebarClosedAck to accept them.
     */
    private void sendSidebarConfig(long appId) {
        if (activeApps.containsKey(appId)) {
            Bundle portrait = new Bundle();
            portrait.putInt("com.zentania.sdk.p19", 0);
            portrait.putInt("com.zentania.sdk.p20", sidebar.getHeaderHeight());
            portrait.putInt("com.zentania.sdk.p22", sidebar.getFooterHeight());
            portrait.putInt("com.zentania.sdk.p24", Gravity.TOP | Gravity.LEFT);
            portrait.putFloat("com.zentania.sdk.p23", 0.8F);

            Bundle landscape = new Bundle();
            landscape.putInt("com.zentania.sdk.p19", 0);
            landscape.putInt("com.zentania.sdk.p20", sidebar.getHeaderHeight());
            landscape.putInt("com.zentania.sdk.p22", 0);
            landscape.putInt("com.zentania.sdk.p24", Gravity.TOP | Gravity.LEFT);
            landscape.putFloat("com.zentania.sdk.p23", 0.8F);

            Bundle data = new Bundle();

            data.putLong("com.zentania.sdk.p1", appId);
            data.putBundle("com.zentania.sdk.p2", portrait);
            data.putBundle("com.zentania.sdk.p3", landscape);

            requestCounter++;
            log("<260>" + appId + "<124>" + requestCounter);
            data.putLong("com.zentania.sdk.p26", requestCounter);
            sendToApp(appId, 2, data);
        }
    }

    /**
     * Id 0 and inactive ids are ignored. Internal screens are hidden locally; client apps receive
     * what 4.
     */
    private void dismissApp(long appId) {
        log("<261>" + appId + "<23>");
        if (appId != 0 && activeApps.containsKey(appId)) {
            if (activeApps.get(appId).isInternal) {
                closeInternalScreen(appId);
            } else {
                Bundle data = new Bundle();
                data.putLong("com.zentania.sdk.p1", appId);
                sendToApp(appId, 4, data);
            }
        }
    }

    /**
     * An acknowledgement is posted only if the screen was actually shown. It uses the request id
     * stored when the screen opened, which lets onSidebarClosedAck finish a pending close.
     */
    private void closeInternalScreen(final long appId) {
        boolean dismissAck = false;
        if (appId == Constants.SearchTab.SEARCH_TAB_ID) {
            if (sidebar.isSearchShown()) {
                sidebar.hideSearch();
                dismissAck = true;
            }
        } else {
            if (appId != Constants.SettingsTab.SETTINGS_TAB_ID) {
                return;
            }
            if (sidebar.isSettingsShown()) {
                sidebar.hideSettings();
                dismissAck = true;
            }
        }
        if (dismissAck) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    MiniAppBuilder app = (MiniAppBuilder) activeApps.get(appId).app;
                    onSidebarClosedAck(appId, app.requestId);
                }
            });
        }
    }

    private void logCheckpoint() {
        log("<262>");
    }

    /**
     * Collects the package's ids under the allApps lock. If the current app is among them, a
     * replacement is chosen that excludes all of them, with broadcast passed on as the notify
     * flag, before removing each one. When nothing matched and only internal entries remain, the
     * service stops.
     */
    private void removeAppsOf(String packageName, boolean broadcast) {
        log("<263>" + packageName);
        ArrayList<Long> idList = new ArrayList<>();
        boolean activeRemoved = false;

        synchronized (allApps) {
            for (long appId : allApps.keySet()) {
                if (allApps.get(appId).app.packageName != null &&
                        allApps.get(appId).app.packageName.equals(packageName)) {
                    idList.add(appId);

                    if (appId == activeAppId) {
                        activeRemoved = true;
                    }
                }
            }
        }

        if (activeRemoved) {
            setActiveApp(findNextApp(activeApps.get(activeAppId).endDate, idList), broadcast);
        }

        for (long id : idList) {
            removeApp(id);
        }

        if (idList.isEmpty() && isSidebarEmpty()) {
            stopWithoutApps();
        }
    }

    /**
     * Removes every internal item except Settings from the sidebar view only; the tables keep
     * their entries.
     */
    private void removeSearchItem() {
        for (long appId : activeApps.keySet()) {
            if (Utils.isInternalId(appId) && appId != Constants.SettingsTab.SETTINGS_TAB_ID) {
                sidebar.removeMiniAppItem(appId, true);
            }
        }
        searchShown = false;
    }

    /**
     * Disables the service component, marks uninstalling so messages are ignored and onDestroy
     * re-broadcasts, tells clients to unbind, then tears down.
     */
    private void stopForUninstallFlow() {
        Utils.setServiceEnabled(appContext, false);
        uninstalling = true;
        Utils.sendUnbindUiBroadcast(appContext);
        shutdown();
    }

    /**
     * Selection made on behalf of the user or the monitor, so the outgoing app is dismissed.
     */
    private void switchToApp(long appId) {
        setActiveApp(appId, true);
    }

    /**
     * For a known id while the sidebar is open, the new app is launched first, and the previous
     * one is dismissed only when notify is set and the class names differ. On a real change,
     * enabled entries are persisted as home and a broadcast is scheduled. Disabled ones remember
     * the previous non-settings app for Back. Id 0 closes the sidebar; an unknown id falls back to
     * the next app after now and is reported.
     */
    private void setActiveApp(long appId, boolean notify) {
        log("<264>" + appId + "<265>" + notify);
        if (activeApps.containsKey(appId)) {
            // This local shadows the field of the same name; the field is written only when a
            // disabled entry is selected.
            long previousAppId = activeAppId;
            if (sidebarOpen) {
                launchApp(appId);
                if (notify &&
                        activeApps.containsKey(previousAppId) &&
                        !activeApps.get(previousAppId).app.className.equals(activeApps.get(appId).app.className)) {
                    dismissApp(previousAppId);
                }
            }

            activeAppId = appId;

            if (previousAppId != activeAppId) {
                sidebar.setCurrentMiniApp(activeApps.get(activeAppId));

                if (activeApps.get(appId).isEnabled) {
                    uiPrefs.putLong("uiprf1", activeAppId);
                    uiPrefs.commit();
                    scheduleBroadcast();
                } else if (activeApps.containsKey(previousAppId) && !Utils.isSettingsId(previousAppId)) {
                    this.previousAppId = previousAppId;
                }
            }
        } else if (appId == 0) {
            if (sidebarOpen) {
                closeSidebar();
            }
            activeAppId = appId;
        } else {
            // If findNextApp returns 0, the recursive call takes the id 0 branch and closes the
            // sidebar.
            switchToApp(findNextApp(new Date(), null));
            ErrorReporter.reportException(appContext, new RuntimeException("nema"));
        }
    }

    /**
     * The broadcast waits 10 seconds and reads the session date and activeAppId when it fires, so
     * rapid switches produce one broadcast with the latest app.
     */
    private void scheduleBroadcast() {
        uiHandler.cancel(handlerToken);
        uiHandler.clearAndPostDelayedWithToken(new Runnable() {

            @Override
            public void run() {
                long sessionDate = uiPrefs.getLong("uiprf2", 0L);
                Intent intent = new Intent("com.zentania.sdk.ZENTANIA_ACTION");
                intent.putExtra("com.zentania.sdk.p28", "com.zentania.sdk.trb3");
                intent.putExtra("com.zentania.sdk.p31", sessionDate);
                intent.putExtra("com.zentania.sdk.p30", activeAppId);
                intent.putExtra("com.zentania.sdk.p4", getPackageName());
                sendBroadcast(intent);
            }
        }, 10000, handlerToken);
    }

    /**
     * Entries with no package name never match.
     */
    private boolean hasAppOfPackage(String packageName) {
        synchronized (allApps) {
            for (long appId : allApps.keySet()) {
                if (allApps.get(appId).app.packageName != null &&
                        allApps.get(appId).app.packageName.equals(packageName)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Posting keeps deliveries in order with removals and other main-thread work.
     */
    private void sendToApp(final long appId, final int what, final Bundle data) {
        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                sendMessageNow(appId, what, data);
            }
        });
    }

    /**
     * Drops the message if the app was removed before the task ran. Otherwise it stamps the app id
     * and package, which deliverMessage and hasPendingMessage read back, and sends through the
     * package's messenger.
     */
    private void sendMessageNow(long appId, int what, Bundle data) {
        if (!allApps.containsKey(appId)) {
            log("<266>" + appId);
            return;
        }
        Message replyMsg = Message.obtain(null, what, 0, 0);

        if (replyMsg == null) {
            return;
        }

        String appPackage = allApps.get(appId).app.packageName;

        data.putLong("com.zentania.sdk.p1", appId);
        data.putString("com.zentania.sdk.p4", appPackage);
        replyMsg.setData(data);

        Messenger appMessenger = clientMessengers.get(appPackage);
        deliverMessage(appMessenger, replyMsg);
    }

    /**
     * A dead client process whose package still has an action receiver gets the message queued and
     * is pinged to reconnect. A package without one loses all its apps. Other remote failures are
     * reported and the message is dropped.
     */
    private void deliverMessage(Messenger appMessenger, final Message replyMsg) {
        final String appPackage = replyMsg.getData().getString(
                "com.zentania.sdk.p4");
        try {
            appMessenger.send(replyMsg);
        } catch (DeadObjectException e) {
            if (Utils.hasActionReceiver(appContext,
                    appPackage)) {
                // keep the message until the app registers a new messenger
                synchronized (pendingMessages) {
                    pendingMessages.add(replyMsg);
                }
                log("<267>" + appPackage);
                Utils.sendActionToPackage(appContext, appPackage);
            } else {
                log("<268>" + replyMsg.what + "<269>" + appPackage);
                removeAppsOf(appPackage, false);
                e.printStackTrace();
            }
        } catch (RemoteException e) {
            log("<270>" + replyMsg.getData().size());
            ErrorReporter.reportException(appContext, e);
            e.printStackTrace();
        }
    }

    /**
     * Stores the messenger only if the package has an entry, then flushes its queued messages in
     * the order they were queued. Finally it closes any of the package's apps that are missing
     * from the id list the client sent.
     */
    private void registerClient(String appPackage, Messenger replyTo, long[] clientAppIds) {
        if (appPackage != null) {
            log("<271>" + appPackage);

            if (hasAppOfPackage(appPackage)) {
                clientMessengers.put(appPackage, replyTo);
            }

            // deliver any pending messages
            ArrayList<Message> messages = new ArrayList<>();
            // Messages are moved out under the lock and delivered afterwards, so a delivery that
            // fails again can re-queue without disturbing this iteration.
            synchronized (pendingMessages) {
                Iterator<Message> iterator = pendingMessages.iterator();
                while (iterator.hasNext()) {
                    Message replyMsg = iterator.next();

                    if (appPackage.equals(replyMsg.getData().getString("com.zentania.sdk.p4"))) {
                        messages.add(replyMsg);
                        iterator.remove();
                    }
                }
            }
            for (Message replyMsg : messages) {
                deliverMessage(replyTo, replyMsg);
            }

            if (clientAppIds != null) {
                // remove any apps that are not received
                closeMissingApps(clientAppIds, appPackage);
            }
        }
    }

    /**
     * True when a removal notice (what 3) for this app still waits in the pending queue.
     */
    private boolean hasPendingMessage(long appId) {
        synchronized (pendingMessages) {
            for (Message replyMsg : pendingMessages) {
                Bundle data = replyMsg.getData();
                if (data.getLong("com.zentania.sdk.p1") == appId &&
                        replyMsg.what == 3) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Closes, without notifying the client, every entry of the package whose id the client did not
     * report.
     */
    private void closeMissingApps(long[] clientAppIds, String appPackage) {
        for (long appId : allApps.keySet()) {
            if (appPackage.equals(allApps.get(appId).app.packageName)) {
                boolean found = false;
                for (long clientAppId : clientAppIds) {
                    if (appId == clientAppId) {
                        found = true;
                    }
                }

                if (!found) {
                    log("<272>");
                    closeApp(appId, false);
                }
            }
        }
    }

    /**
     * Back closes the menu first. On Settings it returns to the remembered app; otherwise it
     * closes the sidebar. The id argument is only logged.
     */
    private void onBackPressed(long appId) {
        log("<273>" + appId);
        if (menuOpen) {
            closeMenu();
        } else {
            if (Utils.isSettingsId(activeAppId)) {
                switchToApp(previousAppId);
            } else {
                closeSidebar();
                analytics.trackEventWithLabel("User", "Sidebar Close", "User Pressed Back");
            }
        }
    }

    /**
     * Only the acknowledgement of the latest request counts. If the sidebar closed meanwhile, the
     * app is dismissed. Otherwise the id is recorded as opened, focus is set, the current badge is
     * cleared and loading finishes, with the flag true for client apps.
     */
    private void onSidebarOpenedAck(long appId, long requestId) {
        log("<274>" + appId + "<275>" + activeAppId + "<276>" + sidebarOpen
                + "<277>" + requestId + "<278>" + requestCounter);
        if (requestId == requestCounter && allApps.containsKey(appId)) {
            if (!sidebarOpen) {
                dismissApp(appId);
            } else {
                openedRequestId = requestId;
                updateSidebarFocus(appId);
                MenuItem menuItem = allApps.get(appId);
                if (menuItem.app.notificationBadgeNumber > 0) {
                    menuItem.app.notificationBadgeNumber = 0;
                    sidebar.updateMiniAppItem(menuItem, true, false);
                }
                sidebar.finishLoading(!Utils.isInternalId(appId));
            }
        }
    }

    /**
     * Internal screens take sidebar focus; client app content gets it instead.
     */
    private void updateSidebarFocus(long appId) {
        if (Utils.isInternalId(appId)) {
            sidebar.enableSidebarFocus();
        } else {
            sidebar.disableSidebarFocus();
        }
    }

    /**
     * Clears openedRequestId when the close matches the recorded open. If it is also the latest
     * request and the sidebar is still open, the failsafe is cancelled and the close runs again.
     * Example: open 5 was acknowledged, the close sends a dismiss, the 103 with id 5 resets
     * openedRequestId, and the repeated close now takes the immediate path.
     */
    private void onSidebarClosedAck(long appId, long requestId) {
        log("<279>" + appId + "<275>" + activeAppId + "<276>" + sidebarOpen
                + "<280>" + openedRequestId + "<277>" + requestId
                + "<278>" + requestCounter);
        if (openedRequestId == requestId) {
            openedRequestId = 0;
            sidebar.startLoading();
        }
        if (requestCounter == requestId && sidebarOpen) {
            sidebar.enableSidebarFocus();
            uiHandler.cancel(failsafeToken);
            closeSidebar();
        }
    }

    /**
     * Hides the menu without animation, then fades the sidebar out.
     */
    private void closeSidebar() {
        hideMenu(false);
        closeSidebarNow(true);
    }

    /**
     * Clears badges, then picks one of four paths. With no acknowledged open it closes at once. On
     * a disabled entry it shows the previous app and dismisses, leaving the acknowledgement to
     * finish the close. On an internal entry it refreshes the snapshot and dismisses. For a client
     * app it dismisses and arms a five-second failsafe.
     */
    private void closeSidebarNow(final boolean fadeOut) {
        if (sidebarOpen) {
            analytics.stopHeartbeat();
            log("<283>" + fadeOut);

            for (MenuItem menuItem : activeApps.values()) {
                menuItem.isBadged = false;
            }

            if (openedRequestId == 0) {
                log("<284>");
                dismissApp(activeAppId);

                sidebar.closeSidebar(fadeOut);
                sidebarOpen = false;
                refreshSidebarState();
            } else if (activeApps.containsKey(activeAppId) &&
                    !activeApps.get(activeAppId).isEnabled) {
                sidebar.setCurrentMiniApp(activeApps.get(previousAppId));

                dismissApp(activeAppId);
                activeAppId = previousAppId;
            } else if (activeApps.containsKey(activeAppId) && activeApps.get(activeAppId).isInternal) {
                sidebar.refreshSnapshot();

                dismissApp(activeAppId);
            } else {
                dismissApp(activeAppId);

                // The failsafe reads activeAppId when it fires and closes unconditionally;
                // onSidebarClosedAck cancels it by failsafeToken.
                uiHandler.clearAndPostDelayedWithToken(new Runnable() {
                    @Override
                    public void run() {
                        // the app did not acknowledge the dismissal in time
                        dismissApp(activeAppId);
                        sidebar.closeSidebar(fadeOut);
                        sidebarOpen = false;
                        refreshSidebarState();

                        analytics.trackEvent("Fail", "Close Sidebar Failsafe");
                        log("<285>");
                    }
                }, SIDEBAR_CLOSING_TIMEOUT, failsafeToken);
            }
        } else {
            log("<286>");
        }
    }

    /**
     * Hides every entry's visibility flag, so other apps' badges stop counting toward the bubble,
     * and launches the current app 200 ms later using activeAppId as it is then.
     */
    private void openSidebar() {
        if (!sidebarOpen) {
            log("<177>");
            analytics.trackEventWithFlag("User", "Sidebar Open", true);
            sidebar.openSidebar();
            sidebarOpen = true;

            for (MenuItem menuItem : activeApps.values()) {
                menuItem.isVisible = false;
            }

            refreshSidebarState();

            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    launchApp(activeAppId);
                }
            }, 200L);
        }
    }

    /**
     * Does nothing if already hidden.
     */
    private void hideBubble(boolean animate) {
        if (bubbleShown) {
            log("<287>" + animate);
            sidebar.hideBubble(animate);
            bubbleShown = false;
        }
    }

    /**
     * Does nothing if already shown.
     */
    private void showBubble(boolean animate) {
        if (!bubbleShown) {
            log("<288>" + animate);
            sidebar.showBubble(animate);
            bubbleShown = true;
        }
    }

    /**
     * bubbleShown is set immediately, before the posted sidebar call runs.
     */
    private void autoHideBubble() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                sidebar.autoHideBubble();
            }
        });
        bubbleShown = true;
    }

    /**
     * Like autoHideBubble, marks the bubble shown before the posted hint appears.
     */
    private void showBubbleHint(final String message) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                sidebar.showBubbleHint(message);
            }
        });
        bubbleShown = true;
    }

    /**
     * Does nothing until the sidebar reports it is ready. A badge whose end date is over 10
     * seconds old stops counting as new: ending at now minus 12000 ms clears it. While closed with
     * the screen on, a badged current app shows its hint text if balloons are allowed, else
     * auto-hides, and the badge is consumed. Otherwise the bubble is shown or hidden.
     */
    private void refreshSidebarState() {
        if (sidebar == null || !sidebarReady) {
            return;
        }

        if (activeApps.get(activeAppId) != null) {
            updateCurrentBadge();
            // badge older than 10 seconds is no longer shown as new
            if (activeApps.get(activeAppId).isBadged &&
                    activeApps.get(activeAppId).endDate != null &&
                    System.currentTimeMillis() - activeApps.get(activeAppId).endDate.getTime() > 10 * 1000) {

                activeApps.get(activeAppId).isBadged = false;
            }
        }

        if (!sidebarOpen && screenOn &&
                (activeApps.get(activeAppId) != null) &&
                activeApps.get(activeAppId).isBadged) {
            if (!TextUtils.isEmpty(activeApps.get(activeAppId).app.notificationText) && isNotificationAllowed()) {
                showBubbleHint(activeApps.get(activeAppId).app.notificationText.toString());
                markNotificationShown();
            } else {
                autoHideBubble();
            }
            activeApps.get(activeAppId).isBadged = false;
        } else if (canShowBubble()) {
            if (activeApps.get(activeAppId) != null) {
                showBubble(screenOn);
            }
        } else {
            hideBubble(screenOn);
        }
    }

    /**
     * Persists and sends the flag only the first time a hint is shown.
     */
    private void markNotificationShown() {
        if (!uiPrefs.getBoolean("uiprf5", false)) {
            uiPrefs.putBoolean("uiprf5", true);
            uiPrefs.commit();

            uiPrefs.sendBoolean(appContext, "uiprf5", true);
        }
    }

    /**
     * otherBadged is true when any other visible active app has a positive badge count.
     */
    private void updateBadge(int number) {
        boolean otherBadged = false;
        for (MenuItem menuItem : activeApps.values()) {
            if (menuItem.app.appId != activeAppId &&
                    menuItem.app.notificationBadgeNumber > 0 &&
                    menuItem.isVisible) {
                otherBadged = true;
                break;
            }
        }

        sidebar.setBubbleBadge(number, otherBadged);
    }

    private void clearBadge() {
        sidebar.clearBubbleBadge();
    }

    /**
     * Shows the current app's count only while it is positive and the entry is visible.
     */
    private void updateCurrentBadge() {
        MenuItem menuItem = activeApps.get(activeAppId);
        if (menuItem != null &&
                menuItem.app.notificationBadgeNumber > 0 &&
                menuItem.isVisible) {
            updateBadge(menuItem.app.notificationBadgeNumber);
        } else {
            clearBadge();
        }
    }

    private void closeMenu() {
        hideMenu(true);
    }

    private void hideMenu(boolean animated) {
        if (menuOpen) {
            sidebar.hideMenu(animated);
            menuOpen = false;
        }
    }

    /**
     * The menu opens only while the sidebar is open, and takes focus.
     */
    private void openMenu() {
        if (!menuOpen && sidebarOpen) {
            log("<289>");
            sidebar.showMenu();
            sidebar.enableMenuFocus();
            menuOpen = true;
        }
    }

    /**
     * Converts a message to an app entry.
     *
     * @param appId   received app id
     * @param message message with various payloads
     * @return a new app entry for display
     */
    private MenuItem buildAppFromMessage(long appId, Message message) {
        // Copies each field from the message extras into a new entry. Filter types 1 to 4 select
        // the list class and any other value a plain FilterList, while filterType keeps the
        // received number. A missing end date leaves endDate null, which activateApp dereferences.
        // Exceptions reach the catch blocks in handleServiceMessage.
        Bundle data = message.getData();
        assert (data != null);

        MenuItem menuItem = new MenuItem();

        menuItem.app.appId = appId;
        menuItem.appId = appId;
        menuItem.app.packageName = data.getString("com.zentania.sdk.p4");

        menuItem.app.className = data.getString("com.zentania.sdk.p5");
        menuItem.app.icon = data.getByteArray("com.zentania.sdk.p6");
        menuItem.app.bubbleBackgroundColor = data.getInt("com.zentania.sdk.p7");

        menuItem.endDate = (Date) data.getSerializable("com.zentania.sdk.p8");
        menuItem.app.appType = data.getInt("com.zentania.sdk.p9");
        menuItem.app.notificationBadgeNumber = data.getInt("com.zentania.sdk.p10");
        menuItem.app.autoCancel = data.getBoolean("com.zentania.sdk.p11");
        menuItem.app.dismissible = data.getBoolean("com.zentania.sdk.p12");
        menuItem.app.contentTitle = data.getString("com.zentania.sdk.p13");
        menuItem.app.contentText = data.getString("com.zentania.sdk.p14");
        menuItem.app.notificationText = data.getString("com.zentania.sdk.p35");
        menuItem.app.when = (Date) data.getSerializable("com.zentania.sdk.p15");

        int filterType = data.getInt("com.zentania.sdk.p16", 0);
        switch (filterType) {
            case 1:
                menuItem.app.filterList = new ZentaniaApplicationFilterList.WhiteList();
                break;
            case 2:
                menuItem.app.filterList = new ZentaniaApplicationFilterList.BlackList();
                break;
            case 3:
                menuItem.app.filterList = new UrlWhiteList();
                break;
            case 4:
                menuItem.app.filterList = new UrlBlackList();
                break;
            default:
                menuItem.app.filterList = new FilterList();
                break;
        }

        menuItem.app.filterList.filterType = filterType;
        menuItem.app.filterList.filters = data.getStringArrayList("com.zentania.sdk.p17");

        menuItem.isNotified = data.getBoolean("com.zentania.sdk.p32", false);
        menuItem.isBadged = data.getBoolean("com.zentania.sdk.p34", false);

        return menuItem;
    }

    /**
     * Lets the sidebar adapt its layout to the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        log("<142>");
        super.onConfigurationChanged(newConfig);
        if (sidebar != null) {
            sidebar.checkOrientation();
        }
    }

    /**
     * Dispatches a client message by its what code. 1 adds, 3 closes without notice, 5 updates,
     * 101 is Back, 102 and 103 are acknowledgements carrying the p26 request id, 104 is only
     * logged, 302 removes a package's apps with the broadcast flag, 402 registers a client with
     * replyTo and its id list, and 501 starts the uninstall flow. Other codes are ignored.
     */
    private void handleServiceMessage(Message msg) {
        if (uninstalling || msg == null) {
            log("<290>");
            return;
        }
        // Messages are ignored when no instance is marked as created, for example after onDestroy.
        if (!serviceCreated) {
            log("<291>");
            return;
        }
        // Initialising before dispatch means even the first message finds the sidebar and tables
        // ready.
        if (!serviceReady) {
            initialize();
        }

        Bundle data = msg.getData();
        long appId = 0;
        if (data != null) {
            appId = data.getLong("com.zentania.sdk.p1");
        }

        switch (msg.what) {
            case 1:
                if (data != null) {
                    final String packageName = data
                            .getString("com.zentania.sdk.p4");

                    try {
                        addApp(buildAppFromMessage(appId, msg));
                    } catch (Exception e) {
                        log("<292>" + packageName + "<293>");
                        ErrorReporter.reportException(appContext, e);
                        Utils.logExceptionWithMessage("Error adding mini app from app " + packageName, e);
                        // A failed add tells that package to unbind from this UI.
                        Utils.sendUnbindUiBroadcastToPackage(getApplicationContext(), packageName);
                    }
                }
                break;
            case 3:
                if (appId != 0) {
                    log("<295>" + appId);
                    closeApp(appId, false);
                }
                break;
            case 5:
                if (data != null) {
                    final String packageName = data
                            .getString("com.zentania.sdk.p4");

                    try {
                        updateApp(buildAppFromMessage(appId, msg));
                    } catch (Exception e) {
                        logDebug("<294>" + packageName + "<293>");
                        ErrorReporter.reportException(appContext, e);
                        Utils.logExceptionWithMessage("Error updating mini app from app " + packageName, e);
                    }
                }
                break;
            case 101:
                if (appId != 0) {
                    onBackPressed(appId);
                }
                break;
            case 102:
                if (appId != 0) {
                    onSidebarOpenedAck(appId, data
                            .getLong("com.zentania.sdk.p26"));
                }
                break;
            case 103:
                if (appId != 0) {
                    onSidebarClosedAck(appId, data
                            .getLong("com.zentania.sdk.p26"));
                }
                break;
            case 104:
                if (appId != 0) {
                    log("<281>" + data.getBoolean("com.zentania.sdk.p25")
                            + "<124>"
                            + data.getLong("com.zentania.sdk.p26")
                            + "<125>" + appId);
                }
                break;
            case 302:
                if (data != null) {
                    String appPackage = data
                            .getString("com.zentania.sdk.p4");
                    removeAppsOf(appPackage, true);
                }
                break;
            case 402:
                if (data != null) {
                    String appPackage = data
                            .getString("com.zentania.sdk.p4");
                    registerClient(appPackage, msg.replyTo,
                            data.getLongArray("com.zentania.sdk.p33"));
                }
                break;
            case 501:
                stopForUninstallFlow();
                break;
            default:
                break;
        }
    }

    /**
     * The bubble needs full-screen mode or content that does not fit, a closed sidebar, and a
     * current app.
     */
    private boolean canShowBubble() {
        return (sidebarPrefs.isFullScreen() || !contentFitsScreen)
                && !sidebarOpen
                && activeAppId != 0;
    }

    private boolean isNotificationAllowed() {
        return sidebarPrefs.isBalloonEnabled();
    }

    /**
     * Both set in initialize; cancelAlarm checks them because it can run before that.
     */
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    /**
     * Used only as a handler token for the re-arming chain, not for locking.
     */
    private final Object alarmLock = new Object();

    private void restartAlarm() {
        cancelAlarm();
        scheduleAlarmRepeat();
    }

    /**
     * Stops the handler chain first so it cannot re-arm, then cancels the system alarm on a
     * separate thread.
     */
    private void cancelAlarm() {
        if (uiHandler != null) {
            uiHandler.cancel(alarmLock);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (alarmManager != null && alarmIntent != null) {
                    alarmManager.cancel(alarmIntent);
                }
            }
        }).start();
    }

    /**
     * Every 4 seconds the alarm is moved to 10 seconds ahead: at 0 it targets 10 s, at 4 s it
     * targets 14 s. It therefore fires only when the chain stops for over 10 seconds without
     * cancelAlarm, for example when the process dies.
     */
    private void scheduleAlarmRepeat() {
        setAlarm();
        if (uiHandler != null) {
            uiHandler.clearAndPostDelayedWithToken(new Runnable() {
                @Override
                public void run() {
                    scheduleAlarmRepeat();
                }
            }, ALARM_INTERVAL_DELAY, alarmLock);
        }
    }

    /**
     * RTC does not wake the device; the start intent carries EXTRA_IAP for onStartCommand.
     */
    private void setAlarm() {
        ((AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + SIDEBAR_ALARM_DELAY, alarmIntent);
    }

    /**
     * Every message sent through the messenger is dispatched here.
     */
    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            log("<296>" + msg.what);
            handleServiceMessage(msg);
        }
    }

    /**
     * Ignores selections after teardown and switches only when a different entry is chosen.
     */
    class AppSelectHandler implements ZentaniaMainUI.NavigationListener {
        @Override
        public void onSettingsSelected(long appId) {
            if (serviceDestroyed) {
                return;
            }
            if (activeAppId != appId) {
                switchToApp(appId);
            }
        }
    }

    /**
     * Handles the user's choice or removal of a mini app in the sidebar.
     */
    class AppActionHandler implements ZentaniaMainUI.MiniAppListener {
        @Override
        public void onMiniAppSelected(long appId) {
            if (serviceDestroyed) {
                return;
            }
            closeMenu();
            if (activeAppId != appId) {
                switchToApp(appId);
            }
        }

        /**
         * A removal made by the user notifies the client, unlike removals the client requested.
         */
        @Override
        public void onMiniAppRemoved(long appId) {
            if (serviceDestroyed) {
                return;
            }

            log("<297>");
            closeApp(appId, true);
        }
    }

    /**
     * Each callback does nothing after shutdown.
     */
    class SidebarEventHandler implements ZentaniaMainUI.ActionListener {
        @Override
        public void onBubbleClicked() {
            // The click time ends the first-launch phase of shouldShowOnStart, and the heartbeat
            // runs with a 240000 ms period until closeSidebarNow stops it.
            if (serviceDestroyed) {
                return;
            }
            openSidebar();
            sidebarOpenedAt = new Date();
            analytics.startHeartbeat(240000);
        }

        @Override
        public void onSourceClicked(ZentaniaMainUI.ClickSource source) {
            if (serviceDestroyed) {
                return;
            }
            closeSidebar();
            analytics.trackEventWithLabel("User", "Sidebar Close", source.name());
        }

        @Override
        public void onNavigateBack() {
            if (serviceDestroyed) {
                return;
            }
            onBackPressed(activeAppId);
        }

        @Override
        public void onMenuOpened() {
            if (serviceDestroyed) {
                return;
            }
            openMenu();
        }

        @Override
        public void onMenuClosed() {
            if (serviceDestroyed) {
                return;
            }
            closeMenu();
        }
    }

    /**
     * Forwards layout changes: fit and visibility feed the bubble logic, and moving the menu
     * closes it and updates analytics.
     */
    class SidebarStateHandler implements ZentaniaMainUI.VisibilityListener {
        @Override
        public void onVisibilityChanged(boolean fits) {
            contentFitsScreen = fits;
            refreshSidebarState();
        }

        @Override
        public void onPanelHidden() {
            log("<298>");
        }

        /**
         * The first fit report marks the sidebar ready, which enables refreshSidebarState.
         */
        @Override
        public void onFitChanged(boolean fits) {
            log("<299>");
            if (sidebar != null) {
                sidebarReady = true;
                refreshSidebarState();
            }
        }

        @Override
        public void onMenuPositionChanged(boolean rightAligned) {
            closeMenu();
            analytics.updateOrientationFromRotation(rightAligned);
        }
    }

    /**
     * Opens a search result in a new task, since a service has no activity task. The sidebar
     * closes only if an activity accepted the link; otherwise the click is ignored.
     */
    class UrlOpener implements SearchView.SearchListener {
        @Override
        public void onNavigate(String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.putExtra("com.android.browser.application_id", appContext.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                getApplication().startActivity(intent);
                closeSidebar();
            } catch (ActivityNotFoundException e) {
                // no activity can open the link
            }
        }
    }

    /**
     * Each screen broadcast is checked against PowerManager because the screen state may have
     * changed again. Screen off closes the sidebar without fade, pauses the monitor and cancels
     * the alarm. Screen on resumes monitoring, restarts the alarm and refreshes the bubble.
     * Closing system dialogs also closes an open sidebar.
     */
    class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // shutdown nulls screenReceiver, so broadcasts arriving after unregistering are
            // ignored.
            if (screenReceiver == null) {
                log("<300>");
                return;
            }

            String action = null;
            if (intent != null && intent.getAction() != null) {
                action = intent.getAction();
            }

            if (action != null) {
                log("<301>" + action);
                if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    log("<302>");
                    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    if (!powerManager.isScreenOn()) {
                        screenOn = false;
                        if (sidebar != null) {
                            sidebar.onStart();
                            if (sidebarOpen) {
                                closeSidebarNow(false);
                                analytics.trackEventWithLabel("Zentania", "System Sidebar Close", "Screen Off");
                            }
                            monitor.pauseMonitoring();
                            cancelAlarm();
                        }
                    } else {
                        log("<303>");
                    }
                } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    log("<304>");
                    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    if (powerManager.isScreenOn()) {
                        screenOn = true;
                        if (sidebar != null) {
                            sidebar.recoverFocus();
                        }
                        monitor.resumeMonitoring();
                        restartAlarm();
                        refreshSidebarState();
                    } else {
                        log("<305>");
                    }
                } else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    if (sidebarOpen) {
                        closeSidebar();
                        // The system's reason extra is recorded as the close label.
                        analytics.trackEventWithLabel("User", "Sidebar Close", intent.getStringExtra("reason"));
                    }
                }
            }
        }
    }

    /**
     * All three helpers log under the same tag.
     */
    void log(String message) {
        Utils.logMessage("<306>", message);
    }

    static void logDebug(String message) {
        Utils.logEvent("<306>", message);
    }

    static void logError(String message, Throwable t) {
        Utils.logExceptionWithTag("<306>", message, t);
    }
}
