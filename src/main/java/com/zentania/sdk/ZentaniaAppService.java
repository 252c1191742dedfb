/*
 * Runs a sticky Android service that attaches the MiniAppAgent to the system window manager. It
 * keeps the agent informed of orientation changes and low memory. A static flag guarded by a lock
 * lets setUp run only while no instance is marked running, and onDestroy clears that flag. Clients
 * in the same process reach the service object through LocalBinder.
 */
package com.zentania.sdk;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.IBinder;
import android.view.WindowManager;

public final class ZentaniaAppService extends Service
{
	final static int SERVICE_CODE = 2873818;
	/**
	 * Static, so the flag spans service instances. It is set under lock in onCreate and cleared in
	 * onDestroy.
	 */
	private static boolean running = false;
	private static final Object lock = new Object();

	// Window manager handed to the mini app agent
	private WindowManager windowManager;

	private final IBinder binder = new LocalBinder();
	private BroadcastReceiver receiver;

	// mini app agent;
	private MiniAppAgent miniAppManager;

	/**
	 * Hands back the service object itself, so binding is only useful to callers in the same
	 * process.
	 */
	class LocalBinder extends Binder
	{
		public ZentaniaAppService getService()
		{
			return ZentaniaAppService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onCreate()
	{
		synchronized (lock)
		{
			if (!running)
			{
				super.onCreate();
				running = true;
				log("<140>");

				setUp();
			}
		}
	}

	 /*
     ****************************************************************************
     * Service State Handling                                                   *
     ****************************************************************************
     */

	private int orientation;

	private void setUp()
	{
		this.windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Create a new mini app agent and attach it to local window manager
		miniAppManager = MiniAppAgent.getInstance(this.getApplicationContext());
		miniAppManager.attachWindowManager(windowManager);

		// Captured last as the baseline orientation that onConfigurationChanged compares against.
		orientation = this.getResources().getConfiguration().orientation;
	}

	@Override
	public void onConfigurationChanged(Configuration c)
	{
		super.onConfigurationChanged(c);
		// Only an actual orientation change, such as portrait to landscape, extends the failsafe
		// window. Other configuration changes only trigger the settings sync below.
		if (c.orientation != orientation)
		{
			miniAppManager.extendFailsafeWindow();
		}

		// Stored after the comparison, so the next change is compared against this one.
		orientation = c.orientation;

		miniAppManager.syncSettings();

		log("<142>");
	}

	@Override
	public void onDestroy()
	{
		log("<143>");

		running = false;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		miniAppManager.markLowMemory();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		log("<141>");

		// START_STICKY asks the system to recreate the service after it is killed, possibly with a
		// null intent. The intent is not read here.
		return START_STICKY;
	}

	@Override
	public boolean stopService(Intent name)
	{
		return super.stopService(name);
	}

	void log(String s)
	{
		Utils.logMessage("<144>", s);
	}
}
