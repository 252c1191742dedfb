package com.zentania.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Base class for implementing an Android activity that runs in Sherlock mode.
 */

abstract class ZentaniaSherlockActivity2 extends SherlockFragmentActivity implements
		ZentaniaStartInfo {
	private MiniAppController delegate;

	// Gives the controller access to the superclass implementations
	private class SherlockActivityBridge implements MenuListener {
		@Override
		public boolean onVisibilityChanged(boolean start) {
			return ZentaniaSherlockActivity2.super.moveTaskToBack(start);
		}

		@Override
		public void onDismiss() {
			ZentaniaSherlockActivity2.super.onBackPressed();
		}

		@Override
		public boolean onPrepareMenu(Menu menu) {
			return ZentaniaSherlockActivity2.super.onCreateOptionsMenu(menu);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so overridden callbacks reached during superclass setup find a
		// controller.
		delegate = new MiniAppController(this, new SherlockActivityBridge());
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
	 * @see com.zentania.sdk.ZentaniaStartInfo#isStartedByZentania()
	 */
	@Override
	public boolean isStartedByZentania() {
		return delegate.isMiniApp();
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
}
