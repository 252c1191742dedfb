package com.zentania.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Search panel: a text field with clear and search buttons above a WebView. Google pages stay in
 * the WebView and every other URL is passed to urlCallback.
 */
class SearchView extends AdFrameLayout {
    private WebView webView;
    private TextView editText;
    private View spinner;

    void setUrlCallback(UrlCallback urlCallback) {
        this.urlCallback = urlCallback;
    }

    private SearchBarLayout contentView;
    private UrlCallback urlCallback;
    private boolean loading;
    private boolean focused;
    private StateFrameLayout deleteButton;
    private boolean resumed = false;
    private String lastUrl = "about:blank";
    Context context;
    EventTracker tracker;

    interface UrlCallback {
        void onNavigate(String url);
    }

    SearchView(Context context, EventTracker tracker) {
        super(context);
        this.context = context;
        this.tracker = tracker;
        initViews();
    }

    /**
     * The order matters. initEditText runs before initSearchButton, which attaches listeners to
     * editText. updateVisibility reads deleteButton, which is set only in initDeleteButton.
     */
    private void initViews() {
        contentView = new SearchBarLayout(context, null);
        addView(contentView);

        FrameLayout seperator = (FrameLayout) contentView.findViewByName("seperator");
        // An alpha of 0x33 is 51 of 255, so the separator is black at about 20 percent opacity.
        seperator.setBackgroundColor(0x33000000);

        spinner = contentView.findViewByName("spinner");
        spinner.setVisibility(View.GONE);
        contentView.removeView(spinner);

        RoundedLayout textFieldView = new RoundedLayout(context);
        LinearLayout parent = (LinearLayout) contentView.findViewByName("textFieldView");
        // The children move into the RoundedLayout before it takes the old container's place, so
        // the field keeps its contents and gains the rounded background.
        ZentaniaHelper.moveChildren(parent, textFieldView);
        ZentaniaHelper.replaceView(parent, textFieldView);

        initEditText();
        initWebView();
        initDeleteButton();
        initSearchButton();
    }

    private void initDeleteButton() {
        FrameLayout deleteBtn = (FrameLayout) contentView.findViewByName("deleteBtn");
        deleteButton = new StateFrameLayout(deleteBtn, context);

        // Height copies width so the plus picture is square; only the horizontal padding is
        // subtracted.
        int width = deleteButton.getLayoutParams().width - deleteButton.getPaddingLeft() - deleteButton.getPaddingRight();
        int height = width;
        Picture picture = PictureFactory.createPlusPicture(width, height, 0xff999999, ZentaniaHelper.dpToPx(2f, context));
        deleteButton.setForegroundPicture(picture);

        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.trackEvent("Search", "Clear Search Text Box", false);
                editText.setText("");
            }
        });
    }

    private void initSearchButton() {
        StateFrameLayout buttonView = new StateFrameLayout(contentView.findViewByName("button"), context);

        int width = buttonView.getLayoutParams().width - buttonView.getPaddingLeft() - buttonView.getPaddingRight();
        int height = buttonView.getLayoutParams().height - buttonView.getPaddingTop() - buttonView.getPaddingBottom();
        Picture picture = PictureFactory.createCircleCrossPicture(width, height, 0xff777777, ZentaniaHelper.dpToPx(3f, context));
        buttonView.setForegroundPicture(picture);

        buttonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.trackEvent("Search", "Search", "Header Button", true);
                performSearch();
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    tracker.trackEvent("Search", "Search", "Keyboard", true);
                    performSearch();
                    return true;
                }
                return false;
            }
        });
        editText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    tracker.trackEvent("Search", "Search", "Physical Keyboard", true);
                    performSearch();
                    // Returning true consumes Enter so it never reaches the single-line field.
                    return true;
                }
                return false;
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webView = (WebView) contentView.findViewByName("webView");

        webView.setWebChromeClient(new ChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // only Google pages stay inside the search view
                boolean consumed = false;
                if (url.matches("https?://[^\\.]*\\.?google\\.[^/]*/.*")) {
                    trackSearchType(url);
                } else {
                    tracker.trackEvent("Search", "Search External Navigate", false);
                    // urlCallback must be set before the first outside link is followed. Returning
                    // true stops this WebView from loading that URL.
                    urlCallback.onNavigate(url);
                    view.stopLoading();
                    consumed = true;
                }
                return consumed;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loading = false;
                updateVisibility();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loading = true;
                updateVisibility();
            }
        });
        webView.setVerticalScrollbarOverlay(true);

        // Every device sends this one fixed user agent instead of the WebView default.
        String userAgent = "Mozilla/5.0 (Linux; Android 4.3; Nexus 4 Build/JWR66Y) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.92 Mobile Safari/537.36";
        webView.getSettings().setUserAgentString(userAgent);

        // about:blank is the empty state that lastUrl, clearSession and onResume compare against.
        webView.loadUrl("about:blank");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSupportZoom(true);
        // From API 11 zoom works by gesture with the on-screen buttons hidden. Older levels cannot
        // hide the buttons, so built-in zoom is turned off there.
        if (Build.VERSION.SDK_INT >= 11) {
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
        } else {
            webView.getSettings().setBuiltInZoomControls(false);
        }
        webView.requestFocus();

        if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT <= 16) {
            ZentaniaHelper.setSoftwareLayer(webView);
        }
    }

    private void trackSearchType(String url) {
        String label;
        // The first matching tbm value wins and anything else counts as Web. For example, a URL
        // containing tbm=nws is logged as News.
        if (url.contains("tbm=isch")) {
            label = "Images";
        } else if (url.contains("tbm=vid")) {
            label = "Video";
        } else if (url.contains("tbm=blg")) {
            label = "Blogs";
        } else if (url.contains("tbm=bks")) {
            label = "Books";
        } else if (url.contains("tbm=dsc")) {
            label = "Discussions";
        } else if (url.contains("tbm=nws")) {
            label = "News";
        } else if (url.contains("tbm=pts")) {
            label = "Patents";
        } else if (url.contains("tbm=plcs")) {
            label = "Places";
        } else if (url.contains("tbm=rcp")) {
            label = "Recipes";
        } else if (url.contains("tbm=shop")) {
            label = "Shopping";
        } else {
            label = "Web";
        }
        tracker.trackEvent("Search", "Search Internal Navigate", label, false);
    }

    private void initEditText() {
        editText = (TextView) contentView.findViewByName("editText");
        editText.setSingleLine(true);

        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                focused = hasFocus;
                // The event is tracked only when focus is gained, but visibility updates on both
                // gain and loss.
                if (focused) {
                    tracker.trackEvent("Search", "Edit Search Text Box", true);
                }
                updateVisibility();
            }
        });

        editText.setText("");
        editText.setTextColor(0xff000000);
    }

    private void updateVisibility() {
        // Focus outranks loading: while the field has focus the clear button shows and the spinner
        // hides, even during a page load. Each call made while focused shows the keyboard again,
        // including calls from page start and finish.
        if (focused) {
            deleteButton.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
            editText.setPadding(editText.getPaddingLeft(), 0, 0, 0);
            ZentaniaHelper.showSoftKeyboard(context, editText);
        } else if (loading) {
            deleteButton.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);
            editText.setPadding(editText.getPaddingLeft(), 0, 0, 0);
        } else {
            deleteButton.setVisibility(View.GONE);
            spinner.setVisibility(View.GONE);
            // The 10dp right padding applies only in the idle state, when neither the clear button
            // nor the spinner is shown.
            editText.setPadding(editText.getPaddingLeft(), 0, (int) ZentaniaHelper.dpToPx(10f, context), 0);
        }
    }

    /**
     * Draws a white rounded box above a light gray copy shifted down by shadowOffset, so a thin
     * gray edge shows along the bottom.
     */
    class RoundedLayout extends LinearLayout {
        float shadowOffset;
        float cornerRadius;
        final Paint fillPaint;
        final Paint shadowPaint;

        public RoundedLayout(Context context) {
            super(context);

            // The background is removed so only the drawn shapes show. setWillNotDraw(false) is
            // required, otherwise a LinearLayout skips onDraw.
            setBackgroundDrawable(null);
            cornerRadius = ZentaniaHelper.dpToPx(2f, SearchView.this.context);
            shadowOffset = ZentaniaHelper.dpToPx(1.5f, SearchView.this.context);
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setColor(0xffffffff);
            shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadowPaint.setColor(0xffdfdfdf);
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // At 40px height with a 3px offset, the shadow covers y 3 to 40 and the fill covers 0
            // to 37, leaving gray visible from 37 to 40.
            RectF frame = new RectF(0, shadowOffset, getWidth(), getHeight());
            canvas.drawRoundRect(frame,
                    cornerRadius,
                    cornerRadius,
                    shadowPaint);

            RectF frame2 = new RectF(0, 0, getWidth(), getHeight() - shadowOffset);
            canvas.drawRoundRect(frame2,
                    cornerRadius,
                    cornerRadius,
                    fillPaint);
            super.onDraw(canvas);
        }
    }

    private void performSearch() {
        CharSequence searchText = editText.getText();
        // Empty text does nothing: no history clear, no load, no keyboard change.
        if (searchText.length() <= 0) {
            return;
        }
        // History is cleared first so back navigation in isInteractive stops at this search's
        // results.
        webView.clearHistory();
        webView.requestFocus();
        // HTML entities are turned into plain text before URL encoding. For example "a&amp;b"
        // becomes "a&b" and then q=a%26b.
        String url = "https://www.google.com/search?q="
                + Uri.encode(Html.fromHtml(editText.getText().toString()).toString());
        webView.loadUrl(url);
        ZentaniaHelper.hideSoftKeyboard(context, editText);
    }

    /**
     * @return true if the web view went back a page; false if not
     */
    @Override
    public boolean isInteractive() {
        // At least two earlier entries are needed. At index 2 it steps back to 1, while at index 1
        // it returns false, so the first entry is never reached.
        WebBackForwardList history = webView.copyBackForwardList();
        if (history.getCurrentIndex() > 1) {
            webView.goBack();
            return true;
        }
        return false;
    }

    void clearSession() {
        // Runs only while paused and not already blank. lastUrl, saved in onPause, lets onResume
        // load the page again.
        if (!resumed && !"about:blank".equals(webView.getUrl())) {
            logDebug("<453>");
            webView.clearHistory();
            webView.clearCache(true);
            webView.loadUrl("about:blank");
            webView.freeMemory();
        }
    }

    @SuppressLint("NewApi")
    void onPause() {
        resumed = false;
        // getUrl can be null, and lastUrl keeps its previous value then, so it is never null.
        if (webView.getUrl() != null) {
            lastUrl = webView.getUrl();
        }
        // Below API 11 the method is looked up by name and invoked. Any failure is ignored so the
        // pause state still changes.
        if (Build.VERSION.SDK_INT >= 11) {
            webView.onPause();
        } else {
            try {
                ZentaniaHelper.getMethodCompat(WebView.class, "onPause").invoke(webView);
            } catch (Exception e) {
            }
        }
    }

    @SuppressLint("NewApi")
    void onResume() {
        resumed = true;
        // A session cleared while paused comes back as lastUrl with empty history. Nothing is
        // loaded if no real page was ever saved.
        if ("about:blank".equals(webView.getUrl())
                && !"about:blank".equals(lastUrl)) {
            webView.clearHistory();
            webView.loadUrl(lastUrl);
        }
        if (Build.VERSION.SDK_INT >= 11) {
            webView.onResume();
        } else {
            try {
                ZentaniaHelper.getMethodCompat(WebView.class, "onResume").invoke(webView);
            } catch (Exception e) {
            }
        }
    }

    private void logDebug(String message) {
        Log.d("SearchView", message);
    }
}
