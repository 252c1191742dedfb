package com.zentania.sdk;

import android.content.Context;
import android.content.Intent;

/**
 * Basic class for defining a Zentania pop-out mini application.
 */
public final class ZentaniaPopOutMiniApp extends ZentaniaMiniApp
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
	public ZentaniaPopOutMiniApp(Context context, Intent intent)
	{
		super(context, intent, 1);
	}

	/**
	 * @param context
	 * @param className
	 */
	public ZentaniaPopOutMiniApp(Context context, String className)
	{
		super(context, className, 1);
	}

	/**
	 * @param context
	 * @param clazz
	 */
	public ZentaniaPopOutMiniApp(Context context, Class<?> clazz)
	{
		super(context, clazz, 1);
	}

	ZentaniaPopOutMiniApp()
	{/* Internal use */
		;
	}

	ZentaniaPopOutMiniApp(ZentaniaMiniApp app)
	{
		super(app);
	}
}
