/*
 * Wraps one mini-app object so callers can chain badge, text and time changes and then push them
 * through MiniAppAgent together with a notification. Every setter changes the wrapped object
 * directly and returns this. Nothing is sent until buildAndNotify.
 */
package com.zentania.sdk;

import android.content.Context;

import java.util.Date;

/**
 * Helper class for presenting and updating a new notification to the user.
 * 
 * @see ZentaniaNotificationHelper#buildAndNotify()
 */
public class ZentaniaNotificationHelper 
{
	/**
	 * The very object given to the constructor, so every setter edits it in place.
	 */
	private ZentaniaMiniApp miniApp;
	/**
	 * Used internally to update and notifiy the viewer.
	 */
	private Context context;

	/**
	 * 
	 * Creates a modifiable wrapper layer for a given mini-app.
	 * 
	 * @param miniApplication
	 * @param context
	 */
	ZentaniaNotificationHelper(ZentaniaMiniApp miniApplication, Context context)
	{
		this.miniApp = miniApplication;
		this.context = context;
	}

	/**
	 * Increments the notification counter.
	 * 
	 * @return returns the modified object.
	 */
	public ZentaniaNotificationHelper incrementBadge()
	{
		// Each call adds one, so two calls before buildAndNotify raise the badge by two, for
		// example from 3 to 5.
		++this.miniApp.notificationBadgeNumber;
		// return a reference to the given object.
		return this;
	}

	/**
	 * Modifies the content text of the notification.
	 * 
	 * @param text
	 * @return returns the modified object.
	 */
	public ZentaniaNotificationHelper setContentText(CharSequence text)
	{
		// text must be non-null because toString is called on it; the same holds for
		// setNotificationText.
		this.miniApp.contentText = text.toString();
		return this;
	}

	/**
	 * Modifies the notification text of the mini-app.
	 * 
	 * @param text
	 * @return returns the modified object.
	 */
	public ZentaniaNotificationHelper setNotificationText(CharSequence text)
	{
		this.miniApp.notificationText = text.toString();
		return this; // return a reference to the given object.
	}

	/**
	 * Sets the time-stamp of the notification.
	 * 
	 * @param when
	 * @return returns the modified object
	 */
	public ZentaniaNotificationHelper setWhen(Date when)
	{
		// Copies the time, so later changes to the caller's Date do not alter the stored
		// timestamp; when must be non-null.
		this.miniApp.when = new Date(when.getTime());
		return this; // return a reference to the given object.
	}

	/**
	 * Updates the mini-app and notifies the user with the built object.
	 * 
	 * @return true if notification was successful false otherwise
	 */
	public boolean buildAndNotify()
	{
		// Send the update and notify command.
		return MiniAppAgent.getInstance(this.context).updateMiniApp(this.miniApp.appId, this.miniApp,
				true);
	}
}
