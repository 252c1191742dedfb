package com.zentania.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.net.URISyntaxException;

/**
 * Starts an activity for a result on behalf of a mini app (MiniAppHost.startProxiedActivity), in
 * a task of its own, and hands the result to the SessionListener kept for the mini app. The host
 * app's manifest must declare it.
 */
public class ZentaniaProxyActivity extends Activity {

    private long appId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        appId = intent.getLongExtra("com.zentania.sdk.pp1", 0L);

        // A re-created proxy has started its target already.
        if (savedInstanceState != null)
            return;

        try {
            Intent target = Intent.parseUri(intent.getStringExtra("com.zentania.sdk.pp3"), Intent.URI_INTENT_SCHEME);
            // The URI string cannot carry parcelable extras, so the whole extras bundle comes apart.
            Bundle extras = intent.getBundleExtra("com.zentania.sdk.pp6");
            if (extras != null)
                target.replaceExtras(extras);

            // Mode 1 waits for the target's result; any other mode only starts the target.
            if (intent.getIntExtra("com.zentania.sdk.pp2", 0) == 1) {
                startActivityForResult(target, intent.getIntExtra("com.zentania.sdk.pp5", -1),
                        intent.getBundleExtra("com.zentania.sdk.pp4"));
            }
            else {
                startActivity(target, intent.getBundleExtra("com.zentania.sdk.pp4"));
                finish();
            }
        }
        catch (URISyntaxException e) {
            ErrorReporter.reportException(this, e);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SessionListener listener = MiniAppAgent.getInstance(this).getSessionListener(appId);
        if (listener != null)
            listener.onActivityResult(requestCode, resultCode, data);
        finish();
    }
}
