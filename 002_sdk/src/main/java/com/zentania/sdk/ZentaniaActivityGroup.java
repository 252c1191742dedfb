package com.zentania.sdk;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

/**
 * ActivityGroup that hands its lifecycle calls to a MiniAppController.
 */
abstract class ZentaniaActivityGroup extends ActivityGroup implements
		ZentaniaStartInfo {
	private MiniAppController delegate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Created before super.onCreate so that any override running during it already finds a
		// delegate.
		delegate = new MiniAppController(this, new ActivityGroupCallbacks());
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
		// The default back behaviour is reached only through ActivityGroupCallbacks.onDismiss.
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

	/**
	 * Pass the new intent to the delegate.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		delegate.onNewIntent(intent);
	}

	/**
	 * @see com.zentania.sdk.ZentaniaStartInfo#getZentaniaAppId()
	 */
	@Override
	public long getZentaniaAppId() {
		return delegate.getMiniAppId();
	}

	/**
	 * @see com.zentania.sdk.ZentaniaStartInfo#isStartedByZentania()
	 */
	@Override
	public boolean isStartedByZentania() {
		return delegate.isMiniApp();
	}

	/**
	 * Exposes the ActivityGroup implementations to the controller.
	 */
	private class ActivityGroupCallbacks implements MenuListener {
		@Override
		public boolean onVisibilityChanged(boolean nonRoot) {
			// Calls the superclass directly. Calling moveTaskToBack here would route back through
			// the delegate and recurse.
			return ZentaniaActivityGroup.super.moveTaskToBack(nonRoot);
		}

		@Override
		public void onDismiss() {
			// Calls the superclass so the back press is not sent to the delegate a second time.
			ZentaniaActivityGroup.super.onBackPressed();
		}

		@Override
		public boolean onPrepareMenu(Menu menu) {
			return ZentaniaActivityGroup.super.onCreateOptionsMenu(menu);
		}
	}
}
