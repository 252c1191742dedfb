/*
 * Holds the sidebar settings in the "sprf" PreferenceStore for the whole process; getInstance
 * creates the single instance under a lock and keeps the Context from the first call. Each setter
 * stores the value, commits it and then sends it through sendBoolean. Full screen defaults to
 * false and balloons to true.
 */
package com.zentania.sdk;

import android.content.Context;

class SidebarPrefs 
{	
	Context context;
	private static final Object lock = new Object();
	private static SidebarPrefs instance = null;
    private PreferenceStore prefs;
    
	static SidebarPrefs getInstance(Context context)
	{
		synchronized (lock)
		{
			if(instance == null)
			{
				instance = new SidebarPrefs(context);
			}
		}
		return instance;
	}
	
	private SidebarPrefs(Context context)
	{
		this.context = context;
		prefs = new PreferenceStore("sprf", this.context);
	}
	
	boolean isFullScreen()
	{
		return prefs.getBoolean("sprf1", false);
	}

	boolean isBalloonEnabled()
	{
		return prefs.getBoolean("sprf2", true);
	}
	
	void setFullScreen(boolean fullScreen)
	{
		prefs.putBoolean("sprf1", fullScreen);
		prefs.commit();
		prefs.sendBoolean(context, "sprf1", fullScreen);
	}
	
	void setBalloonEnabled(boolean enabled)
	{
		prefs.putBoolean("sprf2", enabled);
		prefs.commit();
		prefs.sendBoolean(context, "sprf2", enabled);
	}
	
	String getVersion()
	{
		return "0.9.2.141";
	}
}
