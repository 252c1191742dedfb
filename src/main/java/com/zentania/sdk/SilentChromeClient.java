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
        // returning true consumes the dialog, so nothing is shown; the page's script goes on as
        // if OK was pressed
        result.confirm();
        return true;
    }

    @Override
    public boolean onJsConfirm(final WebView view, final String url, final String message, final JsResult result) {
        // Consumed like onJsAlert, so no confirm dialog appears; the page gets false, as if
        // Cancel was pressed.
        result.cancel();
        return true;
    }

    @Override
    public boolean onJsPrompt(final WebView view, final String url, final String message, final String defaultValue, final JsPromptResult result) {
        result.cancel();
        return true;
    }

    @Override
    public boolean onJsTimeout() {
        // Returning true lets a long-running script keep running.
        return true;
    }

}
