/*
 * Gives a plain Activity the same delegation as the other Zentania activity bases: a MiniAppHost
 * made in onCreate receives lifecycle, back, launch and dialog calls. The host reaches the hidden
 * superclass behaviour through ActivityCallbacks, which is passed to it at construction. Every
 * method of the activity other than onCreate uses delegate, so none may run before onCreate.
 */
package com.zentania.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

/**
 * Activity that hands its lifecycle calls to a MiniAppHost.
 */
abstract class ZentaniaActivity extends Activity implements ZentaniaStartInfo {
	private MiniAppHost delegate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityCallbacks callbacks = new ActivityCallbacks();
		// The callbacks object serves as both host arguments. Creating the host before
		// super.onCreate means overrides hit during superclass setup never see a null delegate.
		delegate = new MiniAppHost(this, callbacks, callbacks);
		super.onCreate(savedInstanceState);
		delegate.onCreate(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		// The default back behaviour is reached only through ActivityCallbacks.onBackPressed.
		delegate.onBackPressed();
	}

	@Override
	public boolean moveTaskToBack(boolean nonRoot) {
		return delegate.handleBack(nonRoot);
	}

	@Override
	protected void onDestroy() {
		// The host is torn down while the activity is still fully alive, before the superclass
		// destroys it.
		delegate.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		delegate.onPause();
		// The order is the superclass pause, then the host pause, then the focus-loss notice.
		delegate.onFocusLost();
	}

	@Override
	protected void onStop() {
		super.onStop();
		delegate.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		delegate.onResume();
	}

	@Override
	protected void onRestart() {
		delegate.onRestart();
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

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		delegate.startProxiedActivity(intent, requestCode, null);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		// Both launch overloads go to the host, which decides how the activity is started.
		delegate.startProxiedActivity(intent, requestCode, options);
	}

	/**
	 * In mini-app mode, moves a showing dialog into a window above the floating panel.
	 */
	public void makeDialogZentaniaCompatible(Dialog dialog) {
		delegate.attachDialog(dialog);
	}

	/**
	 * @see com.zentania.sdk.ZentaniaStartInfo#getZentaniaAppId()
	 */
	@Override
	public long getZentaniaAppId() {
		return delegate.getAppId();
	}

	/**
	 * @see com.zentania.sdk.ZentaniaStartInfo#isStartedByZentania()
	 */
	@Override
	public boolean isStartedByZentania() {
		return delegate.isMiniApp();
	}

	/**
	 * Exposes the Activity implementations to the controller.
	 */
	private class ActivityCallbacks implements HostCallback, SessionListener {
		@Override
		public boolean handleBack(boolean nonRoot) {
			// Here super bypasses this class's moveTaskToBack, which otherwise loops back into the
			// host.
			return ZentaniaActivity.super.moveTaskToBack(nonRoot);
		}

		@Override
		public void onBackPressed() {
			ZentaniaActivity.super.onBackPressed();
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Using super skips any subclass override and gives the host the default Activity menu
			// result.
			return ZentaniaActivity.super.onCreateOptionsMenu(menu);
		}

		@Override
		public void launchActivity(Intent intent, int requestCode) {
			// Using super skips this class's two-argument override, which forwards to
			// startProxiedActivity.
			ZentaniaActivity.super.startActivityForResult(intent, requestCode);
		}

		@Override
		public void launchActivityWithOptions(Intent intent, int requestCode, Bundle options) {
			ZentaniaActivity.super.startActivityForResult(intent, requestCode, options);
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Results go through the activity's own onActivityResult, so subclasses that override
			// it receive them.
			ZentaniaActivity.this.onActivityResult(requestCode, resultCode, data);
		}
	}
}
