package com.zentania.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.actionbarsherlock.app.SherlockListActivity;

public class ZentaniaSherlockListActivity extends SherlockListActivity implements ZentaniaStartInfo {

    private MiniAppController helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.helper = new MiniAppController(this, new SuperCallBridge());

        super.onCreate(savedInstanceState);
        this.helper.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.helper.onPause();
    }

    @Override
    public void onBackPressed() {
        this.helper.onBackPressed();
    }

    @Override
    public boolean moveTaskToBack(boolean nonRoot) {
        return this.helper.handleBack(nonRoot);
    }

    @Override
    protected void onDestroy() {
        this.helper.onUserLeave();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.helper.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.helper.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.helper.onStop();
    }

    @Override
    protected void onRestart() {
        this.helper.onDestroy();
        super.onRestart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.helper.onNewIntent(intent);
    }

    @Override
    public boolean isStartedByZentania() {
        return this.helper.isMiniApp();
    }

    @Override
    public long getZentaniaAppId() {
        return this.helper.getMiniAppId();
    }

    private class SuperCallBridge implements MenuListener {
        @Override
        public boolean onVisibilityChanged(boolean nonRoot) {
            return ZentaniaSherlockListActivity.super.moveTaskToBack(nonRoot);
        }

        @Override
        public void onDismiss() {
            ZentaniaSherlockListActivity.super.onBackPressed();
        }

        @Override
        public boolean onPrepareMenu(Menu menu) {
            return ZentaniaSherlockListActivity.super.onCreateOptionsMenu(menu);
        }

    }
}
