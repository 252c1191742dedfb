package com.zentania.sdk;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebView client that shows no JavaScript alert, confirm or prompt dialogs.
 */
class SilentChromeClient extends WebChromeClient {

    @Override
    public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
        // returning true consumes the dialog, so nothing is shown
        return true;
    }

    @Override
    public boolean onJsConfirm(final WebView view, final String url, final String message, final JsResult result) {
        // Consumed like onJsAlert, so no confirm dialog appears.
        return true;
    }

    @Override
    public boolean onJsPrompt(final WebView view, final String url, final String message, final String defaultValue, final JsPromptResult result) {
        return true;
    }

    @Override
    public boolean onJsTimeout() {
        // Returning true lets a long-running script keep running.
        return true;
    }

}
