package com.zentania.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.lang.reflect.Constructor;

@TargetApi(8)
class SearchBarLayout extends LinearLayout {

  public SearchBarLayout(Context context, ViewGroup root) {
    super(context);

    ViewGroup.MarginLayoutParams mainLayoutLayoutParams = new ViewGroup.MarginLayoutParams(-1, -1);
    this.setLayoutParams(mainLayoutLayoutParams);
    this.setBackgroundColor(-1447447);
    // Changing the params after setLayoutParams still applies, because the view keeps this same
    // object and layout has not run yet.
    mainLayoutLayoutParams.height = -1;
    mainLayoutLayoutParams.width = -1;
    this.setOrientation(LinearLayout.VERTICAL);
    // Every view id is stored under a name here; findViewByName reads TR.id with the same strings.
    this.setId(TR.putId("root_layout"));
    LinearLayout elm8 = new LinearLayout(context);
    LinearLayout.LayoutParams elm8LayoutParams = new LinearLayout.LayoutParams(-1, -1);
    elm8.setLayoutParams(elm8LayoutParams);
    elm8.setBackgroundColor(-1447447);
    elm8.setGravity(Gravity.CENTER_VERTICAL);
    elm8LayoutParams.height = dpToPx(50);
    elm8LayoutParams.width = -1;
    elm8.setPadding(elm8.getPaddingLeft(), dpToPx(1), elm8.getPaddingRight(), elm8.getPaddingBottom());
    elm8.setWeightSum(1.0f);
    elm8.setId(TR.putId("elm8"));
    LinearLayout textFieldView = new LinearLayout(context);
    LinearLayout.LayoutParams textFieldViewLayoutParams = new LinearLayout.LayoutParams(-1, -1);
    textFieldView.setLayoutParams(textFieldViewLayoutParams);
    textFieldView.setBackgroundColor(Color.WHITE);
    textFieldView.setGravity(Gravity.CENTER_VERTICAL);
    textFieldViewLayoutParams.height = dpToPx(32);
    textFieldViewLayoutParams.leftMargin = dpToPx(10);
    textFieldViewLayoutParams.rightMargin = dpToPx(0);
    textFieldViewLayoutParams.weight = 1.0f;
    textFieldViewLayoutParams.width = -1;
    textFieldView.setId(TR.putId("textFieldView"));


    EditText editText = new EditText(context);
    LinearLayout.LayoutParams editTextLayoutParams = new LinearLayout.LayoutParams(-1, -1);
    editText.setLayoutParams(editTextLayoutParams);
    editText.setBackgroundDrawable(null);
    editText.setHint("Search Google");
    // 3 is EditorInfo.IME_ACTION_SEARCH, so the keyboard shows a search action.
    editText.setImeOptions(3);
    // 524288 is InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS.
    editText.setInputType(524288);
    editTextLayoutParams.height = -1;
    editTextLayoutParams.weight = 1.0f;
    editTextLayoutParams.width = -1;
    editText.setPadding(dpToPx(10), editText.getPaddingTop(), editText.getPaddingRight(), editText.getPaddingBottom());
    editText.setSingleLine(true);
    editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
    editText.setId(TR.putId("editText"));
    textFieldView.addView(editText);


    FrameLayout elm48 = new FrameLayout(context);
    LinearLayout.LayoutParams elm48LayoutParams = new LinearLayout.LayoutParams(-1, -1);
    elm48.setLayoutParams(elm48LayoutParams);
    elm48LayoutParams.height = -2;
    elm48LayoutParams.width = -2;
    elm48.setPadding(elm48.getPaddingLeft(), dpToPx(1), elm48.getPaddingRight(), elm48.getPaddingBottom());
    elm48.setId(TR.putId("elm48"));
    FrameLayout deleteBtn = new FrameLayout(context);
    FrameLayout.LayoutParams deleteBtnLayoutParams = new FrameLayout.LayoutParams(-1, -1);
    deleteBtn.setLayoutParams(deleteBtnLayoutParams);
    deleteBtnLayoutParams.gravity = 17;
    deleteBtnLayoutParams.height = dpToPx(30);
    deleteBtnLayoutParams.width = dpToPx(30);
    deleteBtn.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
    deleteBtn.setId(TR.putId("deleteBtn"));
    elm48.addView(deleteBtn);


    ProgressBar spinner = new ProgressBar(context);
    FrameLayout.LayoutParams spinnerLayoutParams = new FrameLayout.LayoutParams(-1, -1);
    spinner.setLayoutParams(spinnerLayoutParams);
    spinnerLayoutParams.gravity = 17;
    spinnerLayoutParams.height = dpToPx(30);
    spinnerLayoutParams.width = dpToPx(30);
    spinner.setPadding(dpToPx(7), dpToPx(7), dpToPx(7), dpToPx(7));
    spinner.setId(TR.putId("spinner"));

    // The spinner is added after deleteBtn, so the FrameLayout draws it on top; both are 30dp and
    // centered (gravity 17).
    elm48.addView(spinner);
    textFieldView.addView(elm48);
    elm8.addView(textFieldView);


    FrameLayout button = new FrameLayout(context);
    LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(-1, -1);
    button.setLayoutParams(buttonLayoutParams);
    button.setBackgroundDrawable(null);
    button.setClickable(false);
    buttonLayoutParams.height = dpToPx(45);
    buttonLayoutParams.setMargins(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));
    buttonLayoutParams.width = dpToPx(45);
    button.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
    button.setId(TR.putId("button"));
    elm8.addView(button);
    this.addView(elm8);

    FrameLayout elm97 = new FrameLayout(context);
    LinearLayout.LayoutParams elm97LayoutParams = new LinearLayout.LayoutParams(-1, -1);
    elm97.setLayoutParams(elm97LayoutParams);
    // -1 here fills the height left below the 50dp bar.
    elm97LayoutParams.height = -1;
    elm97LayoutParams.width = -1;
    elm97.setId(TR.putId("elm97"));
    WebView webView = new WebView(context);
    FrameLayout.LayoutParams webViewLayoutParams = new FrameLayout.LayoutParams(-1, -1);
    webView.setLayoutParams(webViewLayoutParams);
    webView.setBackgroundColor(Color.WHITE);
    webView.setFocusable(true);
    webView.setFocusableInTouchMode(true);
    webViewLayoutParams.height = -1;
    webViewLayoutParams.width = -1;
    webView.setId(TR.putId("webView"));
    elm97.addView(webView);


    FrameLayout seperator = new FrameLayout(context);
    FrameLayout.LayoutParams seperatorLayoutParams = new FrameLayout.LayoutParams(-1, -1);
    seperator.setLayoutParams(seperatorLayoutParams);
    seperator.setBackgroundColor(Color.LTGRAY);
    // 48 is Gravity.TOP. The separator is added after the WebView, so it draws over the page's top
    // 2dp.
    seperatorLayoutParams.gravity = 48;
    seperatorLayoutParams.height = dpToPx(2);
    seperatorLayoutParams.width = -1;
    seperator.setId(TR.putId("seperator"));
    elm97.addView(seperator);
    this.addView(elm97);

    // Convert the root-less MarginLayoutParams into the root's own LayoutParams type so the view
    // can be added to that root without a ClassCastException during layout.
    if (root != null) {

      // Walk up the root's class hierarchy to find its nested LayoutParams class
      Class rootClass = root.getClass();
      Class lpClass = null;
      // The first class up the hierarchy with a nested LayoutParams class wins; a failed lookup
      // moves on to the superclass.
      while (rootClass != null) {
        try {
          lpClass = Class.forName(rootClass.getCanonicalName() + "$LayoutParams");
          break;
        } catch (Exception e) {
          rootClass = rootClass.getSuperclass();
        }
      }
      try {
        Constructor lpConst = lpClass.getDeclaredConstructor(new Class[]{ViewGroup.LayoutParams.class});
        // Copies the current width and height, both -1 (MATCH_PARENT), into the new params.
        ViewGroup.LayoutParams lp = (ViewGroup.LayoutParams) lpConst.newInstance(new Object[]{getLayoutParams()});
        setLayoutParams(lp);
      } catch (Exception e) {
        // Any reflection failure ends construction here, so a root whose params cannot be built
        // this way cannot host this view.
        throw new RuntimeException("failed to create layout params for root " + root);
      }
    }
  }

  /**
   * The result is truncated, not rounded. For example, 50dp at density 1.5 gives 75px, but 1dp at
   * density 0.75 gives 0px.
   */
  public int dpToPx(int px) {
    return (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, px, getContext()
            .getResources().getDisplayMetrics());
  }

  public int spToPx(int px) {
    return (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, px, getContext()
            .getResources().getDisplayMetrics());
  }

  /**
   * Returns null for a name that was never registered.
   */
  public View findViewByName(String name){
    Integer id = TR.id.get(name);
    if(id!=null){
      return findViewById(id);
    }
    return null;
  }
}
