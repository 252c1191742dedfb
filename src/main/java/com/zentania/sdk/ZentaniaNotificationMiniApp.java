package com.zentania.sdk;

import android.content.Context;
import android.content.Intent;

/**
 * Basic class for defining a Zentania notification mini application.
 */
public final class ZentaniaNotificationMiniApp extends ZentaniaMiniApp
{
	/*
	 ****************************************************************************
	 * Constructors                                                             *
	 ****************************************************************************
	 */

	/**
	 * @param context
	 * @param intent (the activity to be started)
	 */
	public ZentaniaNotificationMiniApp(Context context, Intent intent)
	{
		super(context, intent, 2);
	}

	/**
	 * @param context
	 * @param className
	 */
	public ZentaniaNotificationMiniApp(Context context, String className)
	{
		super(context, className, 2);
	}

	/**
	 * @param context
	 * @param clazz
	 */
	public ZentaniaNotificationMiniApp(Context context, Class<?> clazz)
	{
		super(context, clazz, 2);
	}

	ZentaniaNotificationMiniApp()
	{/* Internal use */
		;
	}

	ZentaniaNotificationMiniApp(ZentaniaMiniApp app)
	{
		super(app);
	}
}
