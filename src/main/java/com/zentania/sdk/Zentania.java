/*
 * Provides the single process-wide entry point that apps use to register, update, remove and
 * notify mini-apps. The instance is created lazily under a lock. Its constructor works on the
 * application context: it installs error reporting, gets analytics, checks manifest permissions
 * and then obtains the MiniAppAgent. The public methods check the mini-app against the manifest
 * where needed and then hand storage and display to the agent, so the agent holds the live
 * mini-app state. Notifications are sent either through updateMiniAppAndNotify or through a
 * ZentaniaNotificationHelper wrapped around a mini-app fetched from the agent.
 */
package com.zentania.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * <p>
 * The singleton entry point of the Zentania SDK.
 * </p>
 * <p>
 * The instance is retrieved by calling Zentania.getInstance(context). Example
 * of handling mini-apps:<br>
 * <br>
 * 
 * <pre>
 * ZentaniaMiniApp miniApp = new ZentaniaPersistentMiniApp(context, MyActivity.class);
 * 
 * // To add a mini-app:
 * long miniAppId = Zentania.getInstance(context).addMiniApp(miniApp);
 * 
 * // To update an existing mini-app without a notification:
 * Zentania.getInstance(context).updateMiniApp(miniAppId, miniApp);
 * 
 * // To update an existing mini-app and notify:
 * Zentania.getInstance(context).updateMiniAppAndNotify(miniAppId, miniApp);
 * 
 * // Another method for notifying is building your notification:
 * Zentania.getInstance(context).buildNotification(miniAppId)
 * 		.incrementBadge()
 * 		.setContentText("Notification Text")
 * 		.setNotificationText("Notification Text")
 * 		.setWhen(new Date())
 * 		.buildAndNotify();
 * 
 * // To remove a mini-app:
 * Zentania.getInstance(context).removeMiniApp(miniAppId);
 * </pre>
 * 
 * </p>
 */
public final class Zentania
{
	/**
	 * Holds the application context, never the context passed to getInstance, so the long-lived
	 * singleton does not keep an Activity reachable.
	 */
	private Context							context;
	private AnalyticsTracker 		analytics;
	/**
	 * Used once at construction for the permission check, and again on every add or update to
	 * check the mini-app's declared activity.
	 */
	private ManifestValidator			manifestValidator;

	// Mini-Apps helpers
	private MiniAppAgent					miniAppManager;

	/**
	 * Pairs AppId values (keys) to mini-apps (values).
	 */
	private final Hashtable<Long, ZentaniaMiniApp>	miniApps					= new Hashtable<Long, ZentaniaMiniApp>();

	// This class is a singleton. Instance can be retrieved by using
	// getInstance() and passing a Context argument as parameter.
	private static Zentania					instance					= null;
	/**
	 * A private monitor that guards creation of instance; outside code cannot synchronize on it.
	 */
	private static final Object				LOCK						= new Object();

	/**
	 * @param context
	 */
	private Zentania(Context context)
	{
		// Setup context
		this.context = context.getApplicationContext();
		
		// Install Crash Reporters/Analytics
		ErrorReporter.install(this.context, true);
		// Analytics usage
		analytics = AnalyticsTracker.getInstance(this.context);

		// The validator is created and checkPermissions runs before the agent is obtained, so the
		// manifest check always comes ahead of mini-app setup.
		this.manifestValidator = new ManifestValidator(this.context);

		// Check system specification for various features or access levels.
		this.manifestValidator.checkPermissions();		
		
		// Setup mini-apps handling
		miniAppManager = MiniAppAgent.getInstance(this.context, false, true);
	}
	
	/**
	 * Returns the singleton instance of this class.
	 * 
	 * @param context
	 * @return the singleton instance of this class
	 */
	public static Zentania getInstance(Context context)
	{
		// Only the first caller's context is used. Later calls return the existing instance and
		// ignore their argument. Reading instance after the block is fine because only this method
		// assigns it.
		synchronized (LOCK)
		{
			if (instance == null)
				instance = new Zentania(context);
		}

		return instance;
	}
	
	/**
	 * Adds mini-application to the current active mini-apps list.
	 * 
	 * Checks for permissions and declared activities.
	 * 
	 * @param miniApp
	 *            the mini-application to be added.
	 * @returns the application ID of the added mini-app.
	 */
	public long addMiniApp(ZentaniaMiniApp miniApp)
	{
		// Check for minimal white list permissions
		manifestValidator.checkBootPermissions(miniApp);
		
		// Standalone mini-apps get a white list holding the default filters.
		if (miniApp instanceof ZentaniaStandaloneMiniApp)
		{
			// Any filter list the caller set on a standalone mini-app is replaced here, so at add
			// time its filters are exactly FilterList.DEFAULT_FILTERS.
			miniApp.filterList = new ZentaniaApplicationFilterList.WhiteList();
			for(String f : FilterList.DEFAULT_FILTERS)
				miniApp.filterList.addFilter(f);
		}

		// Mini-App must declare the following activtities
		manifestValidator.checkActivity(miniApp);

		// Analytics
		analytics.trackEventWithFirstRun("Developer",
				"Add MiniApp", String.valueOf(miniApp.appType), true);

		// The agent assigns and returns the ID. The checks and filter setup above must come first
		// because the agent receives the mini-app exactly as it stands at this point.
		return miniAppManager.addMiniApp(miniApp);
	}

	/**
	 * Removes the mini-application with the given ID.
	 * 
	 * @param appId
	 *            {@link ZentaniaMiniApp} application ID.
	 */
	public void removeMiniApp(long appId)
	{
		// Every removal through this method passes true as the agent's second argument.
		miniAppManager.removeMiniApp(appId, true);
	}

	/**
	 * Removes all mini-applications
	 */
	public void removeAllMiniApps()
	{
		miniAppManager.removeAllMiniApps();
	}
	
	/**
	 * Returns an {@link ArrayList} of currently registered mini-apps.
	 * 
	 * @return an {@link ArrayList} of currently registered mini-apps.
	 */
	public ArrayList<ZentaniaMiniApp> getAllMiniApps()
	{
		return miniAppManager.getMiniApps();
	}

	/**
	 * Returns the number of notifications for a given mini App.
	 * 
	 * @param appId
	 * @return the number of notifications for a given mini App.
	 */
	public int getMiniAppNotificationBadge(long appId)
	{
		return miniAppManager.getBadgeCount(appId);
	}

	/**
	 * Gets the mini application with the given application ID.
	 * 
	 * @param appId
	 * @return the mini application with the given application ID.
	 */
	public ZentaniaMiniApp getMiniApp(long appId)
	{
		return miniAppManager.getMiniApp(appId);
	}

	/**
	 * Updates the given mini-application ID with a copy of the given mini-app.
	 * 
	 * <p>
	 * Updating a mini App will not trigger a notification. In order to trigger
	 * a notification use either {@link #buildNotification(long)}
	 * or {@link #updateMiniAppAndNotify(long, ZentaniaMiniApp)}.
	 * </p>
	 * 
	 * @return true if update successful, false otherwise.
	 */
	public boolean updateMiniApp(long appId, ZentaniaMiniApp miniApp)
	{
		// Mini-App must declare the following activity.
		manifestValidator.checkActivity(miniApp);

		// Create a copy of the given mini-app in order not to depend
		// on modifications to the passed one.
		miniApp = new ZentaniaMiniApp(miniApp);
		// The agent stores the new instance built above, not the caller's object. The false
		// argument means no notification is sent.
		return miniAppManager.updateMiniApp(appId, miniApp, false);
	}
	
	/**
	 * Updates the given mini-application ID with a copy of the given mini-app
	 * and requests a notification.
	 * 
	 * @return true if update successful, false otherwise.
	 */
	public boolean updateMiniAppAndNotify(long appId, ZentaniaMiniApp miniApp)
	{
        // Mini-App must declare the following activity.
        manifestValidator.checkActivity(miniApp);
		
		// Create a copy of the given mini-app in order not to depend
		// on modifications to the given mini-app.
		miniApp = new ZentaniaMiniApp(miniApp);
		// Follows the same path as updateMiniApp, except that true tells the agent to notify.
		return miniAppManager.updateMiniApp(appId, miniApp, true);
	}
	
	/**
	 * Builds a notification helper for the given mini-app.
	 * 
	 * @param appId
	 *            the mini-application ID
	 * @return the {@link ZentaniaNotificationHelper} to modifying the
	 *         notification, or null is appId not found.
	 * @see {@link ZentaniaNotificationHelper#buildAndNotify()}
	 */
	public ZentaniaNotificationHelper buildNotification(long appId)
	{
		// Check for existence
		ZentaniaMiniApp miniApp = miniAppManager.getMiniApp(appId);
		// A null from the agent means no mini-app has this ID, and the caller then gets null. So a
		// chain such as buildNotification(id).incrementBadge() throws for an unknown ID.
		if (miniApp != null)
			return new ZentaniaNotificationHelper(miniApp, context);

		return null;
	}
	
	/**
	 * Returns the app ID of the currently visible mini-app.
	 * @returns the app ID of the currently visible mini-app
	 */
	public long getVisibleAppId()
	{
		// The value comes directly from the agent's active ID.
		return miniAppManager.getActiveId();
	}

}
