/*
 * Forwards this activity's lifecycle, back-key and activity-start calls to a MiniAppHost delegate,
 * which decides how a mini-app should behave. The inner bridge hands the delegate the superclass
 * versions of these calls, so the delegate can fall back to default behaviour without re-entering
 * the overrides here, which would loop back to itself. The delegate is created in onCreate, and
 * every other override assumes onCreate has already run.
 */
package com.zentania.sdk;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Base class for implementing an Android activity that runs in Sherlock mode.
 */

abstract class ZentaniaSherlockFragmentActivity extends SherlockFragmentActivity implements
		ZentaniaStartInfo {
	private MiniAppHost delegate;

	// Gives the controller access to the superclass implementations
	private class SherlockActivityBridge implements HostCallback, SessionListener {
		@Override
		public boolean handleBack(boolean nonRoot) {
			// Calls super because this class's own moveTaskToBack forwards to delegate.handleBack
			// and would recurse.
			return ZentaniaSherlockFragmentActivity.super.moveTaskToBack(nonRoot);
		}

		@Override
		public void onBackPressed() {
			ZentaniaSherlockFragmentActivity.super.onBackPressed();
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			return ZentaniaSherlockFragmentActivity.super.onCreateOptionsMenu(menu);
		}

		@Override
		public void launchActivity(Intent intent, int requestCode) {
			// Calls super so as to bypass the override below, which routes every start through
			// delegate.startProxiedActivity.
			ZentaniaSherlockFragmentActivity.super.startActivityForResult(intent, requestCode);
		}

		@Override
		public void launchActivityWithOptions(Intent intent, int requestCode, Bundle options) {
			ZentaniaSherlockFragmentActivity.super.startActivityForResult(intent, requestCode, options);
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Dispatches to this activity's own onActivityResult, so a subclass override receives
			// the result.
			ZentaniaSherlockFragmentActivity.this.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SherlockActivityBridge callbacks = new SherlockActivityBridge();
		// The same bridge object serves as both the HostCallback and the SessionListener.
		delegate = new MiniAppHost(this, callbacks, callbacks);
		// The delegate field is assigned before super.onCreate runs.
		super.onCreate(savedInstanceState);       
		delegate.onCreate(savedInstanceState);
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
		// The delegate is torn down before the superclass finishes destroying the activity.
		delegate.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		delegate.onPause();
		// A pause is reported to the delegate both as a pause and as a loss of focus.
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

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		delegate.onNewIntent(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// The two-argument form passes null options to the shared proxy path.
		delegate.startProxiedActivity(intent, requestCode, null);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		delegate.startProxiedActivity(intent, requestCode, options);
	}

	/**
	 * In mini-app mode, moves a showing dialog into a window above the floating panel.
	 */
	public void makeDialogZentaniaCompatible(Dialog dialog) {
		delegate.attachDialog(dialog);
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
		return delegate.getAppId();
	}
}
