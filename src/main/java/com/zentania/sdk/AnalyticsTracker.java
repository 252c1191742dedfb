/*
 * Builds analytics hits for events, screen views, exceptions and a repeating heartbeat, and passes
 * each hit to an AnalyticsDispatcher queue. Each hit is stamped with the app name, app version,
 * SDK version, time and a cached screen orientation. One shared instance comes from getInstance,
 * which creates it on the first call. Every track method ends in send, so the common fields are
 * filled in one place. The orientation string is computed once and afterwards only switched by the
 * two update methods, under the same lock that guards instance creation.
 */
package com.zentania.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.SystemClock;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

class AnalyticsTracker {

	/**
	 * String constants used as hit category and action values; the private constructors keep these
	 * holders from being instantiated.
	 */
	class EventNames {
		private EventNames() {}

		class Category {
			static final String USER = "User";
			static final String DEVELOPER = "Developer";
			static final String ZENTANIA = "Zentania";
			static final String SEARCH = "Search";
			static final String SETTINGS = "Settings";
			static final String FAIL = "Fail";
			static final String FIRST = "First";

			private Category() {}
		}

		class Action {
			static final String SIDETAB_MOVE = "Sidetab Move";
			static final String SIDETAB_LONG_PRESS = "Sidetab Long Press";
			static final String SIDEBAR_OPEN = "Sidebar Open";
			static final String SIDEBAR_CLOSE = "Sidebar Close";
			static final String SIDEBAR_MENU_OPEN = "Sidebar Menu Open";
			static final String SIDEBAR_MENU_CLOSE = "Sidebar Menu Close";
			static final String REMOVE_MINIAPP = "Remove MiniApp";
			static final String NAVIGATE_TO_MINIAPP = "Navigate To MiniApp";
			static final String NAVIGATE_TO_SEARCH_SCREEN = "Navigate To Search Screen";
			static final String NAVIGATE_TO_SETTINGS_SCREEN = "Navigate To Settings Screen";
			static final String NAVIGATE_BACK = "Navigate Back";
			static final String UI_SERVICE_START = "UI Service Start";
			static final String SYSTEM_SIDEBAR_CLOSE = "System Sidebar Close";
			static final String HEARTBEAT = "Heartbeat";
			static final String ADD_MINIAPP = "Add MiniApp";
			static final String DEVELOPER_REMOVE_MINIAPP = "Remove MiniApp";
			static final String REMOVE_ALL_MINIAPPS = "Remove All MiniApps";
			static final String SEARCH = "Search";
			static final String SEARCH_EXTERNAL_NAVIGATE = "Search External Navigate";
			static final String SEARCH_INTERNAL_NAVIGATE = "Search Internal Navigate";
			static final String CLEAR_SEARCH_TEXT_BOX = "Clear Search Text Box";
			static final String EDIT_SEARCH_TEXT_BOX = "Edit Search Text Box";
			static final String TOGGLE_FULL_SCREEN = "Toggle full screen";
			static final String TOGGLE_PREVENT_TEXT_BALLOON = "Toggle prevent text balloon";
			static final String SIDETAB_CLICK_FAILSAFE = "Sidetab Click Failsafe";
			static final String CLOSE_SIDEBAR_FAILSAFE = "Close Sidebar Failsafe";
			static final String APP_AGENT_RESTART_FAILSAFE = "App Agent Restart Failsafe";
			static final String UI_AGENT_CRASH_RESTART_FAILSAFE = "UI Agent Crash Restart Failsafe";
			static final String UI_AGENT_KEEPS_RESTARTING = "UI Agent Keeps Restarting";
			static final String USER_RESTARTED_APP_AGENT_WITH_MINI_APPS = "User Restarted App Agent With Mini Apps";

			private Action() {}
		}
	}

	/**
	 * Values passed as the label argument of event hits.
	 */
	class Label {
		static final String SIDE_TAB = "Side Tab";
		static final String SIDE_BAR = "Side Bar";
		static final String SEARCH_SCREEN = "Search Screen";
		static final String SETTINGS_SCREEN = "Settings Screen";
		static final String MINI_APP = "Mini App";
		static final String EXIT_ALL_REMOVED = "Exit - All Mini apps removed from UI";

		private Label() {}
	}

	private static final String PORTRAIT = "Portrait";
	private static final String LANDSCAPE = "Landscape";

	private static AnalyticsTracker instance = null;
	/**
	 * Shared monitor that guards the lazy creation of instance and every write to orientation.
	 */
	private static final Object lock = new Object();

	private Context context;

	private String appName;
	private String appVersion; 
	private String orientation;
	/**
	 * Identity object that tags posted heartbeat tasks; startHeartbeat replaces it and
	 * stopHeartbeat passes the current one to handler.cancel. It is null until the first
	 * startHeartbeat.
	 */
	private Object heartbeatToken;
	private AnalyticsDispatcher dispatcher;
	private PreferenceStore prefs;
	private ZentaniaHandler handler;

	protected AnalyticsTracker(Context context, boolean isZentania) {
		// Keeps only the application context, so a tracker held statically by getInstance does not
		// keep the caller's Activity.
		this.context = context.getApplicationContext();
		this.initTrackers(isZentania);
	}

	private void initTrackers(boolean isZentania) {
		dispatcher = new AnalyticsDispatcher(context);
		handler = new ZentaniaHandler();

		// The flag only picks the preferences file, so first-run markers are kept apart for the
		// two modes.
		String prefsName = isZentania ? "ZentaniaAnalytics" : "SearchAnalytics";
		prefs = new PreferenceStore(prefsName, context);
		
		PackageManager pm = context.getPackageManager();
		// Produces "label (package)", for example "Notes (com.example.notes)".
		appName = pm.getApplicationLabel(context.getApplicationInfo()) + " (" + context.getPackageName() + ")";
		try {
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// A null or empty versionName is reported as "N/A", the same as a missing package.
			if (appVersion == null || appVersion.equals("")) appVersion = "N/A";
		} catch (PackageManager.NameNotFoundException e) {
			appVersion = "N/A";
		}

		// Computes and caches orientation now; both update methods call equals on it and need it
		// to be non-null.
		orientation = getOrientation();
	}

	/**
	 * Only the first caller's context is used, and it is reduced to the application context, so no
	 * Activity is held. This path always passes isZentania as true.
	 */
	static AnalyticsTracker getInstance(Context context) {
		synchronized (lock) {
			if (instance == null)
				instance = new AnalyticsTracker(context, true);
		}
		return instance;
	}

	void trackEvent(String category, String action) {
		this.trackEventWithLabel(category, action, null);
	}

	void trackEventWithFlag(String category, String action, boolean isFirstRun) {
		this.trackEventWithFirstRun(category, action, null, isFirstRun);
	}

	/**
	 * Always sends the plain event first; when isFirstRun is true, trackFirstRun may add one extra
	 * event.
	 */
	void trackEventWithFirstRun(String category, String action, String label, boolean isFirstRun) {
		this.trackEventWithLabel(category, action, label);
		if(isFirstRun) {
			this.trackFirstRun(action, label);
		}
	}

	void trackEventWithLabel(String category, String action, String label) {
		// Every event path ends here; label may be null, for example from trackEvent.
		AnalyticsHit hit = new AnalyticsHit();
		hit.hitType = AnalyticsParams.HitTypes.HIT_TYPE_EVENT;
		hit.category = category;
		hit.action = action;
		hit.label = label;
		send(hit);
	}

	/**
	 * Sends a one-time event per action under category "First". Example: action "Sidebar Open"
	 * uses "First Sidebar Open" as both the preference key and the sent action. Once that key is
	 * stored as true, later calls send nothing. The marker lives in the prefs file chosen in
	 * initTrackers.
	 */
	private void trackFirstRun(String action, String label) {
		String realAction = "First " + action;
		if(!(prefs.getBoolean(realAction, false))) {
			this.trackEventWithLabel(EventNames.Category.FIRST, realAction, label);
			prefs.putBoolean(realAction, true);
			prefs.commit();
		}
	}

	void trackScreen(String screenName) {
		AnalyticsHit hit = new AnalyticsHit();
		hit.hitType = AnalyticsParams.HitTypes.HIT_TYPE_APPVIEW;
		hit.screenName = screenName;
		send(hit);
	}

	/**
	 * The description text comes from Utils.describeThrowable, and the fatal flag is copied as
	 * given.
	 */
	void trackException(Throwable t, boolean isFatal) {
		AnalyticsHit hit = new AnalyticsHit();
		hit.hitType = AnalyticsParams.HitTypes.HIT_TYPE_EXCEPTION;
		hit.exceptionDescription = Utils.describeThrowable(t);
		hit.fatal = isFatal;
		send(hit);
	}

	/**
	 * Posts a task for uptime now plus delay milliseconds. Each run sends a Zentania/Heartbeat
	 * event and then posts the next one, so the chain continues until it is cancelled. The token
	 * is read from the field at each post, so every task is tagged with whatever token is current.
	 */
	private void scheduleHeartbeat(final int delay) {
		handler.postAtTimeWithToken(new Runnable() {
			public void run() {
				AnalyticsHit hit = new AnalyticsHit();
				hit.hitType = AnalyticsParams.HitTypes.HIT_TYPE_EVENT;
				hit.category = EventNames.Category.ZENTANIA;
				hit.action = EventNames.Action.HEARTBEAT;
				send(hit);
				scheduleHeartbeat(delay);
			}
		}, heartbeatToken, SystemClock.uptimeMillis() + delay);
	}

	private void send(AnalyticsHit hit) {
		// Fills the fields shared by all hit types. Orientation comes from getOrientation, which
		// returns the cached value, so each hit carries whatever the update methods last set.
		hit.appName = appName;
		hit.timestamp = System.currentTimeMillis();
		hit.orientation = getOrientation();
		hit.appVersion = appVersion;
		hit.sdkVersion = BuildInfo.VERSION_NAME;
		dispatcher.enqueue(hit);
	}

	/**
	 * Cancels any running heartbeat and posts a heartbeat event every {@code delay} milliseconds.
	 *
	 * @param delay
	 */
	void startHeartbeat(final int delay) {
		// Stopping first cancels the old chain under the old token before a fresh token replaces
		// it.
		stopHeartbeat();
		heartbeatToken = new Object();
		scheduleHeartbeat(delay);
	}

	void stopHeartbeat() {
		if (heartbeatToken != null) {
			handler.cancel(heartbeatToken);
		}
	}

	private String getOrientation() {
		// The value is computed only when orientation is null; afterwards the stored string is
		// returned without reading the display again.
		if (orientation == null) {
			Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int width, height;
			if (Build.VERSION.SDK_INT >= 13) {
				Point p = new Point();
				display.getSize(p);
				width = p.x;
				height = p.y;
			} else {
				width = display.getWidth();
				height = display.getHeight();
			}
			// Size-based answer: for example, 1080x1920 gives Portrait, and a square screen also
			// gives Portrait because height >= width.
			String naturalOrientation = height >= width ? PORTRAIT : LANDSCAPE;
			int rotation;
			// Configuration orientation values 90 and 270 count as a quarter turn, and every other
			// value counts as none.
			switch (context.getResources().getConfiguration().orientation) {
				case 0:
				case 180:
					rotation = Surface.ROTATION_0;
					break;
				case 90:
				case 270:
					rotation = Surface.ROTATION_90;
					break;
				default:
					rotation = Surface.ROTATION_0;
			}
			synchronized (lock) {
				// A quarter turn swaps the size-based answer: Portrait becomes Landscape and
				// Landscape becomes Portrait.
				if (rotation == Surface.ROTATION_0) {
					if (naturalOrientation.equals(PORTRAIT)) {
						orientation = PORTRAIT;
					} else {
						orientation = LANDSCAPE;
					}
				} else {
					if (naturalOrientation.equals(PORTRAIT)) {
						orientation = LANDSCAPE;
					} else {
						orientation = PORTRAIT;
					}
				}
			}
		}
		return orientation;
	}

	/**
	 * Adjusts the cached orientation from the given size. Each branch only switches between the
	 * two constants, and equals needs orientation to be set already, which the constructor
	 * guarantees.
	 */
	void updateOrientationFromSize(int w, int h) {
		synchronized (lock) {
			if (w >= h) {
				if (orientation.equals(LANDSCAPE)) {
					orientation = PORTRAIT;
				}
			} else {
				if (orientation.equals(PORTRAIT)) {
					orientation = LANDSCAPE;
				}
			}
		}
	}

	/**
	 * Same switching rule as updateOrientationFromSize, keyed on which side is given instead of on
	 * the size.
	 */
	void updateOrientationFromRotation(boolean onLeft) {
		synchronized (lock) {
			if (onLeft) {
				if (orientation.equals(LANDSCAPE)) {
					orientation = PORTRAIT;
				}
			} else {
				if (orientation.equals(PORTRAIT)) {
					orientation = LANDSCAPE;
				}
			}
		}
	}

	public void setTrackingId(String trackingId) {
		dispatcher.setTrackingId(trackingId);
	}

	/**
	 * Builds a readable position from a vertical ratio and a side. Example: yRatio 0.8 with
	 * gravity -1 gives "Bottom Left", and yRatio 0 with gravity 1 gives "Upper Corner Right". A
	 * ratio below 0 or above 1 gives "Unknown Height ", and any gravity other than -1 or 1 gives
	 * "Unknown Side".
	 */
	static String describePosition(float yRatio, int gravity) {
		String vertical;
		if (yRatio == 1) vertical = "Bottom Corner ";
		else if (yRatio < 1 && yRatio >= 0.66) vertical = "Bottom ";
		else if (yRatio < 0.66 && yRatio >= 0.33) vertical = "Middle ";
		else if (yRatio < 0.33 && yRatio > 0) vertical = "Upper ";
		else if (yRatio == 0) vertical = "Upper Corner ";
		else vertical = "Unknown Height ";
		String horizontal;
		// -1 is the left side, 1 the right side
		switch (gravity) {
			case -1:
				horizontal = "Left";
				break;
			case 1:
				horizontal = "Right";
				break;
			default:
				horizontal = "Unknown Side";
		}
		return (vertical + horizontal);
	}

}
