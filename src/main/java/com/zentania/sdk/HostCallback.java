/*
 * Callbacks MiniAppHost uses to launch activities and delegate back handling; one member also
 * receives the options menu.
 */
package com.zentania.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

interface HostCallback {

	boolean onCreateOptionsMenu(Menu menu);

	void launchActivity(Intent intent, int requestCode);

	void launchActivityWithOptions(Intent intent, int requestCode, Bundle options);

	void onBackPressed();

	boolean handleBack(boolean nonRoot);

}
