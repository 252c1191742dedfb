package com.zentania.sdk;

import android.content.Intent;

/**
 * Receives the result of an activity that MiniAppHost started for a result through
 * ZentaniaProxyActivity, in a task of its own where the platform cannot return it to the mini app.
 */
interface SessionListener {

	void onActivityResult(int requestCode, int resultCode, Intent data);

}
