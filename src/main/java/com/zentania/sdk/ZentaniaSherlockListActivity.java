/*
 * Makes an ActionBarSherlock list screen usable as a Zentania mini-app by sending lifecycle
 * events, back handling and activity launches to a MiniAppHost. A SuperCallBridge passed to the
 * host as both HostCallback and SessionListener gives it access to the base versions of overridden
 * methods. Whether the host runs before or after the super call differs per callback, and changing
 * that order changes behaviour.
 */
package com.zentania.sdk;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.actionbarsherlock.app.SherlockListActivity;

public class ZentaniaSherlockListActivity extends SherlockListActivity implements ZentaniaStartInfo {

    private MiniAppHost helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SuperCallBridge callbacks = new SuperCallBridge();
        // Ready before super.onCreate, because overrides such as moveTaskToBack read helper and
        // could otherwise be reached while it is null.
        this.helper = new MiniAppHost(this, callbacks, callbacks);

        super.onCreate(savedInstanceState);
        this.helper.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // Back presses go only to the host; the base onBackPressed runs only if the host calls it
        // through the bridge.
        this.helper.onBackPressed();
    }

    @Override
    public boolean moveTaskToBack(boolean nonRoot) {
        // Returns whatever the host reports; the actual move is done by the bridge when the host
        // asks for it.
        return this.helper.handleBack(nonRoot);
    }

    @Override
    protected void onDestroy() {
        // The host is released before the base class destroys the activity.
        this.helper.onDestroy();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.helper.onPause();
        // Every pause ends with the host's onPause followed by onFocusLost.
        this.helper.onFocusLost();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.helper.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.helper.onResume();
    }

    @Override
    protected void onRestart() {
        // The host is notified ahead of the base onRestart.
        this.helper.onRestart();
        super.onRestart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.helper.onNewIntent(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Launches are proxied by the host in both overloads; without options this one passes
        // null.
        this.helper.startProxiedActivity(intent, requestCode, null);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        this.helper.startProxiedActivity(intent, requestCode, options);
    }

    /**
     * In mini-app mode, moves a showing dialog into a window above the floating panel.
     */
    public void makeDialogZentaniaCompatible(Dialog dialog) {
        this.helper.attachDialog(dialog);
    }

    @Override
    public boolean isStartedByZentania() {
        return this.helper.isMiniApp();
    }

    @Override
    public long getZentaniaAppId() {
        return this.helper.getAppId();
    }

    /**
     * Reaches the base class with ZentaniaSherlockListActivity.super, bypassing this class's
     * overrides, which would otherwise hand the call straight back to the host.
     */
    private class SuperCallBridge implements HostCallback, SessionListener {
        @Override
        public boolean handleBack(boolean nonRoot) {
            return ZentaniaSherlockListActivity.super.moveTaskToBack(nonRoot);
        }

        @Override
        public void onBackPressed() {
            ZentaniaSherlockListActivity.super.onBackPressed();
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            return ZentaniaSherlockListActivity.super.onCreateOptionsMenu(menu);
        }

        @Override
        public void launchActivity(Intent intent, int requestCode) {
            ZentaniaSherlockListActivity.super.startActivityForResult(intent, requestCode);
        }

        @Override
        public void launchActivityWithOptions(Intent intent, int requestCode, Bundle options) {
            ZentaniaSherlockListActivity.super.startActivityForResult(intent, requestCode, options);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Dispatches to the activity's own onActivityResult, not super, so results reach any
            // override in an app subclass.
            ZentaniaSherlockListActivity.this.onActivityResult(requestCode, resultCode, data);
        }
    }
}
