/*
 * Keeps the app's registry of mini-apps and passes it to a bound UI service over Messenger IPC.
 * Records live in the miniApps table and in miniAppStore. Add, update and remove calls change both
 * and send a numbered message through sendToService, which binds on demand and queues messages
 * while the service cannot be reached. When the connection comes up, onServiceConnected re-sends
 * every record and runs the queue in date order. Replies arrive on MessageHandler and drive
 * launch, close and remove. The launch, activate, visibility and deactivate checks share
 * foregroundId, activeId and sessionToken, and the restart, crash and bind-retry counters decide
 * when to rebind or give up.
 */
package com.zentania.sdk;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;

class MiniAppAgent {

	private Context context;
	private Intent serviceIntent;
	private ZentaniaHandler handler;
	private AnalyticsTracker analytics;

	/**
	 * Single process-wide instance, created under INSTANCE_LOCK by the first getInstance call.
	 */
	private static MiniAppAgent instance = null;
	private static final Object INSTANCE_LOCK = new Object();

	private Messenger serviceMessenger = null;
	private static final int MAX_BIND_ATTEMPTS = 2;
	private static final int BIND_RETRY_DELAY_MS = 2000;
	private boolean connecting = false;
	private final Object connectionLock = new Object();
	private final Object handlerLock = new Object();
	private final Messenger replyMessenger;
	private boolean bound = false;
	/**
	 * Retry count for the current bind. It is reset to zero only in onServiceConnected and is
	 * capped at MAX_BIND_ATTEMPTS by scheduleBindRetry.
	 */
	int bindAttempts = 0;

	/**
	 * Mini-app records keyed by app id, mirrored in miniAppStore.
	 */
	private final Hashtable <Long, MenuItem> miniApps = new Hashtable <Long, MenuItem>();
	// the last launch intent of each mini-app activity class, and where a proxied result goes
	private final Hashtable <String, Intent> launchIntents = new Hashtable <String, Intent>();
	private final Hashtable <Long, SessionListener> sessionListeners = new Hashtable <Long, SessionListener>();
	/**
	 * Deferred sends that flushPendingTasks runs after the service connects, ordered by taskOrder.
	 */
	private final ArrayList <PendingTask> pendingTasks = new ArrayList <PendingTask>();
	private final TaskComparator taskOrder = new TaskComparator();

	private boolean lastSettings = false;

	private WindowManager windowManager;
	private Intent pendingIntent;
	private MiniAppStore miniAppStore;
	/**
	 * Id of the mini-app the service last launched; 0 means none.
	 */
	private long foregroundId = 0;
	/**
	 * Id of the mini-app confirmed by activateMiniApp; 0 means none. It is only set to a value
	 * equal to foregroundId.
	 */
	private long activeId = 0;
	/**
	 * Uptime in ms before which deactivateMiniApp is deferred; 0 means no deferral.
	 */
	private long deferUntil;
	private long sessionToken;
	/**
	 * Identity token that tags the deferred deactivation so it can be cancelled.
	 */
	private Object timerToken = new Object();
	/**
	 * Kept after removal so that isTokenValid still accepts the removed record's token.
	 */
	private MenuItem lastRemoved;

	private int restartCount = 0;
	private int crashCount = 0;
	private long lastRestart = 0;
	private static final int MAX_RESTARTS = 20;
	private static final int MAX_CRASHES = 3;
	private static final long RESTART_WINDOW_MS = 15000;
	private boolean lowMemory = false;

	private BroadcastReceiver receiver;

	private MiniAppAgent (Context context, boolean restorePersistent,
			boolean reportRestarted) {
		this.context = context.getApplicationContext();
		log("<82>");
		// Service replies are handled on the main thread. This messenger is set as replyTo on
		// every outgoing message.
		replyMessenger = new Messenger(new MessageHandler(Looper
				.getMainLooper()));
		initialize(restorePersistent, reportRestarted);
	}

	private void initialize (boolean restorePersistent, boolean reportRestarted) {
		ErrorReporter.install(context, true);
		analytics = AnalyticsTracker.getInstance(context);

		serviceIntent = new Intent(context, ZentaniaAppService.class);
		handler = new ZentaniaHandler(Looper.getMainLooper());

		registerReceiver();

		// Stops any running instance of the service before restoring. restoreMiniApps starts it
		// again when it restores at least one record.
		context.stopService(serviceIntent);

		miniAppStore = new MiniAppStore(context);
		restoreMiniApps(restorePersistent);
		// Records present right after construction came from the store, so a restart with live
		// mini-apps is reported.
		if (reportRestarted && miniApps.isEmpty() == false) {
			analytics.trackEvent("Fail", "User Restarted App Agent With Mini Apps");
			log("<83>" + miniApps.size() + "<84>");
		}

	}

	@Override
	protected void finalize () throws Throwable {
		unbindUiService();
		try {
			if (receiver != null) {
				context.unregisterReceiver(receiver);
			}
			if (serviceIntent != null) {
				context.stopService(serviceIntent);
			}
		} catch (IllegalArgumentException e) {
			// Ignore
		}
		log("<85>");
		super.finalize();
	}

	/**
	 * The flags only matter on the first call. Later calls return the existing instance and ignore
	 * them.
	 */
	static MiniAppAgent getInstance (Context context,
			boolean restorePersistentMiniApps, boolean reportRestarted) {
		synchronized (INSTANCE_LOCK) {
			if (instance == null) {
				instance = new MiniAppAgent(context, restorePersistentMiniApps,
						reportRestarted);
			}
		}
		return instance;
	}

	static MiniAppAgent getInstance (Context context, boolean restoreMiniApps) {
		return getInstance(context, restoreMiniApps, false);
	}

	static MiniAppAgent getInstance (Context context) {
		return getInstance(context, false);
	}

	/**
	 * Same as getInstance(context, restoreMiniApps), with the arguments in the other order.
	 */
	static MiniAppAgent getInstance (boolean restoreMiniApps, Context context) {
		return getInstance(context, restoreMiniApps);
	}

	private ServiceConnection connection = new ServiceConnection() {

		public void onServiceConnected (ComponentName className, IBinder service) {
			synchronized (connectionLock) {
			serviceMessenger = new Messenger(service);
			bindAttempts = 0;
			}
			connecting = false;
			log("<86>" + className);

			// A service from another package is used only when Utils.compareSdkVersion returns a
			// positive value. In that case it is enabled and asked to refresh everything.
			// Otherwise the queue is replayed to it and it is disabled.
			if (className.getPackageName().equals(context.getPackageName()) == false) {
				if (Utils.compareSdkVersion(context,
						className.getPackageName()) > 0) {
					log("<87>" + className.getPackageName());
					Utils.setServiceEnabled(context, true);
					requestRefreshAll();
				} else {
					queuePendingTasks();
					flushPendingTasks();
					Utils.setServiceEnabled(context, false);
				}
			} else {
				// Re-adds every record, then runs the queued sends in date order and sends the id
				// list.
				queuePendingTasks();
				flushPendingTasks();
			}
			// With nothing to show, the service and the binding are released straight away.
			if (miniApps.isEmpty() == true) {
				stopServiceIfIdle();
			}
			Utils.onZentaniaEvent(context, "UI Service Connected");
		}

		public void onServiceDisconnected (ComponentName className) {
			log("<88>");
			synchronized (connectionLock) {
			serviceMessenger = null;
			}
			// An unexpected drop while still bound triggers a rebind, unless checkRestartLoop
			// reports a crash loop. In that case, or when already unbound, the binding is dropped.
			if (bound && checkRestartLoop() == false) {
				bindUiService();
			} else {
				log("<89>");
				unbindUiService();
			}
			// Each mini-app is told to close through its handler for message 4, since its UI
			// service is gone.
			closeAllMiniApps();
			Utils.onZentaniaEvent(context, "UI Service Disconnected");
		}
	};

	private boolean checkRestartLoop () {
		// Counts UI service restarts within the restart window.
		// Returns true when too many app crashes were reported in that window.
		boolean crashLoop = false;
		long now = System.currentTimeMillis();
		// The window is measured from the previous call. Example: disconnects at 0 s, 5 s and 12 s
		// count 1, 2 and 3. One at 30 s is 18 s after the last, so the count restarts at 1 and
		// crashes and the low-memory flag are cleared.
		if (now - lastRestart < RESTART_WINDOW_MS) {
			restartCount++;
		} else {
			restartCount = 1;
			crashCount = 0;
			lowMemory = false;
		}
		// On the twentieth quick restart the event is tracked and the count starts over, so it is
		// reported once per 20 restarts.
		if (restartCount == MAX_RESTARTS) {
			log("<90>");
			analytics.trackEventWithLabel("Fail", "UI Agent Keeps Restarting",
					"Is low on memory = " + lowMemory);
			restartCount = 0;
		}
		// crashCount is raised by the aab3 broadcast in registerReceiver. At three within the
		// window, the caller stops rebinding.
		if (crashCount == MAX_CRASHES) {
			analytics.trackEventWithLabel("Fail", "UI Agent Crash Restart Failsafe",
					"Is low on memory = " + lowMemory);
			crashLoop = true;
			crashCount = 0;
		}
		lastRestart = now;
		return crashLoop;
	}

	void markLowMemory () {
		log("<91>");
		lowMemory = true;
	}

	private void bindUiService () {
		Intent intent = new Intent("com.zentania.sdk.BIND_UI_SERVICE");
		intent.putExtra("com.zentania.sdk.p27", "0.9.2.141");
		intent.putExtra("com.zentania.sdk.p4", context.getPackageName());
		// Android 5+ binds explicit intents only: bind the UI service that the intent resolves to.
		ResolveInfo service = context.getPackageManager().resolveService(intent, 0);
		// bound is false when no service resolves or bindService refuses. The connection itself
		// arrives later, in onServiceConnected.
		bound = service != null && context.bindService(intent.setClassName(service.serviceInfo.packageName,
				service.serviceInfo.name), connection, Context.BIND_AUTO_CREATE);
		if (bound) {
			// Each successful bind arms a 2 s check that rebinds, or gives up, if
			// onServiceConnected has not run by then.
			scheduleBindRetry();
			if (serviceMessenger == null) {
				connecting = true;
			}
			log("<92>");
		} else {
			log("<93>");
			// Without a binding, Utils.sendActionToReceiver is sent to the package that
			// Utils.getLatestSdkPackage returns.
			String name = Utils.getLatestSdkPackage(context);
			Utils.sendActionToReceiver(context, name, true);
		}
	}

	private void unbindUiService () {
		// unbindService throws IllegalArgumentException for a connection that is not bound, hence
		// the check.
		if (bound) {
			context.unbindService(connection);
		}
		synchronized (connectionLock) {
		serviceMessenger = null;
		}
		bound = false;
		connecting = false;
		log("<94>");
	}

	private void scheduleBindRetry () {
		handler.postDelayed(new Runnable() {

			@Override
			public void run () {
				synchronized (connectionLock) {
				// Trace from a bind at 0 s that never connects: attempt 1 runs at 2 s and attempt
				// 2 at 4 s. At 6 s bindAttempts equals 2, so the binding is dropped.
				if (bound && serviceMessenger == null &&
						bindAttempts < MAX_BIND_ATTEMPTS) {
					bindAttempts++;
					log("<95>" + bindAttempts + "<96>");

					bindUiService();
				} else if (bindAttempts == MAX_BIND_ATTEMPTS && bound &&
						serviceMessenger == null) {
					log("<97>" + MAX_BIND_ATTEMPTS + "<98>");
					unbindUiService();
				}
				}
			}
		}, BIND_RETRY_DELAY_MS);
	}

	void setToken (long appId, long token) {
		MenuItem record = miniApps.get(appId);
		if (record != null) {
			// The token is kept in the record's timestamp field, where isTokenValid matches it.
			record.timestamp = token;
		}
	}

	long addMiniApp (ZentaniaMiniApp miniApp) {
		long appId = generateId();
		miniApp.appId = appId;
		log("<99>" + miniApp.appId);
		// Starts the service so it runs while mini-apps exist. stopServiceIfIdle stops it when
		// they are gone.
		context.startService(serviceIntent);
		MenuItem miniAppRecord = new MenuItem(context, miniApp);
		miniAppRecord.startDate = new Date();
		miniAppRecord.endDate = new Date();

		synchronized (miniApps) {
			miniApps.put(miniAppRecord.appId, miniAppRecord);
		}
		syncSettings();
		// Both flags go out with the first add message and are cleared by sendToService after a
		// successful send.
		miniAppRecord.isNotified = true;
		miniAppRecord.isBadged = true;
		sendAddMessage(miniAppRecord.app.appId);
		// Persisted so that restoreMiniApps can bring the record back after the process restarts.
		miniAppStore.saveMiniApp(miniAppRecord);
		return appId;
	}

	private long generateId () {
		// Non-zero random id, read as an unsigned 32-bit value
		int id = 0;
		while (id == 0) {
			id = UUID.randomUUID().hashCode();
		}
		// toBinaryString gives the 32-bit two's complement form, so parsing it in base 2 yields a
		// value from 1 to 4294967295. For example, id -1 becomes 4294967295 and id 5 stays 5.
		return Long.parseLong(Integer.toBinaryString(id), 2);
	}

	private void restoreMiniApps (boolean restorePersistentOnly) {
		ArrayList <MenuItem> restoredMiniApps;
		// Persistent-only mode also deletes the other records from the store, so they are not
		// restored later either.
		if (restorePersistentOnly) {
			restoredMiniApps = miniAppStore.getPersistentMiniApps();
			miniAppStore.deleteNonPersistentMiniApps();
		} else {
			restoredMiniApps = miniAppStore.getAllMiniApps();
		}

		if (restoredMiniApps != null) {
			for (MenuItem miniAppRecord : restoredMiniApps) {
				synchronized (miniApps) {
					miniApps.put(miniAppRecord.appId, miniAppRecord);
				}
				// This runs before any connection exists, so sendToService starts a bind. Add
				// messages are never queued; queuePendingTasks re-sends them when the service
				// connects.
				sendAddMessage(miniAppRecord.appId);
			}
			if (restoredMiniApps.isEmpty() == false) {
				context.startService(serviceIntent);
			}
		}
	}

	private void sendAddMessage (final long appId) {
		if (miniApps.containsKey(appId)) {
			MenuItem record = miniApps.get(appId);
			// Marking the record active lets hasRunningMiniApp and sendRemoveMessage treat it as
			// shown by the service.
			record.isActive = true;
			sendToService(1, buildMiniAppBundle(appId),
					record.endDate);
		}
	}

	/**
	 * Packs the record for messages 1 and 5. The optional texts, time and filter list are added
	 * only when set. appId must be present in miniApps.
	 */
	private Bundle buildMiniAppBundle (final long appId) {
		MenuItem record = miniApps.get(appId);
		Bundle bundle = new Bundle();
		bundle.putLong("com.zentania.sdk.p1", record.app.appId);
		bundle.putString("com.zentania.sdk.p5", record.app.className);
		bundle.putByteArray("com.zentania.sdk.p6", record.app.icon);
		bundle.putInt("com.zentania.sdk.p7",
				record.app.bubbleBackgroundColor);
		bundle.putSerializable("com.zentania.sdk.p8", record.endDate);
		bundle.putInt("com.zentania.sdk.p9", record.app.appType);
		bundle.putInt("com.zentania.sdk.p10",
				record.app.notificationBadgeNumber);
		bundle.putBoolean("com.zentania.sdk.p11", record.app.autoCancel);
		bundle.putBoolean("com.zentania.sdk.p12", record.app.dismissible);
		bundle.putBoolean("com.zentania.sdk.p32", record.isNotified);
		bundle.putBoolean("com.zentania.sdk.p34", record.isBadged);
		
		if (record.app.contentTitle != null) {
			bundle.putString("com.zentania.sdk.p13",
					record.app.contentTitle.toString());
		}
		if (record.app.contentText != null) {
			bundle.putString("com.zentania.sdk.p14",
					record.app.contentText.toString());
		}
		if (record.app.notificationText != null) {
			bundle.putString("com.zentania.sdk.p35",
					record.app.notificationText.toString());
		}
		if (record.app.when != null) {
			bundle.putSerializable("com.zentania.sdk.p15", record.app.when);
		}
		if (record.app.filterList != null) {
			bundle.putInt("com.zentania.sdk.p16",
					record.app.filterList.filterType);
			bundle.putStringArrayList("com.zentania.sdk.p17",
					record.app.filterList.filters);
		}

		return bundle;
	}

	private void queuePendingTasks () {
		synchronized (miniApps) {
			if (miniApps.size() > 0) {
				// One add task per record, dated by the record's endDate so that flushPendingTasks
				// replays them oldest first.
				for (final long appId : miniApps.keySet ()) {
					PendingTask task = new PendingTask(new Runnable() {

						@Override
						public void run () {
							sendAddMessage(appId);
						}
					}, miniApps.get(appId).endDate);
					synchronized (pendingTasks) {
						pendingTasks.add(task);
					}
				}
			}
		}
	};

	private void flushPendingTasks () {
		synchronized (pendingTasks) {
			// Queued sends and re-adds share this list, so they interleave by date. The list is
			// emptied once all of them have run.
			Collections.sort(pendingTasks, taskOrder);
			for (PendingTask pendingTask : pendingTasks) {
				pendingTask.task.run();
			}
			pendingTasks.clear();
		}
		// Afterwards the service gets the full id list as message 402.
		sendMiniAppIds();
	};

	private void sendMiniAppIds () {
		Bundle data = new Bundle();
		long[] appIds = new long[miniApps.keySet().size()];
		int i = 0;
		for (long appId : miniApps.keySet()) {
			appIds[i] = appId;
			i++;
		}
		data.putLongArray("com.zentania.sdk.p33", appIds);
		sendToService(402, data, new Date());
		log("<100>");
	}

	private void launchMiniApp (Bundle data) {
		long appId = data.getLong("com.zentania.sdk.p1");
		// Launch requests for unknown ids are ignored.
		if (miniApps.containsKey(appId)) {
			foregroundId = appId;
			// A new launch clears activeId until activateMiniApp confirms it with a matching
			// token.
			activeId = 0;
			sessionToken = data.getLong("com.zentania.sdk.p26");
			MenuItem record = miniApps.get(appId);
			Intent intent = new Intent(record.app.contentIntent);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
					| Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtras(data);
			intent.putExtra("com.zentania.sdk.p1", appId);
			intent.putExtra("com.zentania.sdk.p36", true);
			// Cached by activity class so getCachedIntent can return the latest launch intent for
			// it. A later launch of a mini-app with the same class replaces it.
			launchIntents.put(record.app.className, intent);
			log("<101>" + appId);
			// When no window manager is known yet, the activity start waits for
			// attachWindowManager, and only the latest such intent is kept.
			if (windowManager != null) {
				try {
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					ErrorReporter.reportException(context, e);
					// A missing activity is reported, and the mini-app is deactivated with the
					// current session token.
					deactivateMiniApp(appId, sessionToken);
				}
			} else {
				pendingIntent = intent;
			}
		}
	}

	synchronized void attachWindowManager (WindowManager windowManager) {
		log("<102>" + windowManager + "<23>");
		// Only the first window manager is kept; later ones are ignored.
		if (this.windowManager == null) {
			this.windowManager = windowManager;
		}
		if (pendingIntent != null) {
			log("<103>" + pendingIntent.getLongExtra(
					"com.zentania.sdk.p1", -1));
			try {
				context.startActivity(pendingIntent);
			} catch (ActivityNotFoundException e) {
				ErrorReporter.reportException(context, e);
				// -1 is the fallback when the intent carries no id extra.
				deactivateMiniApp(pendingIntent.getLongExtra("com.zentania.sdk.p1", -1), sessionToken);
			}
			pendingIntent = null;
		}
	}

	synchronized WindowManager getWindowManager () {
		return windowManager;
	}

	Intent getCachedIntent (String activityClassName) {
		return launchIntents.get(activityClassName);
	}

	void setSessionListener (long appId, SessionListener listener) {
		sessionListeners.put(appId, listener);
	}

	SessionListener getSessionListener (long appId) {
		return sessionListeners.get(appId);
	}

	void runWithWindow(WindowManager windowManager, ValueRunnable task) {
		// A null window manager skips the task entirely.
		if (windowManager != null) {
			task.value = windowManager;
			task.run();
		}
	}

	void removeMiniApp (long appId, boolean byDeveloper) {
		log("<104>" + appId);
		if (miniApps.containsKey(appId)) {
			// Only developer removals notify the service. Removals that arrive from the service
			// through MessageHandler pass false and skip the echo.
			if (byDeveloper) {
				analytics.trackEventWithLabel("Developer", "Remove MiniApp",
						String.valueOf(miniApps.get(appId).app.appType));
				sendRemoveMessage(appId);
			}
			detachMiniApp(appId);

			// The service is stopped once the last record is gone, unless a bind is in progress.
			if (miniApps.isEmpty() == true && connecting == false) {
				stopServiceIfIdle();
			}
		}
	}

	private void detachMiniApp (long appId) {
		log("<105>" + appId);
		// The close is skipped only when another mini-app is in the foreground and uses the same
		// activity class as this one.
		if (miniApps.containsKey(foregroundId) == false ||
				foregroundId == appId ||
				miniApps.get(foregroundId).app.className.equals(miniApps
						.get(appId).app.className) == false) {
			closeMiniApp(appId);
		}
		lastRemoved = miniApps.get(appId);
		synchronized (miniApps) {
			miniApps.remove(appId);
		}
		miniAppStore.deleteMiniApp(appId);
	}

	void sendRemoveMessage (long appId) {
		log("<106>" + appId);
		// Only active records send message 3, and isActive is cleared first, so repeated calls
		// send it once.
		if (miniApps.containsKey(appId) && miniApps.get(appId).isActive) {
			synchronized (miniApps) {
				miniApps.get(appId).isActive = false;
			}
			Bundle data = new Bundle();
			data.putLong("com.zentania.sdk.p1", appId);
			sendToService(3, data, new Date());
		}
	}

	private boolean noneRunning () {
		Enumeration <Long> keys = miniApps.keys();
		while (keys.hasMoreElements()) {
			long key = keys.nextElement();
			if (miniApps.get(key).isActive) {
				return false;
			}
		}
		return true;
	}

	private void stopServiceIfIdle () {
		log("<107>");
		// While a bind is pending, the service is left running.
		if (connecting == false) {
			context.stopService(serviceIntent);
			unbindUiService();
		}
	}

	private void closeMiniApp (long appId) {
		if (miniApps.containsKey(appId)) {
			log("<108>" + appId);
			// Closing the foreground mini-app clears foregroundId, so deactivateMiniApp then
			// accepts foregroundId 0.
			if (foregroundId == appId) {
				foregroundId = 0;
			}
			// Message 4 goes to the handler registered for it on the app side, with null data.
			sendMessage(appId, 4, null);
		}
	}

	private void closeAllMiniApps () {
		Enumeration <Long> keys = miniApps.keys();
		while (keys.hasMoreElements()) {
			closeMiniApp(keys.nextElement());
		}
	}

	boolean isForeground (long appId) {
		return foregroundId == appId;
	}

	boolean isCurrent (long token) {
		return sessionToken == token;
	}

	private void sendMessage (final long appId, final int message,
			final Bundle data) {
		if (miniApps.containsKey(appId)) {
			MenuItem record = miniApps.get(appId);
			// Without a handler registered for this message type, the message is dropped and
			// logged.
			if (record.handlers != null && record.handlers.containsKey(message)) {
				Handler handler = record.handlers.get(message);
				Message appMessage = handler.obtainMessage(message);
				appMessage.setData(data);
				appMessage.sendToTarget();
			} else {
				log("<109>" + message + "<110>" + appId);
			}
		}
	}

	int getBadgeCount (long appId) {
		// appId must be in miniApps; otherwise get returns null and this line throws
		// NullPointerException.
		return miniApps.get(appId).app.notificationBadgeNumber;
	}

	boolean updateMiniApp (long appId, ZentaniaMiniApp miniApp, boolean isBadged) {
		if (miniApps.containsKey(appId)) {
			MenuItem miniAppRecord = miniApps.get(appId);
			miniApp.appId = appId;
			miniAppRecord.isBadged = isBadged;
			// A badged update gets a new endDate, which moves it later in pending-task order.
			if (isBadged) {
				miniAppRecord.endDate = new Date();
			}
			// The new app object replaces the old one whole, keeping the record's id.
			miniAppRecord.app = miniApp;
			miniAppStore.saveMiniApp(miniAppRecord);
			sendUpdateMessage(appId);
			return true;
		}
		return false;
	}

	private void sendUpdateMessage (long appId) {
		if (miniApps.containsKey(appId)) {
			MenuItem record = miniApps.get(appId);
			record.isActive = true;
			sendToService(5, buildMiniAppBundle(appId),
					record.endDate);
		}
	}

	private void sendToService (final int messageType, final Bundle data,
			final Date endDate) {
		log("<111>" + messageType + "<112>" + data
				.getLong("com.zentania.sdk.p1"));

		Message message = Message.obtain();
		message.what = messageType;
		message.replyTo = replyMessenger;
		String packageName = context.getPackageName();
		// An empty package name is reported and nothing is sent.
		if (TextUtils.isEmpty(packageName) == false) {
			data.putString("com.zentania.sdk.p4", packageName);
			message.setData(data);
			// A send while unbound starts a bind. The connection arrives asynchronously, so this
			// message usually finds serviceMessenger null and is queued below.
			if (bound == false) {
				log("<113>");
				bindUiService();
			}
			try {
				if (serviceMessenger != null) {
					serviceMessenger.send(message);
					final long appId = data.getLong("com.zentania.sdk.p1");
					log("<114>" + messageType + "<112>" + appId);
					// After any delivered message that carries this id, the notify and badge flags
					// are cleared, so later bundles send false.
					if (miniApps.get(appId) != null) {
						miniApps.get(appId).isNotified = false;
						miniApps.get(appId).isBadged = false;
					}
					if(messageType == 1 && appId == 0)
					{
						// Report an add message sent without an app id
						log("<115>" + appId);
						ErrorReporter.reportException(context, new RuntimeException("aim"));
					}

					} 
				else {
					// If the service is disconnected, queue up the action
					if (messageType != 1) {
						// Add messages (1) are not queued, because queuePendingTasks rebuilds one
						// for every record on connect.
						log("<116>");
						Runnable task = new Runnable() {

							@Override
							public void run () {
								sendToService(messageType, data, endDate);
							}
						};
						// We queue up the action in the same manner as the runnables
						// from the pending tasks
						synchronized (pendingTasks) {
							pendingTasks.add(new PendingTask(task, endDate));
						}
					}
				}
			} catch (RemoteException e) {
				// A failed send is only logged; it is neither queued nor retried.
				logError(e);
			}
		} else {
			ErrorReporter.reportException(context,
					new RuntimeException("epn"));
		}
	}

	private boolean settingsChanged () {
		// True when Utils.isDisplayScaled differs from lastSettings.
		return lastSettings != Utils.isDisplayScaled(context);
	}

	void syncSettings () {
		if (settingsChanged()) {
			applySettings(!this.lastSettings);
		}
	}

	private void applySettings (boolean scaleDisplay) {
		logGlobal("<117>");
	}

	void notifyMiniAppSelected (long appId) {
		if (miniApps.containsKey(appId) == true) {
			log("<118>" + appId);
			Bundle data = new Bundle();
			data.putLong("com.zentania.sdk.p1", appId);
			sendToService(101, data, new Date());
		}
	}

	void activateMiniApp (long appId, long token) {
		// Activation needs a token that isTokenValid accepts and the id most recently launched.
		if (isTokenValid(appId, token) == true &&
				foregroundId == appId) {
			log("<119>" + appId);
			activeId = appId;
			Bundle data = new Bundle();
			data.putLong("com.zentania.sdk.p1", appId);
			data.putLong("com.zentania.sdk.p26", sessionToken);
			synchronized (miniApps) {
				if (miniApps.containsKey(appId)) {
					miniApps.get(appId).isPinned = true;
					// Opening the mini-app resets its badge number both in memory and in the
					// store.
					if (miniApps.get(appId).app.notificationBadgeNumber != 0) {
						miniApps.get(appId).app.notificationBadgeNumber = 0;
						miniAppStore.updateBadgeNumber(appId, 0);
					}
				}
			}
			sendToService(102, data, new Date());
			// An activation cancels any deactivation deferred by extendFailsafeWindow.
			if (deferUntil != 0) {
				log("<120>");
				handler.cancel(timerToken);
				deferUntil = 0;
			}
		} else {
			log("<121>" + appId + "<122>");
		}
	}

	boolean isTokenValid (long appId, long token) {
		MenuItem record = miniApps.get(appId);
		if (record != null && record.timestamp == token) {
			return true;
		}
		// The last removed record's token is accepted for any appId, so calls for a mini-app
		// removed during its session still pass.
		if (lastRemoved != null && lastRemoved.timestamp == token) {
			return true;
		}
		return false;
	}

	void sendVisibility (long appId, long token, boolean visible) {
		// Visibility is only reported for the active mini-app.
		if (isTokenValid(appId, token) == true && activeId == appId) {
			log("<123>" + visible + "<124>" + sessionToken + "<125>" +
					appId + "<126>");
			Bundle data = new Bundle();
			data.putLong("com.zentania.sdk.p1", appId);
			data.putBoolean("com.zentania.sdk.p25", visible);
			data.putLong("com.zentania.sdk.p26", sessionToken);
			sendToService(104, data, new Date());
		} else {
			log("<127>" + appId + "<128>" +
					visible + "<122>");
		}
	}

	void deactivateMiniApp (final long appId, final long token) {
		log("<129>" + appId + "<130>" + activeId + "<131>" + foregroundId);
		if (isTokenValid(appId, token) == true &&
				activeId == appId &&
				(foregroundId == appId || foregroundId == 0)) {
			// Example: extendFailsafeWindow at uptime 5000 sets deferUntil to 6000. A deactivate
			// at 5400 is reposted for 6000, then runs with deferUntil cleared and sends message
			// 103.
			if (deferUntil != 0 && SystemClock.uptimeMillis() < deferUntil) {
				// Cancelling first keeps at most one deferred deactivation pending.
				handler.cancel(timerToken);
				log("<132>");
				handler.postAtTimeWithToken(new Runnable() {

					@Override
					public void run () {
						log("<133>");
						deferUntil = 0;
						deactivateMiniApp(appId, token);
					}
				}, timerToken, deferUntil);
			} else {
				log("<134>" + appId + "<126>");
				Bundle data = new Bundle();
				data.putLong("com.zentania.sdk.p1", appId);
				data.putLong("com.zentania.sdk.p26", sessionToken);
				synchronized (miniApps) {
					if (miniApps.containsKey(appId)) {
						miniApps.get(appId).isPinned = false;
					}
				}
				sendToService(103, data, new Date());
				foregroundId = 0;
				activeId = 0;
			}
		} else {
			log("<134>" + appId + "<122>");
		}
	}

	void removeAllMiniApps () {
		log("<135>");
		analytics.trackEvent("Developer", "Remove All MiniApps");
		// When the table is already empty, no close messages, clear-all message or store deletion
		// happen.
		if (miniApps.size() > 0) {
			Enumeration <Long> keys = miniApps.keys();
			while (keys.hasMoreElements()) {
				// Close messages go out before the records are cleared, since closeMiniApp looks
				// the id up in miniApps.
				closeMiniApp(keys.nextElement());
			}
			synchronized (miniApps) {
				miniApps.clear();
			}
			sendClearAll();
			miniAppStore.deleteAllMiniApps();

			if (connecting == false) {
				stopServiceIfIdle();
			}
		}
	}

	private void sendClearAll () {
		Bundle data = new Bundle();
		data.putString("com.zentania.sdk.p4", context.getPackageName());
		sendToService(302, new Bundle(), new Date());
	}

	ArrayList <ZentaniaMiniApp> getMiniApps () {
		ArrayList <ZentaniaMiniApp> list = new ArrayList <ZentaniaMiniApp>();
		synchronized (miniApps) {
			Enumeration <Long> keys = miniApps.keys();
			while (keys.hasMoreElements()) {
				list.add(getMiniApp(keys.nextElement()));
			}
		}
		return list;
	}

	ZentaniaMiniApp getMiniApp (long appId) {
		if (miniApps.containsKey(appId)) {
			synchronized (miniApps) {
				// appType picks the wrapper class; for example, 4 gives ZentaniaStandaloneMiniApp.
				// Type 5 and any unknown type give a plain ZentaniaMiniApp.
				switch (miniApps.get(appId).app.appType) {
					case 1:
						return new ZentaniaPopOutMiniApp(miniApps.get(appId).app);
					case 2:
						return new ZentaniaNotificationMiniApp(miniApps.get(appId).app);
					case 3:
						return new ZentaniaPersistentMiniApp(miniApps.get(appId).app);
					case 4:
						return new ZentaniaStandaloneMiniApp(miniApps.get(appId).app);
					case 6:
						return new ZentaniaHomeMiniApp(miniApps.get(appId).app);
					default:
						return new ZentaniaMiniApp(miniApps.get(appId).app);
				}
			}
		}
		// Unknown ids return null.
		return null;
	}

	void requestRefreshAll () {
		sendToService(501, new Bundle(), new Date());
	}

	void registerHandler (final long appId, int messageType,
			final Handler handler) {
		if (miniApps.containsKey(appId)) {
			MenuItem record = miniApps.get(appId);
			synchronized (handlerLock) {
				// The handler map is created lazily under handlerLock. It holds one handler per
				// message type, and a new one replaces the old.
				if (record.handlers == null) {
					record.handlers = new Hashtable <Integer, Handler>();
				}
				record.handlers.remove(messageType);
				record.handlers.put(messageType, handler);
			}
		}
	}

	void unregisterHandlers (final long appId) {
		if (miniApps.containsKey(appId)) {
			MenuItem record = miniApps.get(appId);
			if (record.handlers != null) {
				synchronized (handlerLock) {
					record.handlers.clear();
				}
			}
		}
	}

	boolean hasHandlers (final long appId) {
		// True once a handler map exists, even after unregisterHandlers has emptied it.
		boolean hasHandlers = false;
		if (miniApps.containsKey(appId)) {
			MenuItem record = miniApps.get(appId);
			if (record.handlers != null) {
				hasHandlers = true;
				Enumeration <Handler> elements = record.handlers.elements();
				while (elements.hasMoreElements()) {
					if (elements.nextElement() == null) {
						hasHandlers = false;
					}
				}
			}
		}
		return hasHandlers;
	}

	private void registerReceiver () {
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive (Context context, Intent intent) {
				// aab1 rebinds only if some record is active, aab2 drops the binding, and aab3
				// counts a crash for checkRestartLoop.
				if (intent.getAction().equals("com.zentania.sdk.aab1")) {
					log("<136>");
					if (hasRunningMiniApp()) {
						bindUiService();
					}
				} else if (intent.getAction().equals("com.zentania.sdk.aab2")) {
					log("<137>");
					unbindUiService();
				} else if (intent.getAction().equals(
						"com.zentania.sdk.aab3")) {
					log("<138>");
					crashCount++;
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zentania.sdk.aab1");
		filter.addAction("com.zentania.sdk.aab2");
		filter.addAction("com.zentania.sdk.aab3");
		context.registerReceiver(receiver, filter);
	}

	private boolean hasRunningMiniApp () {
		synchronized (miniApps) {
			for (MenuItem record : miniApps.values()) {
				if (record.isActive) {
					return true;
				}
			}
		}
		return false;
	}

	void extendFailsafeWindow () {
		// Defers deactivation until one second of uptime from now.
		deferUntil = SystemClock.uptimeMillis() + 1000;
	}

	/**
	 * Deferred action, with the date used to order it in pendingTasks.
	 */
	private class PendingTask {

		Runnable task;
		Date time;

		PendingTask (Runnable runnable, Date time) {
			this.task = runnable;
			this.time = time;
		}
	}
	/**
	 * Orders pending tasks by ascending date, so older ones run first.
	 */
	private class TaskComparator implements Comparator {

		public int compareTasks (PendingTask obj1, PendingTask obj2) {
			return obj1.time.compareTo(obj2.time);
		}

		@Override
		public int compare (Object obj1, Object obj2) {
			return compareTasks((PendingTask) obj1,
					(PendingTask) obj2);
		}
	}

	private class MessageHandler extends Handler {

		MessageHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Handles service replies: 2 launches, 4 closes, and 3 removes without notifying the
		 * service back.
		 */
		public void handleMessage (Message message) {
			switch (message.what) {
				case 2:
					launchMiniApp(message.getData());
					break;
				case 4:
					closeMiniApp(message.getData().getLong("com.zentania.sdk.p1"));
					break;
				case 3:
					removeMiniApp(message.getData().getLong("com.zentania.sdk.p1"), false);
					break;
				default:
					break;
			}
		}
	}

	long getActiveId () {
		return activeId;
	}

	void log (String message) {
		Utils.logMessage("<139>", message);
	}

	static void logGlobal (String message) {
		Utils.logEvent("<139>", message);
	}

	static void logError(Exception e) {
	    Utils.logThrowableWithTag("<139>", e);
	}
	
	final static boolean DEBUG_LOGGING = false;

}
