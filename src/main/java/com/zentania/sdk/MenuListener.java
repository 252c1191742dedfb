package com.zentania.sdk;

import android.view.Menu;

/**
 * Callbacks for menu visibility changes, menu preparation and dismissal.
 */
interface MenuListener {

	boolean onVisibilityChanged(boolean visible);

	boolean onPrepareMenu(Menu menu);
	
	void onDismiss();
}
