package com.zentania.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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

    /**
     * A lock screen availability constant indicates that the mini app will appear on the lock screen
     * when the device is locked
     */
    public static final int FLAG_AVAILABLE_ON_LOCK_SCREEN = 285212672;
    /**
     * A lock screen availability flag indicates that the mini app will not appear on the lock screen
     * when the device is locked.
     */
    public static final int FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN = 268435456;
    /**
     * A lock screen availability flag indicates that the mini app will appear ONLY when the device is locked
     */
    public static final int FLAG_AVAILABLE_ONLY_ON_LOCK_SCREEN = 16777216;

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

    public long notificationSnoozeDuration;

    int notificationColor;
    int notificationIconRes;

    boolean ongoing = false;

    /**
     * Configures which lock screen the mini app should be visible in
     */
    int lockScreenAvailability = ZentaniaMiniApp.FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN;

    /**
     * Bubble icon opacity
     */
    int iconOpacity = -1;

    /**
     * Bubble icon size
     */
    int bubbleSize;

    int category;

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
		this.iconOpacity = app.iconOpacity;
		this.bubbleSize = app.bubbleSize;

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

		this.notificationIconRes = app.notificationIconRes;
		this.notificationColor = app.notificationColor;
		this.notificationDefaults = app.notificationDefaults;
		this.notificationFlags = app.notificationFlags;
		this.notificationPriority = app.notificationPriority;
		// helpers...
		if (app.soundUri != null)
			this.soundUri = app.soundUri.buildUpon().build();
		if (app.vibrationPattern != null)
			this.vibrationPattern = app.vibrationPattern.clone();
		this.ledColor = app.ledColor;
		this.ongoing = app.ongoing;

		// cookies
		this.autoCancel = app.autoCancel;
		this.lockScreenAvailability = app.lockScreenAvailability;
		this.notificationSnoozeDuration = app.notificationSnoozeDuration;

		this.dismissible = app.dismissible;

		// Construct filters
		if (app.filterList != null)
		{
			try
			{
				this.filterList = app.filterList.getClass().newInstance();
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
		this.category = app.category;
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
		// An immutable copy is converted, not the caller's bitmap.
		return setIcon(Utils.bitmapToPng(bitmap.copy(bitmap.getConfig(), false)));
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
			Drawable drawable = context.getResources().getDrawable(resid);
			Bitmap bitmap;
			if (drawable instanceof BitmapDrawable)
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			else
			{
				// An adaptive or vector drawable is drawn at its own size.
				bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				drawable.draw(canvas);
			}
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
     * Set the bubble icon opacity.
     *
     * @param alpha Alpha channel value, between 0 - 255
     */
    public void setIconOpacity(int alpha) {
        // The accepted range includes both ends: 0 and 255 are allowed.
        if (alpha < 0 || alpha > 255) {
            throw new ZentaniaException("Invalid bubble opacity. Alpha channel value should be between 0 - 255");
        }
        iconOpacity = alpha;
    }

    /**
     * Get the alpha channel value of the bubble icon
     */
    public int getIconOpacity() {
        // -1 means never set, which reads as fully opaque, 255.
        return iconOpacity == -1 ? 255 : iconOpacity;
    }

    /**
     * Set the mini app bubble size.
     *
     * @param radius size of the bubble in dp. Between 10 - 50
     */
    public void setBubbleSize(int radius) {
        if (radius < 10 || radius > 50) {
            throw new ZentaniaException("Invalid bubble size. Bubble radius should be between 10 - 50 dp");
        }
        bubbleSize = radius;
    }

    /**
     * Get the mini app bubble size.
     *
     * @return bubble radius if set. Otherwise default size (25dp) is returned
     */
    public int getBubbleSize() {
        // Any value below 10, including the unset 0, reads as the 25 dp default.
        return bubbleSize >= 10 ? bubbleSize : 25;
    }

    /**
     * Set mini app lock screen availability
     *
     * @param flag behavior flag on the lock screen. Value can be one of the following: &lt;ul&gt;
     *             &lt;li&gt;{@link com.zentania.sdk.ZentaniaMiniApp#FLAG_AVAILABLE_ONLY_ON_LOCK_SCREEN}&lt;/li&gt;
     *             &lt;li&gt;{@link com.zentania.sdk.ZentaniaMiniApp#FLAG_AVAILABLE_ON_LOCK_SCREEN}&lt;/li&gt;
     *             &lt;li&gt;{@link com.zentania.sdk.ZentaniaMiniApp#FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN}&lt;/li&gt;
     *             &lt;ul&gt;
     */
    public void setLockScreenAvailability(int flag) {
        if (flag != FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN
                && flag != FLAG_AVAILABLE_ON_LOCK_SCREEN
                && flag != FLAG_AVAILABLE_ONLY_ON_LOCK_SCREEN) {
            throw new ZentaniaException("Invalid lock screen avaialabiliy flag. " +
                    "You shuold use one of the following: " +
                    "\nZentaniaMiniApp.FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN, " +
                    "\nZentaniaMiniApp.FLAG_AVAILABLE_ON_LOCK_SCREEN, " +
                    "\nZentaniaMiniApp.FLAG_AVAILABLE_ONLY_ON_LOCK_SCREEN");
        }
        lockScreenAvailability = flag;
    }

    /**
     * Return the mini app behavior on the lock screen
     *
     * @return mini app behavior flag on the lock screen
     */
    public int getLockScreenAvailability() {
        // A stored 0 reads as FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN.
        return lockScreenAvailability == 0 ? FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN : lockScreenAvailability;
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
