/*
 * Defines a mini-app kind, passed to the base class as type code 3, that starts out not
 * dismissible. The app can set its own application filter list. allowUserToDismiss can turn
 * dismissing back on, and hasFilter reports whether any filter is set.
 */
package com.zentania.sdk;

import android.content.Context;
import android.content.Intent;

/**
 * Basic class for defining a Zentania Persistent mini application. By default
 * it cannot be dismissed by the user.
 */
public final class ZentaniaPersistentMiniApp extends ZentaniaMiniApp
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
	public ZentaniaPersistentMiniApp(Context context, Intent intent)
	{
		super(context, intent, 3);
		// Assigned after super, so it overrides whatever the base constructor chose; each public
		// constructor repeats this.
		super.dismissible = false;
	}

	/**
	 * @param context
	 * @param className
	 */
	public ZentaniaPersistentMiniApp(Context context, String className)
	{
		super(context, className, 3);
		super.dismissible = false;
	}

	/**
	 * @param context
	 * @param clazz
	 */
	public ZentaniaPersistentMiniApp(Context context, Class<?> clazz)
	{
		super(context, clazz, 3);
		super.dismissible = false;
	}

	ZentaniaPersistentMiniApp()
	{/* Internal use */
		;
	}

	ZentaniaPersistentMiniApp(ZentaniaMiniApp app)
	{
		// Does not force dismissible to false, so the flag is whatever the base copy constructor
		// takes from app.
		super(app);
	}

	/*
	 ****************************************************************************
	 * Filter List Handling                                                     *
	 ****************************************************************************
	 */

	/**
	 * Sets the filter list for this persistent mini-app.
	 * 
	 * @param zentaniaApplicationFilterList
	 * @see {@link ZentaniaApplicationFilterList#addFilter(String)}
	 */
	public void setFilterList(ZentaniaApplicationFilterList zentaniaApplicationFilterList)
	{
		// Stores a new plain FilterList built from the argument, not the WhiteList or BlackList
		// instance itself.
		super.filterList = new FilterList(zentaniaApplicationFilterList);
	}

	/**
	 * Returns true if this persistent mini-app holds an active filter.
	 * 
	 * @return true if this persistent mini-app holds an active filter.
	 */
	public boolean hasFilter()
	{
		// A null list, a null filters collection and an empty one all count as having no filter.
		return super.filterList != null && super.filterList.filters != null
				&& !super.filterList.filters.isEmpty();
	}

	/*
	 ****************************************************************************
	 * State                                                                    *
	 ****************************************************************************
	 */

	/**
	 * Sets whether this persistent mini-app is dismissible by the user.
	 * 
	 * @param isDismissible set to true if this mini-app should be dismissible by
	 *            the user.
	 */
	public void allowUserToDismiss(boolean isDismissible)
	{
		// Overrides the false set by the public constructors.
		super.dismissible = isDismissible;
	}
}
