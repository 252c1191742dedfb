/*
 * Handles the boot, package-replaced and SDK broadcast actions, and installs the error reporter
 * first on every receipt. The context and intent are kept in fields so the private handlers can
 * read them, and those handlers assume onReceive has just set them. Boot, replacement and refresh
 * all obtain the MiniAppAgent. The other commands, chosen by a command string extra, toggle the UI
 * service or write preference values sent by another app.
 */
package com.zentania.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Receiver of system broadcasts and of Zentania broadcast commands.
 */
public final class ZentaniaReceiver extends BroadcastReceiver
{
	static final boolean DEBUG = false;

	private Context	context;
	private Intent	intent;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Every handler below reads these fields, so they must be assigned before dispatch.
		this.context = context;
		this.intent = intent;

		// install crash handler to collect crash logs
		ErrorReporter.install(this.context, true);


		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
		{
			handleBoot();
		}
		else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED))
		{
			handlePackageReplaced();
		}
		// locally broadcasted values: Below
		else if (intent.getAction().equals("com.zentania.sdk.ZENTANIA_ACTION"))
		{

			// Get type of broadcast command
			String command = intent.getStringExtra("com.zentania.sdk.p28");

			// A missing command is logged as an error. A command that is present but unrecognised
			// falls through and does nothing.
			if (command != null)
			{
				if (command.equals("com.zentania.sdk.trb1"))
				{
					handleUiServiceSwitch();
				}
				else if (command.equals("com.zentania.sdk.trb2"))
				{
					handleRefresh();
				}
				else if (command.equals("com.zentania.sdk.trb3"))
				{
					handleUiPreferences();
				}
				else if (command.equals("com.zentania.sdk.trb4"))
				{
					handlePreferenceUpdate();
				}
			}
			else
			{
				logError("<217>");
			}
		}
	}

	/**
	 * Called upon system restart.
	 */
	private void handleBoot()
	{
		log("<218>");

		// Passes true as a second argument, unlike the other handlers, which use the one-argument
		// getInstance.
		MiniAppAgent.getInstance(context.getApplicationContext(), true);
	}

	/**
	 * Called when a package is replaced.
	 */
	private void handlePackageReplaced()
	{
		if (intent.getData() != null)
		{
			// For a package URI the scheme-specific part is the package name. Only the replacement
			// of this same app triggers the agent; TextUtils.equals tolerates null.
			String targetAppPackage = intent.getData().getSchemeSpecificPart();
			boolean shouldUpdate = TextUtils.equals(targetAppPackage, context.getPackageName());
			if (shouldUpdate)
			{
				log("<219>");

				MiniAppAgent.getInstance(context.getApplicationContext());

				return;
			}
		}
	}

	/**
	 * 
	 */
	private void handleRefresh()
	{
		log("<220>");

		MiniAppAgent.getInstance(this.context.getApplicationContext());
	}

	/**
	 * 
	 */
	private void handleUiServiceSwitch()
	{
		log("<221>");

		// Defaults to true, so a broadcast without this extra enables the service.
		boolean enableService = this.intent.getBooleanExtra(
				"com.zentania.sdk.p29", true);

		if (enableService)
		{
			// Enable the UI service if it is not enabled yet.
			if (!Utils.isUiServiceEnabled(this.context))
			{
				Utils.setServiceEnabled(this.context, true);
				Utils.sendBindUiBroadcast(this.context);
			}
		}
		else
		{
			if (Utils.isUiServiceEnabled(this.context))
			{
				// The disable path does not call setServiceEnabled. It only asks the agent to
				// refresh all mini-apps, and only while the service is enabled.
				MiniAppAgent.getInstance(this.context).requestRefreshAll();
			}
		}
	}

	private void handleUiPreferences()
	{
		String sendingApplication = this.intent.getStringExtra("com.zentania.sdk.p4");
		String receivingApplication =  this.context.getPackageName();
		boolean fromSelf = sendingApplication.equals(receivingApplication);
		// Broadcasts this app sent to itself are ignored, so only values from another app are
		// stored.
		if (!fromSelf)
		{
			log("<222>" + this.intent.getLongExtra("com.zentania.sdk.p30", 0));
			// Missing long extras are stored as 0.
			PreferenceStore prefs = new PreferenceStore("uprf",
					this.context.getApplicationContext());
			prefs.putLong("uiprf2", this.intent.getLongExtra("com.zentania.sdk.p31", 0));
			prefs.putLong("uiprf1", this.intent.getLongExtra("com.zentania.sdk.p30", 0));
			prefs.commit();
		}
	}
	
	private void handlePreferenceUpdate()
	{
		String filename = this.intent.getStringExtra("com.zentania.sdk.p40");
		String key 		= this.intent.getStringExtra("com.zentania.sdk.p37");
		int valueType 	= this.intent.getIntExtra(	"com.zentania.sdk.p39", 0);
		
		String sendingApplication = this.intent.getStringExtra("com.zentania.sdk.p4");
		String receivingApplication =  this.context.getPackageName();
		
		PreferenceStore prefs = new PreferenceStore(filename, context);
		
		// TextUtils.equals treats two nulls as equal and a single null as unequal.
		boolean fromSelf = TextUtils.equals(receivingApplication, sendingApplication);
		// filename, key and a non-zero type are all required. A type of 0, the default when the
		// extra is absent, means nothing is written.
		if (!fromSelf && filename != null && key != null && valueType != 0)
		{	
			// broadcast data received
			log("<223>");
			
			// Type codes: 1 int, 2 String, 3 long, 4 boolean, 5 float. Any other non-zero code
			// writes nothing but still reaches commit.
			switch (valueType)
			{
			case 1:
				prefs.putInt(key, this.intent.getIntExtra(	"com.zentania.sdk.p38", 0));
				break;
			case 3:
				prefs.putLong(key, this.intent.getLongExtra( "com.zentania.sdk.p38", 0));
				break;
			case 5:
				prefs.putFloat(key, this.intent.getFloatExtra( "com.zentania.sdk.p38", 0));
				break;
			case 4:
				prefs.putBoolean(key, this.intent.getBooleanExtra( "com.zentania.sdk.p38", false));
				break;
			case 2:
				prefs.putString(key, this.intent.getStringExtra( "com.zentania.sdk.p38"));
				break;
			}

			prefs.commit();
		}
	}
	
	/**
	 * logs the given String
	 * 
	 * @param s
	 */
	void log(String s)
	{
		Utils.logMessage("<224>", s);
	}

	/**
	 * logs the given String as an error
	 * 
	 * @param s
	 */
	void logError(String s)
	{
		// Same tag as log, but sent through logEvent instead of logMessage.
		Utils.logEvent("<224>", s);
	} 	
}
