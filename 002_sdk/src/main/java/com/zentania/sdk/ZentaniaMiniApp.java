package com.zentania.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.util.Date;

/**
 * Basic class for defining a Zentania mini application.
 */
public class ZentaniaMiniApp
{
	private static final boolean DEBUG = false;

	/*
	 ****************************************************************************
	 * Variables                                                                *
	 ****************************************************************************
	 */

	/*
	 * IMMUTABLE
	 */

	/* The icon image bytes. */
	public byte[]				icon							= null;
	
	/*
	 *
	 * Background color behind mini app icon.
	 */
	public int					bubbleBackgroundColor			= 0;

	String						packageName;
	String						className;

	/*
	 * Mini application type.
	 */
	int							appType;

	/*
	 * Intent to be fired as activity for this mini-app.
	 */
	Intent						contentIntent;

	/*
	 * MUTABLE
	 */

	long						appId;

	@Deprecated
	Bundle						extras;

	public int					notificationBadgeNumber;

	/** Notification title */
	public CharSequence			contentTitle;
	/** Notification content text */
	public CharSequence			contentText;
	/** Notification text */
	public CharSequence			notificationText;
	/** Notification time-stamp */
	public Date					when;

	/**
	 * Notification defaults.
	 */
	int							notificationDefaults;
	/**
	 * Notification flags.
	 */
	int							notificationFlags;
	/*
	 * Notification priority.
	 */
	int							notificationPriority;

	Uri							soundUri;
	long[]						vibrationPattern;
	int							ledColor;

	/*
	 * Cookies
	 */
	boolean						autoCancel						= false;

	/**
	 * Whether the user may dismiss this mini-app.
	 */
	boolean dismissible = true;

	/**
	 * Filter list of applications for this mini-app.
	 */
	FilterList					filterList;

	int							filterMode;

	/*
	 ****************************************************************************
	 * Constructor(s)                                                           *
	 ****************************************************************************
	 */

	/** (Do not use) Internal use only */
	ZentaniaMiniApp()
	{
		/* Initialize only */
	}

	/**
	 * 
	 * @param context
	 * @param className
	 * @param appType
	 */
	ZentaniaMiniApp(Context context, String className, int appType)
	{
		Intent intent;
		try
		{
			Class<?> clazz = Class.forName(className);
			intent = new Intent(context, clazz);
		}
		catch (ClassNotFoundException e)
		{
			throw new RuntimeException(e);
		}

		initialize(context, intent, appType);
	}

	/**
	 * 
	 * @param context
	 * @param clazz
	 * @param appType
	 */
	ZentaniaMiniApp(Context context, Class<?> clazz, int appType)
	{
		Intent intent = new Intent(context, clazz);

		initialize(context, intent, appType);
	}

	/**
	 * 
	 * @param context
	 * @param intent
	 * @param appType
	 */
	ZentaniaMiniApp(Context context, Intent intent, int appType)
	{
		initialize(context, intent, appType);
	}

	/**
	 * 
	 * @param context
	 * @param intent
	 * @param appType
	 */
	void initialize(Context context, Intent intent, int appType)
	{
		// set
		this.packageName = context.getPackageName();
		// get the class name
		this.className = intent.getComponent().getClassName();
		this.appType = appType;

		// Set the default title of the application as the label of the mini-app
		try
		{
			this.contentTitle = context.getString(context.getApplicationInfo().labelRes);
		}
		catch (Exception ex)
		{
			this.contentTitle = "";
		}

		this.contentIntent = new Intent(intent);
		this.contentIntent.setPackage(packageName);
	}

	/**
	 * Clones the given mini-app.
	 * 
	 * @param app
	 */
	ZentaniaMiniApp(ZentaniaMiniApp app)
	{
		// Set basic mutable fields
		this.appId = app.appId;
		this.className = app.className;

		// set content intent
		if (app.contentIntent != null)
			this.contentIntent = new Intent(app.contentIntent);

		// set icon
		if (app.icon != null)
			this.icon = app.icon.clone();

		this.bubbleBackgroundColor = app.bubbleBackgroundColor;

		if (app.extras != null)
		{
			this.extras = new Bundle(app.extras);
		}

		// Set meta-data
		this.packageName = app.packageName;
		this.appType = app.appType;
		this.notificationBadgeNumber = app.notificationBadgeNumber;
		this.contentTitle = app.contentTitle;
		this.contentText = app.contentText;
		this.notificationText = app.notificationText;
		if (app.when != null)
			this.when = new Date(app.when.getTime());

		this.notificationDefaults = app.notificationDefaults;
		this.notificationFlags = app.notificationFlags;
		this.notificationPriority = app.notificationPriority;
		// helpers...
		if (app.soundUri != null)
			this.soundUri = app.soundUri.buildUpon().build();
		if (app.vibrationPattern != null)
			this.vibrationPattern = app.vibrationPattern.clone();
		this.ledColor = app.ledColor;

		// cookies
		this.autoCancel = app.autoCancel;

		this.dismissible = app.dismissible;

		// Construct filters
		if (app.filterList != null)
		{
			try
			{
				this.filterList = (FilterList) app.filterList.getClass().newInstance();
				this.filterList.filterType = app.filterList.filterType;
				for (String s : app.filterList.filters)
					this.filterList.filters.add(s);
			}
			catch (IllegalAccessException e)
			{ /* filter list is not copied */
			}
			catch (InstantiationException e)
			{ /* filter list is not copied */
			}
		}
		this.filterMode = app.filterMode;
	}

	/*
	 ****************************************************************************
	 * Utility                                                                  *
	 ****************************************************************************
	 */

	/**
	 * Sets the icon from image bytes.
	 * 
	 * @param icon
	 * @return
	 */
	public ZentaniaMiniApp setIcon(byte[] icon)
	{
		this.icon = icon;
		return this;
	}

	/**
	 * Sets the icon from a bitmap.
	 * 
	 * @param bitmap
	 * @return
	 */
	public ZentaniaMiniApp setIcon(Bitmap bitmap)
	{
		return setIcon(Utils.bitmapToPng(bitmap));
	}

	/**
	 * Sets the icon from drawable resource (stored as PNG).
	 * 
	 * @param context
	 * @param resid
	 * @return
	 * @throws ZentaniaException if the resource is not found
	 */
	public ZentaniaMiniApp setIcon(Context context, int resid)
	{
		try
		{
			Bitmap bitmap = ((BitmapDrawable) context.getResources().getDrawable(resid)).getBitmap();
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			// store in local variable
			this.icon = stream.toByteArray();
			// return a reference to the given object.
			return this;
		}
		catch (Resources.NotFoundException e)
		{
			throw new ZentaniaException(
					"Mini app icon not found - Does your application has an icon?");
		}
	}

	/**
	 * 
	 * @param contentIntent
	 * @return
	 */
	public ZentaniaMiniApp setContentIntent(Intent contentIntent)
	{
		// create a copy
		this.contentIntent = new Intent(contentIntent);
		// update content intent component
		this.className = contentIntent.getComponent().getClassName();
		this.contentIntent.setPackage(packageName);
		// return a reference to the given object.
		return this;
	}

	/**
	 * Returns a copy of the Intent supplied in the constructor or by using
	 * setContentIntent.
	 * 
	 * @return a copy of the Intent supplied in the constructor or by using
	 *         setContentIntent.
	 */
	public Intent getContentIntent()
	{
		return new Intent(this.contentIntent);
	}


	/**
	 * Gets the ID of the mini application.
	 * 
	 * @return
	 */
	public long getAppId()
	{
		return this.appId;
	}

	/**
	 * Internal use: Logs the given message
	 * 
	 * @param s
	 */
	void log(String s)
	{
		Utils.logMessage("<307>", s);
	}

}
