/*
 * Runs an in-app search screen made of a text field, a clear button, a search button and a WebView
 * that shows the results. performSearch turns the typed text into a search URL and loads it into
 * the WebView. The WebViewClient keeps search-result URLs inside the view and hands every other
 * URL to the SearchListener, so setListener must be called before a result link is followed. The
 * shared focused and loading flags drive updateButtons. pauseWeb, resumeWeb and resetWeb share the
 * resumed flag and lastUrl, so a page cleared while paused is reloaded on resume.
 */
package com.zentania.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;

class SearchView extends MiniAppContainerView
{
	Context context;
	AnalyticsTracker tracker;
	
	private TextView editText;
	private SearchLayout searchLayout;
	private WebView webView;

	/**
	 * Mirrors the text field's focus; while true, updateButtons shows the clear button even if a
	 * page is loading.
	 */
	private boolean focused;
	/**
	 * True from onPageStarted until onPageFinished.
	 */
	private boolean loading;
	private View spinner;
	private StateDrawableLayout clearButton;
	private SearchListener listener;
	/**
	 * Set by resumeWeb and cleared by pauseWeb; resetWeb clears the page only while this is false.
	 */
	private boolean resumed = false;
	/**
	 * Last non-null URL recorded by pauseWeb; resumeWeb reloads it when the WebView has been reset
	 * to about:blank.
	 */
	private String lastUrl = "about:blank";
	
	SearchView(Context context, AnalyticsTracker tracker)
	{
		super(context);
		// Both fields are assigned before initViews, which needs context for every view it builds.
		this.context = context;
		this.tracker = tracker;
		initViews();
	}
	
    /**
     * setupEditText must run before setupSearchButton, because setupSearchButton attaches its key
     * and editor listeners to editText.
     */
    private void initViews()
    {
		searchLayout = new SearchLayout(context, null);
		addView(searchLayout);

		FrameLayout seperator = (FrameLayout) searchLayout.findViewByName("seperator");
		seperator.setBackgroundColor(0x32000000);
		
		spinner = searchLayout.findViewByName("spinner");
		spinner.setVisibility(View.GONE);
		searchLayout.removeView(spinner);
		
		// The text field's children move into a RoundedBox that then takes the field's place, so
		// its rounded shape is drawn behind them.
		RoundedBox boundedTextView = new RoundedBox(context);
		
		LinearLayout textFieldView = (LinearLayout) searchLayout.findViewByName("textFieldView");
		Utils.moveAllChildren(textFieldView, boundedTextView);
        Utils.replaceView(textFieldView, boundedTextView);

		setupEditText();
		setupWebView();
		setupClearButton();
		setupSearchButton();
	}
    
	private void setupClearButton()
    {
		FrameLayout deleteBtn = (FrameLayout) searchLayout.findViewByName("deleteBtn");
		
		clearButton = new StateDrawableLayout(deleteBtn, context);

		// The icon fills the content area, which is the layout width minus the horizontal padding;
		// for example, a 40 px width with 8 px padding on each side gives a 24 px square.
		int dim = clearButton.getLayoutParams().width - clearButton.getPaddingLeft() - clearButton.getPaddingRight();
		Picture defaultClearIcon = PictureFactory.createPlusPicture(dim, dim, 0xFF999999, Utils.dpToPx(2, context));

		clearButton.setNormalPicture(defaultClearIcon);
		
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				tracker.trackEventWithFlag("Search", "Clear Search Text Box", false);
				editText.setText("");
			}
		});
	}

	private void setupSearchButton()
	{
		StateDrawableLayout button  = new StateDrawableLayout(searchLayout.findViewByName("button"), context);
		
		// Width and height are reduced separately, so the magnifier can be non-square when the
		// padding or size differs per axis.
		int dimw = button.getLayoutParams().width  - button.getPaddingLeft() - button.getPaddingRight();
		int dimh = button.getLayoutParams().height - button.getPaddingTop() - button.getPaddingBottom();
		
		Picture buttonIcon = PictureFactory.createMagnifierPicture(dimw, dimh, 0xFF777777, Utils.dpToPx(3, context));
		button.setNormalPicture(buttonIcon);

		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				tracker.trackEventWithFirstRun("Search", "Search", "Header Button", true);
				performSearch();
			}
		});
		
		// The keyboard's search action triggers the same search as the button; any other action
		// returns false, so default handling still runs.
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
		    {
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) 
		        {
		        	tracker.trackEventWithFirstRun("Search", "Search", "Keyboard", true);
		            performSearch();
		            return true;
		        }
		        return false;
		    }
		});
		
		editText.setOnKeyListener(new OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
				// Enter on a hardware keyboard also searches, and returning true consumes the key
				// event.
				if(keyCode == KeyEvent.KEYCODE_ENTER)
				{
		        	tracker.trackEventWithFirstRun("Search", "Search", "Physical Keyboard", true);
					performSearch();
					return true;
				}
				return false;
			}
		});
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView()
	{
		webView = (WebView) searchLayout.findViewByName("webView");

		webView.setWebChromeClient(new SilentChromeClient());
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
		    {
				boolean consumed = false;

				// Any URL without google.com/search goes to the listener and is stopped here;
				// returning true keeps the WebView from loading it.
				if(!url.contains("google.com/search"))
				{
	        		tracker.trackEventWithFlag("Search", "Search External Navigate", false);
					listener.onNavigate(url);
					view.stopLoading();
					consumed = true;
				}
				else
				{
					// Search URLs without espv get espv=1 appended and loaded instead, so the
					// original request is consumed. If rewriting throws, the URL is tracked
					// unchanged and loads as it is.
					if(!url.contains("espv"))
					{
						try 
						{
							url = Uri.parse(url)
								.buildUpon()
								.appendQueryParameter("espv", "1")
								.toString();
							
							webView.stopLoading();
							webView.loadUrl(url);
							consumed = true;
						}
						catch (Exception e) { }
					}
					
			    	// The tracked URL is the rewritten one when the espv rewrite succeeded.
			    	trackNavigation(url);
				}
				return consumed;
		    }

			@Override
			public void onPageFinished(WebView view, String url) 
			{
			    super.onPageFinished(view, url);
			    
				loading = false;
			    updateButtons();
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) 
			{
				super.onPageStarted(view, url, favicon);
				
				loading = true;
				updateButtons();
			}
			
			@Override
		    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		    {
		        // Every SSL error cancels the load instead of proceeding.
		        handler.cancel();
		    }            
		});
		webView.setVerticalScrollbarOverlay(true);
		// A fixed mobile user agent string is sent with every request.
		webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 4.3; Nexus 4 Build/JWR66Y) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.92 Mobile Safari/537.36");
		// Starts on about:blank, the value that resetWeb and resumeWeb compare against.
		webView.loadUrl("about:blank");
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSavePassword(false);

		webView.getSettings().setSupportZoom(true);

		// Honeycomb and later get pinch zoom with the on-screen zoom buttons hidden; older
		// versions turn built-in zoom controls off.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setDisplayZoomControls(false);
		}
		else 
		{
			webView.getSettings().setBuiltInZoomControls(false); 
		}
			
		webView.requestFocus();

		// Hardware acceleration is turned off for this WebView only on API levels Honeycomb
		// through Jelly Bean.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
		{
			Utils.disableHardwareAcceleration(webView);
		}
	}
	
	/**
	 * Reports the category of the first tbm value, in the order below, that the URL contains as a
	 * substring, or Web when none matches; for example, a URL with "&tbm=nws" is reported as News.
	 */
	private void trackNavigation(String url)
	{
    	String navType = "Web";
    	
    	if(url.contains("tbm=isch"))
    	{
    		navType = "Images";
    	}
    	else if(url.contains("tbm=vid"))
    	{
    		navType = "Video";
    	}
    	else if(url.contains("tbm=blg"))
    	{
    		navType = "Blogs";
    	}
    	else if(url.contains("tbm=bks"))
    	{
    		navType = "Books";
    	}
    	else if(url.contains("tbm=dsc"))
    	{
    		navType = "Discussions";
    	}
    	else if(url.contains("tbm=nws"))
    	{
    		navType = "News";
    	}
    	else if(url.contains("tbm=pts"))
    	{
    		navType = "Patents";
    	}
    	else if(url.contains("tbm=plcs"))
    	{
    		navType = "Places";
    	}
    	else if(url.contains("tbm=rcp"))
    	{
    		navType = "Recipes";
    	}
    	else if(url.contains("tbm=shop"))
    	{
    		navType = "Shopping";
    	}
    	
		tracker.trackEventWithFirstRun("Search", "Search Internal Navigate", navType, false);
	}

	private void setupEditText() 
    {
    	editText = (TextView) searchLayout.findViewByName("editText");
    	editText.setSingleLine(true);
    	// Tracks an event only when the field gains focus, but refreshes the buttons on both gain
    	// and loss.
    	editText.setOnFocusChangeListener(new OnFocusChangeListener() 
    	{
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				focused = hasFocus;
				
				if(focused)
				{
	        		tracker.trackEventWithFlag("Search", "Edit Search Text Box", true);
				}
				
				updateButtons();
			}
		});
    	
    	editText.setText("");
    }
    
    private void updateButtons()
    {
		// Focus outranks loading. When neither holds, the field gets 10 dp of right padding,
		// because neither the clear button nor the spinner is shown at the right edge.
		if (focused)
		{
			clearButton.setVisibility(View.VISIBLE);
			spinner.setVisibility(View.GONE);
			editText.setPadding(editText.getPaddingLeft(), 0, 0, 0);
			Utils.showKeyboard(context, editText);
		}
		else if (loading)
		{
			clearButton.setVisibility(View.GONE);
			spinner.setVisibility(View.VISIBLE);
			editText.setPadding(editText.getPaddingLeft(), 0, 0, 0);
		}
		else
		{
			clearButton.setVisibility(View.GONE);
			spinner.setVisibility(View.GONE);
			editText.setPadding(editText.getPaddingLeft(), 0, (int) Utils.dpToPx(10, context) /*edgePadding*/, 0);
		}
    }
    
    void setListener(SearchListener listener)
    {
    	this.listener = listener;
    }

    /**
     * Receives each URL a result page navigates to that is not a search-results URL.
     */
    interface SearchListener
    {
    	void onNavigate(String url);
    }
    
    /**
     * Draws a light grey rounded shape shifted 1.5 dp down and then a white rounded shape shifted
     * 1.5 dp up over it, so a grey strip shows along the bottom edge before the children are
     * drawn.
     */
    class RoundedBox extends LinearLayout
    {
    	float radius;
    	float offset;
    	
    	Paint fillPaint;
    	Paint borderPaint;
    	
    	public RoundedBox(Context context) 
    	{
    		super(context);
    		
    		// The background is painted entirely in onDraw.
    		setBackgroundDrawable(null);
    		radius = Utils.dpToPx(2, SearchView.this.context);
    		offset = Utils.dpToPx(1.5f, SearchView.this.context);
    		
    		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    		fillPaint.setColor(0xFFFFFFFF);

    		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    		borderPaint.setColor(0xFFDFDFDF);

    		// Without this, a LinearLayout skips onDraw and the rounded box would not appear.
    		setWillNotDraw(false);
		}

		@Override
    	protected void onDraw(Canvas canvas)
    	{
    		RectF round = new RectF(0, offset, getWidth(), getHeight());
    		canvas.drawRoundRect(round, radius, radius, borderPaint);
    		
    		round = new RectF(0, 0, getWidth(), getHeight() - offset);
    		canvas.drawRoundRect(round, radius, radius, fillPaint);
    		
    		super.onDraw(canvas);
    	}
    }
	
	private void performSearch() 
	{
		// Empty text does nothing.
		if (editText.getText().length() <= 0)
		{
			return;
		}
		
		// Clearing the history first drops earlier searches from the list that shouldIntercept
		// steps back through.
		webView.clearHistory();
		webView.requestFocus();
		   
		// Html.fromHtml decodes markup in the typed text before it is URL-encoded. For example,
		// "a&amp;b" becomes "a&b" and then "a%26b". The URL already carries espv=1, the parameter
		// the navigation handler adds.
		String url = "https://www.google.com/search?q=" + Uri.encode((Html.fromHtml(editText.getText().toString())).toString()) + "&espv=1";
		
		webView.loadUrl(url);
		
		Utils.hideKeyboard(context, editText);
	}

	/**
	 * Consumes a back action by going back in the WebView only when the current history index is
	 * above 1; at index 0 or 1 it returns false and leaves the action to the caller.
	 */
	@Override
	public boolean shouldIntercept() 
	{
		boolean res = false;
		
		if(webView.copyBackForwardList().getCurrentIndex() > 1)
		{
			webView.goBack();
			res = true;
		}
		
		return res;
	}

	void resetWeb() 
	{
		// Does nothing while the view is resumed or the page is already about:blank.
		if(!resumed && !"about:blank".equals(webView.getUrl()))
		{
			logMessage("<332>");
			
			// Clears the history and cache and then loads about:blank, the state resumeWeb detects
			// to reload lastUrl.
			webView.clearHistory();
			webView.clearCache(true);
			webView.loadUrl("about:blank");
			webView.freeMemory();
		}
	}
	
	void pauseWeb()
	{
		resumed = false;

		// A null URL leaves the previous lastUrl in place.
		if(webView.getUrl() != null)
		{
			lastUrl = webView.getUrl();
		}
		
		// Before Honeycomb, onPause is found with Utils.findMethod and invoked; any exception is
		// ignored, so lastUrl and resumed are still updated.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			webView.onPause();
		}
		else
		{
			try 
			{
				Method m = Utils.findMethod(WebView.class, "onPause");
				m.invoke(webView);
			}
			catch (Exception e) { }
		}
	}
	
	void resumeWeb()
	{
		resumed = true;

		// Reloads the saved page only when the WebView shows about:blank and a real page was
		// saved. The history is cleared first, so going back does not return to the blank page.
		if("about:blank".equals(webView.getUrl()) && !"about:blank".equals(lastUrl))
		{
			webView.clearHistory();
			webView.loadUrl(lastUrl);
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			webView.onResume();
		}
		else
		{
			try 
			{
				Method m = Utils.findMethod(WebView.class, "onResume");
				m.invoke(webView);
			}
			catch (Exception e) { }
		}
	}

    private void logMessage(String msg)
    {
    	Log.d("SearchView", msg);
    }
}
