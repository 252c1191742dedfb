package com.zentania.sdk;

import android.view.Menu;

/**
 * Callbacks for menu visibility changes, options menu creation and dismissal.
 */
interface MenuListener {

	boolean onVisibilityChanged(boolean visible);

	boolean onCreateOptionsMenu(Menu menu);
	
	void onDismiss();
}
