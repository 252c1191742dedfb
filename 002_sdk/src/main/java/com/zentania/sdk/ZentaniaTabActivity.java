package com.zentania.sdk;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

/**
 * TabActivity host that hands lifecycle, back, task and menu calls to a MiniAppController.
 */
abstract class ZentaniaTabActivity extends TabActivity implements ZentaniaStartInfo {

    private MiniAppController delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Built before super.onCreate, so overrides that use the controller never see null.
        delegate = new MiniAppController(this, new HostCallbackImpl());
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
        // The framework's moveTaskToBack is reachable only through
        // HostCallbackImpl.onVisibilityChanged.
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

    @Override
    public long getZentaniaAppId() {
        return delegate.getMiniAppId();
    }

    @Override
    public boolean isStartedByZentania() {
        return delegate.isMiniApp();
    }

    /**
     * Gives the controller the default TabActivity behaviour. The Outer.super calls skip this
     * class's overrides, which would route straight back into the controller.
     */
    private class HostCallbackImpl implements MenuListener {
        @Override
        public boolean onVisibilityChanged(boolean visible) {
            return ZentaniaTabActivity.super.moveTaskToBack(visible);
        }

        @Override
        public void onDismiss() {
            ZentaniaTabActivity.super.onBackPressed();
        }

        @Override
        public boolean onPrepareMenu(Menu menu) {
            return ZentaniaTabActivity.super.onCreateOptionsMenu(menu);
        }
    }
}
