/*
 * Builds, entirely in code, a vertical screen: a 50dp bar on top holding a white text-field row
 * and a 45dp square button, and below it a frame with a WebView under a 2dp separator line. The
 * text-field row holds an EditText and a frame that stacks a delete button and a progress spinner.
 * Each view gets an id through TR.putId with a string name, and findViewByName looks a name up in
 * TR.id and searches this tree for the resulting id. When a parent ViewGroup is passed, the
 * constructor swaps its own layout params for that parent's LayoutParams type. dpToPx and spToPx
 * turn sizes into pixels using the context's display metrics.
 */
package com.zentania.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.lang.reflect.Constructor;

@TargetApi(Build.VERSION_CODES.FROYO)
class SearchBarLayout extends LinearLayout {

  /**
   * root is only used to choose the layout params type; it is never added to here, and a null root
   * keeps the MarginLayoutParams set first. The bar is added before the page frame, so it sits on
   * top in this vertical layout.
   */
  public SearchBarLayout(Context context, ViewGroup root) {
    super(context);

    // Each params object is attached before its fields are set; the view holds that same object,
    // so the later width, height and margin writes still take effect when the layout is measured.
    ViewGroup.MarginLayoutParams mainLayoutLayoutParams = new ViewGroup.MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    this.setLayoutParams(mainLayoutLayoutParams);
    this.setBackgroundColor(-1447447);
    mainLayoutLayoutParams.height = LayoutParams.MATCH_PARENT;
    mainLayoutLayoutParams.width = LayoutParams.MATCH_PARENT;
    this.setOrientation(LinearLayout.VERTICAL);
    this.setId(TR.putId("root_layout"));
    LinearLayout searchBar = new LinearLayout(context);
    LinearLayout.LayoutParams searchBarLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    searchBar.setLayoutParams(searchBarLayoutParams);
    searchBar.setBackgroundColor(-1447447);
    searchBar.setGravity(Gravity.CENTER_VERTICAL);
    // With a display density of 2.0, dpToPx(50) gives 100px.
    searchBarLayoutParams.height = dpToPx(50);
    searchBarLayoutParams.width = LayoutParams.MATCH_PARENT;
    searchBar.setPadding(searchBar.getPaddingLeft(), dpToPx(1), searchBar.getPaddingRight(), searchBar.getPaddingBottom());
    // A weight sum of 1.0 against the text field's weight of 1.0 gives that field all the width
    // the 45dp button and its 2dp margins leave over.
    searchBar.setWeightSum(1.0f);
    searchBar.setId(TR.putId("elm8"));
    LinearLayout textFieldView = new LinearLayout(context);
    LinearLayout.LayoutParams textFieldViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    textFieldView.setLayoutParams(textFieldViewLayoutParams);
    textFieldView.setBackgroundColor(Color.WHITE);
    textFieldView.setGravity(Gravity.CENTER_VERTICAL);
    textFieldViewLayoutParams.height = dpToPx(32);
    textFieldViewLayoutParams.leftMargin = dpToPx(10);
    textFieldViewLayoutParams.rightMargin = dpToPx(0);
    textFieldViewLayoutParams.weight = 1.0f;
    textFieldViewLayoutParams.width = LayoutParams.MATCH_PARENT;
    textFieldView.setId(TR.putId("textFieldView"));


    EditText editText = new EditText(context);
    LinearLayout.LayoutParams editTextLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    editText.setLayoutParams(editTextLayoutParams);
    // A null background removes the EditText's default underline so the white row behind it shows
    // through.
    editText.setBackgroundDrawable(null);
    editText.setHint("Search Google");
    editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    editTextLayoutParams.height = LayoutParams.MATCH_PARENT;
    editTextLayoutParams.weight = 1.0f;
    editTextLayoutParams.width = LayoutParams.MATCH_PARENT;
    editText.setPadding(dpToPx(10), editText.getPaddingTop(), editText.getPaddingRight(), editText.getPaddingBottom());
    editText.setSingleLine(true);
    // A dip unit, unlike sp, ignores the user's font scale setting, so the text stays 15dp at any
    // font size.
    editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
    editText.setId(TR.putId("editText"));
    textFieldView.addView(editText);


    FrameLayout buttonFrame = new FrameLayout(context);
    LinearLayout.LayoutParams buttonFrameLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    buttonFrame.setLayoutParams(buttonFrameLayoutParams);
    buttonFrameLayoutParams.height = LayoutParams.WRAP_CONTENT;
    buttonFrameLayoutParams.width = LayoutParams.WRAP_CONTENT;
    buttonFrame.setPadding(buttonFrame.getPaddingLeft(), dpToPx(1), buttonFrame.getPaddingRight(), buttonFrame.getPaddingBottom());
    buttonFrame.setId(TR.putId("elm48"));
    FrameLayout deleteBtn = new FrameLayout(context);
    FrameLayout.LayoutParams deleteBtnLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    deleteBtn.setLayoutParams(deleteBtnLayoutParams);
    deleteBtnLayoutParams.gravity = Gravity.CENTER;
    deleteBtnLayoutParams.height = dpToPx(30);
    deleteBtnLayoutParams.width = dpToPx(30);
    // 5dp padding on each side leaves a 20dp square for content inside the 30dp button.
    deleteBtn.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
    deleteBtn.setId(TR.putId("deleteBtn"));
    buttonFrame.addView(deleteBtn);


    ProgressBar spinner = new ProgressBar(context);
    FrameLayout.LayoutParams spinnerLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    spinner.setLayoutParams(spinnerLayoutParams);
    spinnerLayoutParams.gravity = Gravity.CENTER;
    spinnerLayoutParams.height = dpToPx(30);
    spinnerLayoutParams.width = dpToPx(30);
    // 7dp padding leaves 16dp for the spinner's drawing inside its 30dp box.
    spinner.setPadding(dpToPx(7), dpToPx(7), dpToPx(7), dpToPx(7));
    spinner.setId(TR.putId("spinner"));

    // The spinner is added after deleteBtn, so the FrameLayout draws it on top; both are 30dp and
    // centered.
    buttonFrame.addView(spinner);
    textFieldView.addView(buttonFrame);
    searchBar.addView(textFieldView);


    FrameLayout button = new FrameLayout(context);
    LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    button.setLayoutParams(buttonLayoutParams);
    button.setBackgroundDrawable(null);
    // The button is built not clickable; any click handling has to be enabled on it after lookup.
    button.setClickable(false);
    buttonLayoutParams.height = dpToPx(45);
    // 45dp plus 2dp top and bottom margins is 49dp, exactly the 50dp bar less its 1dp top padding.
    buttonLayoutParams.setMargins(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));
    buttonLayoutParams.width = dpToPx(45);
    button.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
    button.setId(TR.putId("button"));
    searchBar.addView(button);
    this.addView(searchBar);

    FrameLayout pageFrame = new FrameLayout(context);
    LinearLayout.LayoutParams pageFrameLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    pageFrame.setLayoutParams(pageFrameLayoutParams);
    // MATCH_PARENT here fills the height left below the 50dp bar.
    pageFrameLayoutParams.height = LayoutParams.MATCH_PARENT;
    pageFrameLayoutParams.width = LayoutParams.MATCH_PARENT;
    pageFrame.setId(TR.putId("elm97"));
    WebView webView = new WebView(context);
    FrameLayout.LayoutParams webViewLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    webView.setLayoutParams(webViewLayoutParams);
    webView.setBackgroundColor(Color.WHITE);
    // Focusable in touch mode lets a tap move keyboard focus from the EditText to the page.
    webView.setFocusable(true);
    webView.setFocusableInTouchMode(true);
    webViewLayoutParams.height = LayoutParams.MATCH_PARENT;
    webViewLayoutParams.width = LayoutParams.MATCH_PARENT;
    webView.setId(TR.putId("webView"));
    pageFrame.addView(webView);


    FrameLayout separator = new FrameLayout(context);
    FrameLayout.LayoutParams separatorLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    separator.setLayoutParams(separatorLayoutParams);
    separator.setBackgroundColor(Color.LTGRAY);
    // The separator is added after the WebView, so it draws over the page's top 2dp.
    separatorLayoutParams.gravity = Gravity.TOP;
    separatorLayoutParams.height = dpToPx(2);
    separatorLayoutParams.width = LayoutParams.MATCH_PARENT;
    // The id is registered under this exact spelling, so findViewByName must be given the same
    // string.
    separator.setId(TR.putId("seperator"));
    pageFrame.addView(separator);
    this.addView(pageFrame);

    if (root != null) {

      // Walk up the root's class hierarchy to find its nested LayoutParams class
      Class rootClass = root.getClass();
      Class lpClass = null;
      // For a custom layout extending LinearLayout, the loop first tries the custom class's
      // LayoutParams, fails, then resolves LinearLayout$LayoutParams and stops; at the latest it
      // reaches ViewGroup itself.
      while (rootClass != null) {
        try {
          lpClass = Class.forName(rootClass.getCanonicalName() + "$LayoutParams");
          break;
        } catch (Exception e) {
          rootClass = rootClass.getSuperclass();
        }
      }
      try {
        // getDeclaredConstructor only sees constructors declared on that exact class; if none
        // takes a ViewGroup.LayoutParams, or lpClass is still null, the exception is caught below
        // and rethrown as a RuntimeException naming the root.
        Constructor lpConst = lpClass.getDeclaredConstructor(new Class[]{ViewGroup.LayoutParams.class});
        // Copies the current width and height, both MATCH_PARENT, into the new params.
        ViewGroup.LayoutParams lp = (ViewGroup.LayoutParams) lpConst.newInstance(new Object[]{getLayoutParams()});
        setLayoutParams(lp);
      } catch (Exception e) {
        throw new RuntimeException("failed to create layout params for root " + root);
      }
    }
  }

  /**
   * The float result is cast, so fractions are truncated: at density 1.5, 7dp is 10.5 and becomes
   * 10px.
   */
  public int dpToPx(int dp) {
    return (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp, getContext()
            .getResources().getDisplayMetrics());
  }

  /**
   * Unlike dpToPx, the sp unit also multiplies by the user's font scale.
   */
  public int spToPx(int sp) {
    return (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, sp, getContext()
            .getResources().getDisplayMetrics());
  }

  public View findViewByName(String name){
    // Returns null when TR.id has no entry for the name; otherwise findViewById searches this
    // layout and all its descendants for that id.
    Integer id = TR.id.get(name);
    if(id!=null){
      return findViewById(id);
    }
    return null;
  }
}
