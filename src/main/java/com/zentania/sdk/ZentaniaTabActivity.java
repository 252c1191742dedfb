/*
 * Forwards lifecycle, back, task-switch and activity-start calls from this tab host to a
 * MiniAppHost delegate, which also answers the app-id and mini-app queries. The delegate is
 * created in onCreate, and every other override goes through it, so nothing here may run before
 * onCreate. An inner callback object gives the delegate the superclass behaviour, so the delegate
 * can fall back to the framework's defaults without looping through these overrides.
 */
package com.zentania.sdk;

import android.app.TabActivity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

/**
 * TabActivity host that hands lifecycle, back, task and menu calls to a MiniAppHost.
 */
abstract class ZentaniaTabActivity extends TabActivity implements ZentaniaStartInfo {

    /**
     * Null until onCreate assigns it; each override below dereferences it.
     */
    private MiniAppHost delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Built before super.onCreate, so overrides that use the controller never see null.
        HostCallbackImpl callbacks = new HostCallbackImpl();
        // One object serves as both the host callback and the session listener.
        delegate = new MiniAppHost(this, callbacks, callbacks);
        super.onCreate(savedInstanceState);
        delegate.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        delegate.onBackPressed();
    }

    @Override
    public boolean moveTaskToBack(boolean nonRoot) {
        // The framework's moveTaskToBack is reachable only through
        // HostCallbackImpl.handleBack.
        return delegate.handleBack(nonRoot);
    }

    @Override
    protected void onDestroy() {
        // Delegate teardown runs before the superclass, the reverse of pause, stop and resume,
        // where super comes first.
        delegate.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        delegate.onPause();
        // Pausing also reports focus loss to the delegate, after the pause itself.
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
        // As in onDestroy, the delegate goes before the superclass.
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
        // Both overloads go to the delegate instead of the framework; this one passes null
        // options. The framework versions stay reachable only through HostCallbackImpl's launch
        // methods.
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

    @Override
    public long getZentaniaAppId() {
        return delegate.getAppId();
    }

    @Override
    public boolean isStartedByZentania() {
        return delegate.isMiniApp();
    }

    /**
     * Gives the controller the default TabActivity behaviour. The Outer.super calls skip this
     * class's overrides, which would route straight back into the controller.
     */
    private class HostCallbackImpl implements HostCallback, SessionListener {
        @Override
        public boolean handleBack(boolean nonRoot) {
            return ZentaniaTabActivity.super.moveTaskToBack(nonRoot);
        }

        @Override
        public void onBackPressed() {
            ZentaniaTabActivity.super.onBackPressed();
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            return ZentaniaTabActivity.super.onCreateOptionsMenu(menu);
        }

        @Override
        public void launchActivity(Intent intent, int requestCode) {
            ZentaniaTabActivity.super.startActivityForResult(intent, requestCode);
        }

        @Override
        public void launchActivityWithOptions(Intent intent, int requestCode, Bundle options) {
            ZentaniaTabActivity.super.startActivityForResult(intent, requestCode, options);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Called through the outer instance rather than super, so a subclass override of
            // onActivityResult still receives the result.
            ZentaniaTabActivity.this.onActivityResult(requestCode, resultCode, data);
        }
    }
}
