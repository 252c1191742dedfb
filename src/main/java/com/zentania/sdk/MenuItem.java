/*
 * Holds one menu entry: a copy of a ZentaniaMiniApp wrapped in a subclass chosen by app type, plus
 * display and state flags such as the cached icon bitmap read by the menu adapter.
 */
package com.zentania.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.regex.Pattern;

class MenuItem {

	/**
	 * Filter rule data made of a filter type, a package name, an app id and compiled URL patterns;
	 * urlPatterns starts empty.
	 */
	static class MatchRule
	{
		int filterType;
		String packageName;
		long appId;
		ArrayList<Pattern> urlPatterns = new ArrayList<Pattern>();
		
	}
	 
	 Date startDate;
	 Date endDate;
	 Hashtable<Integer,Handler> handlers;
	 ArrayList<MatchRule> rules;
	 long appId;
	 long timestamp;
     boolean isPinned = false;
	 boolean isNotified = false;
	 boolean isBadged = false;
     boolean isVisible = true;
	 boolean isEnabled = true;
	 boolean isActive = false;
	 boolean isInternal = false;
	 Bitmap iconBitmap;
	 ZentaniaMiniApp app;

	 /**
	  * Leaves appId at 0, with an empty ZentaniaMiniApp.
	  */
	 MenuItem() {
		app = new ZentaniaMiniApp();
	}
	 
	MenuItem(Context context, ZentaniaMiniApp app) {
		appId = app.getAppId();
		// appType picks the wrapper: 1, 2, 3, 4 and 6 each get their own subclass, and any other
		// value, including 5, gets a plain ZentaniaMiniApp copy.
		switch (app.appType) {
		case 1:
			this.app = new ZentaniaPopOutMiniApp(app);
			break;
		case 2:
			this.app = new ZentaniaNotificationMiniApp(app);
			break;
		case 3:
			this.app = new ZentaniaPersistentMiniApp(app);
			break;
		case 4:
			this.app = new ZentaniaStandaloneMiniApp(app);
			break;
		case 6:
			this.app = new ZentaniaHomeMiniApp(app);
			break;
		default:
			this.app = new ZentaniaMiniApp(app);
			break;
		}

		// Without an icon, this falls back to the host package's application icon resource. A
		// lookup failure is only logged and leaves the icon null.
		if (this.app.icon == null) {
			
			try {
				String packageName = context.getPackageName();
				PackageManager pm = context.getPackageManager();
				if (pm != null && packageName != null) {
					PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
					if (packageInfo != null && packageInfo.applicationInfo != null) {
						int icon = packageInfo.applicationInfo.icon;
						this.app.setIcon(context, icon);
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				log("<308>");
			}
		}
	}

	void log(String message) {
		Utils.logMessage("<309>", message);
	}

	}
