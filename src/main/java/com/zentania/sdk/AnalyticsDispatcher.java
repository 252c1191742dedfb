/*
 * Queues analytics hits in memory and posts them in batches from a single scheduler thread.
 * enqueue adds a hit to a bounded queue and then acts on connectivity. When online it runs a
 * dispatch at once for exception hits and schedules a delayed one for other hits. When offline it
 * registers a connectivity receiver, which schedules a dispatch once the network returns or
 * unregisters itself when the queue is empty. dispatchHits removes a hit only after it posts
 * successfully, so a failed hit stays at the head for the next attempt. Client id and screen
 * resolution live in static fields and are computed only while they are still null.
 */
package com.zentania.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class AnalyticsDispatcher {

	/**
	 * When the queue reaches this size, enqueue drops the oldest hit, so adding a 201st hit evicts
	 * the first.
	 */
	private static final long MAX_QUEUE_SIZE = 200;
	/**
	 * A run sends at most this many hits before pausing 2 seconds, provided hits remain.
	 */
	private static final long MAX_HITS_PER_BATCH = 10;
	/**
	 * Hits enqueued within this window after the first one are sent by the same delayed run.
	 */
	private static final long DISPATCH_DELAY_MS = 5000;

	private static final String LOG_TAG = "ZentaniaAnalytics";

	static final boolean DEBUG = false;

	private Context appContext;
	private ConnectivityManager connectivityManager;
	private String trackingId = "UA-00000000-0";
	private static String clientId;
	private static String screenResolution;
	private static String userLanguage;
	private static String customDimension3;
	private Queue<AnalyticsHit> hitQueue;

	Runnable dispatchTask;
	/**
	 * Volatile because enqueue sets it on the caller's thread and dispatchTask clears it on the
	 * scheduler thread.
	 */
	private volatile boolean dispatchScheduled = false;

	private ScheduledExecutorService scheduler;
	/**
	 * Handle of the latest delayed run, which dispatchNow tries to cancel.
	 */
	private ScheduledFuture<?> pendingDispatch;

	private PreferenceStore preferences;
	private BroadcastReceiver connectivityReceiver;
	/**
	 * Guarded by receiverLock, so a check followed by registration cannot interleave between
	 * threads.
	 */
	private boolean receiverRegistered = false;
	private static final Object receiverLock = new Object();

	AnalyticsDispatcher(Context context) {
		this.appContext = context.getApplicationContext();
		init();
	}

	@Override
	protected void finalize() throws Throwable {
		// best effort - won't be called if the process was killed
		if (connectivityReceiver != null)
			unregisterConnectivityReceiver();
		super.finalize();
	}

	private void init() {
		// Must exist before loadClientId, which reads and writes the "cid" preference.
		preferences = new PreferenceStore("ZentaniaAnalytics", appContext);

		// cache data which doesn't dynamically change
		Locale locale = appContext.getResources().getConfiguration().locale;
		if (locale != null)
			userLanguage = locale.toString();

		loadClientId();
		loadScreenResolution();
		// Unlike clientId and screenResolution, this is recomputed on every construction.
		customDimension3 = String.valueOf(Utils.isInstalledOnExternalStorage(appContext));

		// A concurrent queue, because callers add hits while the scheduler thread peeks and polls.
		hitQueue = new ConcurrentLinkedQueue<AnalyticsHit>();
		connectivityManager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		dispatchTask = new Runnable() {
			@Override
			public void run() {
				// The flag is cleared before sending, so a hit enqueued during a running dispatch
				// schedules another one.
				dispatchScheduled = false;
				dispatchHits();
			}
        };

		// With one thread, an immediate run and a delayed run never overlap; the second waits for
		// the first.
		scheduler = Executors.newScheduledThreadPool(1);

		connectivityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Listening stops once nothing is queued; otherwise a dispatch is scheduled only
				// when the new state is connected or connecting.
				if (hitQueue.isEmpty())
					unregisterConnectivityReceiver();
				else if (isNetworkAvailable())
					scheduleDispatch();
			}
		};
	}

	private void scheduleDispatch() {
		// Keeps at most one delayed run pending; hits arriving meanwhile are sent by that run.
		if (!dispatchScheduled) {
			dispatchScheduled = true;
			pendingDispatch = scheduler.schedule(dispatchTask, DISPATCH_DELAY_MS, TimeUnit.MILLISECONDS);
		}
	}

	private void dispatchNow() {
		// cancel(false) never interrupts a run already in progress. If cancelling fails, the
		// pending run still executes and finds whatever the immediate run left behind.
		if (dispatchScheduled && pendingDispatch != null && pendingDispatch.cancel(false))
			dispatchScheduled = false;
		scheduler.execute(dispatchTask);
	}

	void enqueue(AnalyticsHit hit) {
		// Eviction happens before the add, so the size never exceeds MAX_QUEUE_SIZE through this
		// method.
		if (hitQueue.size() >= MAX_QUEUE_SIZE)
			hitQueue.poll(); // throw away oldest

		hitQueue.add(hit);

		if (isNetworkAvailable()) {
			// Exception hits skip the 5-second delay.
			if (hit.hitType.equals(AnalyticsParams.HitTypes.HIT_TYPE_EXCEPTION))
				dispatchNow();
			else
				scheduleDispatch();
		}
		else
			registerConnectivityReceiver();
	}

	private void dispatchHits() {
		boolean sent = false;
		boolean canSend = true;

		if (isNetworkAvailable()) {
			// The outer loop ends when the queue is drained or any post fails, which leaves the
			// failed hit queued.
			while (!hitQueue.isEmpty() && canSend) {
				long itemsProcessed = 1;
				// itemsProcessed starts at 1, so a full batch leaves it at 11 and, with hits left, triggers the
				// pause. A failure on the 3rd hit leaves it at 4, with no pause.
				for (; itemsProcessed <= MAX_HITS_PER_BATCH && canSend; itemsProcessed++) {
					AnalyticsHit hit = hitQueue.peek();
					// peek returns null if the queue was emptied meanwhile, for example by the
					// overflow poll in enqueue.
					if (hit != null) {
						if (hit.hitType.equals(AnalyticsParams.HitTypes.HIT_TYPE_EVENT))
							sent = sendEvent(hit);
						else if (hit.hitType.equals(AnalyticsParams.HitTypes.HIT_TYPE_APPVIEW))
							sent = sendAppView(hit);
						else if (hit.hitType.equals(AnalyticsParams.HitTypes.HIT_TYPE_EXCEPTION))
							sent = sendException(hit);

						if (sent)
							hitQueue.poll(); // remove original item
						else
							canSend = false;
					}
				}

				// The pause applies only after a full batch with hits still queued.
				if (itemsProcessed > MAX_HITS_PER_BATCH && !hitQueue.isEmpty()) {
					// launch subsequent batch after a delay
					try {
						Thread.sleep(2000);
					}
					catch (InterruptedException ignored) { }
				}
			}
		}
		else
			registerConnectivityReceiver();

		// in case something was enqueued after the above loop was finished
		if (!hitQueue.isEmpty() && !isNetworkAvailable())
			registerConnectivityReceiver();
	}

	private boolean sendEvent(AnalyticsHit hit) {
		ArrayList<NameValuePair> params = buildParams(hit);
		params.add(new BasicNameValuePair(AnalyticsParams.PARAM_HIT_TYPE, AnalyticsParams.HitTypes.HIT_TYPE_EVENT));
		params.add(new BasicNameValuePair(AnalyticsParams.PARAM_EVENT_CATEGORY, hit.category));
		params.add(new BasicNameValuePair(AnalyticsParams.PARAM_EVENT_ACTION, hit.action));
		// Every event is sent with a value of "1"; a label is added only when it is non-empty.
		params.add(new BasicNameValuePair(AnalyticsParams.PARAM_EVENT_VALUE, "1"));

		if (hit.label != null && hit.label.length() > 0)
			params.add(new BasicNameValuePair(AnalyticsParams.PARAM_EVENT_LABEL, hit.label));

		return sendHit(params);
	}

	private boolean sendAppView(AnalyticsHit hit) {
		ArrayList<NameValuePair> params = buildParams(hit);
		params.add(new BasicNameValuePair(AnalyticsParams.PARAM_HIT_TYPE, AnalyticsParams.HitTypes.HIT_TYPE_APPVIEW));
		params.add(new BasicNameValuePair(AnalyticsParams.PARAM_SCREEN_NAME, hit.screenName));
		return sendHit(params);
	}

	private boolean sendException(AnalyticsHit hit) {
		ArrayList<NameValuePair> params = buildParams(hit);
		params.add(new BasicNameValuePair(AnalyticsParams.PARAM_HIT_TYPE, AnalyticsParams.HitTypes.HIT_TYPE_EXCEPTION));
		params.add(new BasicNameValuePair(AnalyticsParams.PARAM_EXCEPTION_DESCRIPTION, hit.exceptionDescription));
		params.add(new BasicNameValuePair(AnalyticsParams.PARAM_EXCEPTION_FATAL, String.valueOf(hit.fatal)));
		return sendHit(params);
	}

	/**
	 * Built at send time, so trackingId and the shared device fields are read then, not at
	 * enqueue.
	 */
	private ArrayList<NameValuePair> buildParams(AnalyticsHit hit) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(AnalyticsParams.PARAM_PROTOCOL_VERSION, "1"));
		params.add(new BasicNameValuePair(AnalyticsParams.PARAM_TRACKING_ID, trackingId));
		params.add(new BasicNameValuePair(AnalyticsParams.PARAM_CLIENT_ID, clientId));
		params.add(new BasicNameValuePair(AnalyticsParams.PARAM_SCREEN_RESOLUTION, screenResolution));
		params.add(new BasicNameValuePair(AnalyticsParams.PARAM_USER_LANGUAGE, userLanguage));
		// Queue time is the age of the hit: one stamped 3000 ms before sending yields "3000", and
		// retries make it larger.
		params.add(new BasicNameValuePair(AnalyticsParams.PARAM_QUEUE_TIME,
            String.valueOf(System.currentTimeMillis() - hit.timestamp)));

		// parameters specific to mini app
		params.add(new BasicNameValuePair(AnalyticsParams.PARAM_APP_NAME, hit.appName));
		params.add(new BasicNameValuePair(AnalyticsParams.PARAM_APP_VERSION, hit.appVersion));
		params.add(new BasicNameValuePair(AnalyticsParams.PARAM_CUSTOM_DIM_1, hit.orientation));
		params.add(new BasicNameValuePair(AnalyticsParams.PARAM_CUSTOM_DIM_2, hit.sdkVersion));
		params.add(new BasicNameValuePair(AnalyticsParams.PARAM_CUSTOM_DIM_3, customDimension3));

		return params;
	}

	private boolean sendHit(ArrayList<NameValuePair> params) {
		boolean sent;

		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();

		// A fresh value is appended on each attempt, including retries of the same hit.
		params.add(new BasicNameValuePair(AnalyticsParams.PARAM_CACHE_BUSTER, randomCacheBuster()));
		headers.add(new BasicNameValuePair("User-Agent", System.getProperty("http.agent")));

		// The endpoint can be overridden through the "com.zentania.sdk.analyticsUrl" system
		// property.
		sent = Utils.postRequest(headers, params, System.getProperty("com.zentania.sdk.analyticsUrl", AnalyticsParams.ANALYTICS_URL));

		logInfo("<0>" + sent);

		return sent;
	}

	/**
	 * Resolution order is the stored "cid", then ANDROID_ID, then Build.SERIAL on API 9 and above,
	 * then a random UUID. ANDROID_ID is skipped when empty or equal to the single excluded value.
	 */
	private void loadClientId() {
		// retrieve previously generated id
		if (clientId == null) {
			clientId = preferences.getString("cid", null);
			if (clientId == null) {
				// generate new id
				String id = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
				if (id == null || id.length() == 0 || "9774d56d682e549c".equals(id)) {
					if (Build.VERSION.SDK_INT >= 9)
						id = Build.SERIAL;

					if (id == null || id.length() == 0)
						id = UUID.randomUUID().toString();
				}

				try {
					// A name-based UUID of the UTF-8 bytes, so the same source id always maps to
					// the same client id.
					clientId = UUID.nameUUIDFromBytes(id.getBytes("utf8")).toString();
				}
				catch (UnsupportedEncodingException e) {
					clientId = String.valueOf(id.hashCode());
				}

				// Persisted so later processes reuse the id rather than regenerate it.
				preferences.putString("cid", clientId);
				preferences.commit();
			}
		}
	}

	private void loadScreenResolution() {
		if (screenResolution == null) {
			WindowManager windowManager = (WindowManager)appContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();

			int width;
			int height;
			// API 13 and above use getSize; older levels use getWidth and getHeight.
			if (Build.VERSION.SDK_INT >= 13) {
				Point size = new Point();
				display.getSize(size);
				width = size.x;
				height = size.y;
			}
			else {
				width = display.getWidth();
				height = display.getHeight();
			}

			// For example, a 720 by 1280 display yields "720x1280".
			screenResolution = width + "x" + height;
		}
	}

	private String randomCacheBuster() {
		// The hash of a random UUID, so the value may be a negative number.
		return String.valueOf(UUID.randomUUID().hashCode());
	}

	private boolean isNetworkAvailable() {
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// A connection that is still being established counts as available.
		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}

	private void registerConnectivityReceiver() {
		synchronized (receiverLock) {
			// The flag prevents registering the same receiver twice.
			if (!receiverRegistered) {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				appContext.registerReceiver(connectivityReceiver, intentFilter);
				receiverRegistered = true;
			}
		}
	}

	private void unregisterConnectivityReceiver() {
		synchronized (receiverLock) {
			if (connectivityReceiver != null) {
				try {
					appContext.unregisterReceiver(connectivityReceiver);
				} catch (IllegalArgumentException e) { }
			}
			receiverRegistered = false;
		}
	}

	/**
	 * Applies to every hit sent afterwards, including hits already queued, because buildParams
	 * reads this field at send time.
	 */
	void setTrackingId(String trackingId) {
		this.trackingId = trackingId;
	}

	void logInfo(String message) {
		Utils.logMessage("<1>", message);
	}

	static void logDebug(String message) {
		Utils.logEvent("<1>", message);
	}

	static void logError(String message, Throwable exception) {
		Utils.logExceptionWithTag("<1>", message, exception);
	}

}
