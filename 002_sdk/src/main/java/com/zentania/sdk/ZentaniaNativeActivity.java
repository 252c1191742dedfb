package com.zentania.sdk;

import android.annotation.TargetApi;
import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

/**
 * Base class for implementing an Android activity that runs a native library.
 */

@TargetApi(9)
abstract class ZentaniaNativeActivity extends NativeActivity implements
		ZentaniaStartInfo {
	private MiniAppController delegate;

	// Gives the controller access to the superclass implementations
	private class NativeActivityBridge implements MenuListener {
		@Override
		public boolean onVisibilityChanged(boolean start) {
			return ZentaniaNativeActivity.super.moveTaskToBack(start);
		}

		@Override
		public void onDismiss() {
			ZentaniaNativeActivity.super.onBackPressed();
		}

		@Override
		public boolean onPrepareMenu(Menu menu) {
			return ZentaniaNativeActivity.super.onCreateOptionsMenu(menu);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so that any overridden callback reached from the
		// superclass finds a controller in place.
		delegate = new MiniAppController(this, new NativeActivityBridge());

		super.onCreate(savedInstanceState);

		delegate.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		delegate.onPause();
	}

	@Override
	public void onBackPressed() {
		delegate.onBackPressed();
	}

	@Override
	public boolean moveTaskToBack(boolean nonRoot) {
		return delegate.handleBack(nonRoot);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return delegate.onCreateMenu(menu);
	}

	@Override
	protected void onDestroy() {
		delegate.onUserLeave();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		delegate.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		delegate.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		delegate.onStop();
	}

	@Override
	protected void onRestart() {
		delegate.onDestroy();
		super.onRestart();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		delegate.onNewIntent(intent);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zentania.sdk.ZentaniaStartInfo#getZentaniaAppId()
	 */
	@Override
	public long getZentaniaAppId() {
		return delegate.getMiniAppId();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zentania.sdk.ZentaniaStartInfo#isStartedByZentania()
	 */
	@Override
	public boolean isStartedByZentania() {
		return delegate.isMiniApp();
	}
}
