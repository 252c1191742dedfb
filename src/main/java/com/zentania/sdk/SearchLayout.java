/*
 * Builds a search screen entirely in code: a vertical root holding a 50dp search bar above a page
 * area that fills the remaining height. The bar has a white text box with a single-line search
 * field and a 30dp slot where a delete button and a progress spinner overlap, plus a 45dp button
 * at the end. The page area holds a WebView with a thin grey line over its top edge. Each view
 * gets an id from ViewIds.getId under a name, and findViewByName maps those names back to views.
 * When a parent is given, the root's layout params are rebuilt as that parent's own LayoutParams
 * type.
 */
package com.zentania.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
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

@TargetApi(Build.VERSION_CODES.FROYO)
class SearchLayout extends LinearLayout {

    /**
     * root is used only to choose the type of the layout params; the view is not added to it here.
     */
    public SearchLayout(Context context, ViewGroup root) {
        super(context);
        LinearLayout viewBeingCreated = this;
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams (
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT
        );
        viewBeingCreated.setLayoutParams(layoutParams);
        viewBeingCreated.setBackgroundColor(Color.parseColor("#e9e9e9"));
        // The view holds this params object by reference, so edits made after setLayoutParams
        // still take effect at layout; the same pattern repeats for every child below.
        layoutParams.height = LayoutParams.FILL_PARENT;
        layoutParams.width = LayoutParams.FILL_PARENT;
        viewBeingCreated.setOrientation(LinearLayout.VERTICAL);
        // Ids come from ViewIds by name, so findViewByName can look these views up later with the
        // same names.
        viewBeingCreated.setId(ViewIds.getId("root_layout"));
        {
            LinearLayout searchBar = new LinearLayout(context);
            LayoutParams searchBarLayoutParams = new LayoutParams (
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT
            );
            searchBar.setLayoutParams(searchBarLayoutParams);
            searchBar.setBackgroundColor(Color.parseColor("#e9e9e9"));
            searchBar.setGravity(Gravity.CENTER_VERTICAL);
            // The later height assignment replaces the FILL_PARENT given at construction, fixing
            // the bar at 50dp tall.
            searchBarLayoutParams.height = dipToPx(50);
            searchBarLayoutParams.width = LayoutParams.FILL_PARENT;
            searchBar.setPadding(searchBar.getPaddingLeft(), dipToPx(1), searchBar.getPaddingRight(), searchBar.getPaddingBottom());
            // With a weight sum of 1 and weight 1 on the text box, the box gets the width left
            // after its 10dp left margin and the 45dp button with its margins.
            searchBar.setWeightSum(1);
            searchBar.setId(ViewIds.getId("elm8"));
            {
                LinearLayout textFieldView = new LinearLayout(context);
                LayoutParams textFieldViewLayoutParams = new LayoutParams (
                        LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT
                );
                textFieldView.setLayoutParams(textFieldViewLayoutParams);
                textFieldView.setBackgroundColor(Color.parseColor("#ffffff"));
                textFieldView.setGravity(Gravity.CENTER_VERTICAL);
                textFieldViewLayoutParams.height = dipToPx(32);
                textFieldViewLayoutParams.leftMargin = dipToPx(10);
                textFieldViewLayoutParams.rightMargin = dipToPx(0);
                textFieldViewLayoutParams.weight = 1;
                textFieldViewLayoutParams.width = LayoutParams.FILL_PARENT;
                textFieldView.setId(ViewIds.getId("textFieldView"));
                {
                    EditText editText = new EditText(context);
                    LayoutParams editTextLayoutParams = new LayoutParams (
                            LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT
                    );
                    editText.setLayoutParams(editTextLayoutParams);
                    // With its background removed, the field shows only the white box behind it as
                    // its frame.
                    editText.setBackgroundDrawable(null);
                    editText.setHint("Search Google");
                    // The keyboard shows a search action, and suggestions are turned off for this
                    // plain text input.
                    editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                    editText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    editTextLayoutParams.height = LayoutParams.FILL_PARENT;
                    editTextLayoutParams.weight = 1;
                    editTextLayoutParams.width = LayoutParams.FILL_PARENT;
                    // Only the left padding is set; the other sides keep the EditText's default
                    // padding.
                    editText.setPadding(dipToPx(10), editText.getPaddingTop(), editText.getPaddingRight(), editText.getPaddingBottom());
                    editText.setSingleLine(true);
                    // The size is in dp rather than sp, so it does not follow the user's font
                    // scale.
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    editText.setId(ViewIds.getId("editText"));
                    textFieldView.addView(editText);
                }
                {
                    // The frame wraps its content, so its size comes from the 30dp children it
                    // holds.
                    FrameLayout buttonFrame = new FrameLayout(context);
                    LayoutParams buttonFrameLayoutParams = new LayoutParams (
                            LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT
                    );
                    buttonFrame.setLayoutParams(buttonFrameLayoutParams);
                    buttonFrameLayoutParams.height = LayoutParams.WRAP_CONTENT;
                    buttonFrameLayoutParams.width = LayoutParams.WRAP_CONTENT;
                    buttonFrame.setPadding(buttonFrame.getPaddingLeft(), dipToPx(1), buttonFrame.getPaddingRight(), buttonFrame.getPaddingBottom());
                    buttonFrame.setId(ViewIds.getId("elm48"));
                    {
                        // deleteBtn and spinner are both centred in the same FrameLayout, so they
                        // take the same spot; the spinner, added later, draws on top when both are
                        // visible.
                        FrameLayout deleteBtn = new FrameLayout(context);
                        FrameLayout.LayoutParams deleteBtnLayoutParams = new FrameLayout.LayoutParams (
                                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT
                        );
                        deleteBtn.setLayoutParams(deleteBtnLayoutParams);
                        deleteBtnLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                        deleteBtnLayoutParams.height = dipToPx(30);
                        deleteBtnLayoutParams.width = dipToPx(30);
                        deleteBtn.setPadding(dipToPx(5), dipToPx(5), dipToPx(5), dipToPx(5));
                        deleteBtn.setId(ViewIds.getId("deleteBtn"));
                        buttonFrame.addView(deleteBtn);
                    }
                    {
                        ProgressBar spinner = new ProgressBar(context);
                        FrameLayout.LayoutParams spinnerLayoutParams = new FrameLayout.LayoutParams (
                                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT
                        );
                        spinner.setLayoutParams(spinnerLayoutParams);
                        spinnerLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                        spinnerLayoutParams.height = dipToPx(30);
                        spinnerLayoutParams.width = dipToPx(30);
                        spinner.setPadding(dipToPx(7), dipToPx(7), dipToPx(7), dipToPx(7));
                        spinner.setId(ViewIds.getId("spinner"));
                        buttonFrame.addView(spinner);
                    }
                    textFieldView.addView(buttonFrame);
                }
                searchBar.addView(textFieldView);
            }
            {
                // A 45dp square with 2dp margins and no background; it is set not clickable here.
                FrameLayout button = new FrameLayout(context);
                LayoutParams buttonLayoutParams = new LayoutParams (
                        LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT
                );
                button.setLayoutParams(buttonLayoutParams);
                button.setBackgroundDrawable(null);
                button.setClickable(false);
                buttonLayoutParams.height = dipToPx(45);
                buttonLayoutParams.setMargins(dipToPx(2), dipToPx(2), dipToPx(2), dipToPx(2));
                buttonLayoutParams.width = dipToPx(45);
                button.setPadding(dipToPx(5), dipToPx(5), dipToPx(5), dipToPx(5));
                button.setId(ViewIds.getId("button"));
                searchBar.addView(button);
            }
            viewBeingCreated.addView(searchBar);
        }
        {
            FrameLayout pageFrame = new FrameLayout(context);
            LayoutParams pageFrameLayoutParams = new LayoutParams (
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT
            );
            pageFrame.setLayoutParams(pageFrameLayoutParams);
            pageFrameLayoutParams.height = LayoutParams.FILL_PARENT;
            pageFrameLayoutParams.width = LayoutParams.FILL_PARENT;
            pageFrame.setId(ViewIds.getId("elm97"));
            {
                WebView webView = new WebView(context);
                FrameLayout.LayoutParams webViewLayoutParams = new FrameLayout.LayoutParams (
                        LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT
                );
                webView.setLayoutParams(webViewLayoutParams);
                webView.setBackgroundColor(Color.parseColor("#ffffff"));
                // Focusable in touch mode as well, so a tap can give the WebView focus.
                webView.setFocusable(true);
			    webView.setFocusableInTouchMode(true);
                webViewLayoutParams.height = LayoutParams.FILL_PARENT;
                webViewLayoutParams.width = LayoutParams.FILL_PARENT;
                webView.setId(ViewIds.getId("webView"));
                pageFrame.addView(webView);
            }
            {
                // Added after the WebView in the same FrameLayout, so the 2dp grey line is drawn
                // over the top of the page.
                FrameLayout separator = new FrameLayout(context);
                FrameLayout.LayoutParams separatorLayoutParams = new FrameLayout.LayoutParams (
                        LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT
                );
                separator.setLayoutParams(separatorLayoutParams);
                separator.setBackgroundColor(Color.parseColor("#cccccc"));
                separatorLayoutParams.gravity = Gravity.TOP;
                separatorLayoutParams.height = dipToPx(2);
                separatorLayoutParams.width = LayoutParams.FILL_PARENT;
                separator.setId(ViewIds.getId("seperator"));
                pageFrame.addView(separator);
            }
            viewBeingCreated.addView(pageFrame);
        }
        // Example: if root is a subclass of LinearLayout with no nested LayoutParams, the loop
        // tries the subclass name plus $LayoutParams, fails, then finds
        // android.widget.LinearLayout$LayoutParams.
        if (root != null) {
		    Class<? extends Object> cls = null;
		    Class<? extends Object> rootClass = root.getClass();
		    // find the nearest LayoutParams class declared along the root's class hierarchy
		    while (rootClass != null) {
                try {
			        cls = Class.forName(rootClass.getCanonicalName() + "$LayoutParams");
			        break;
                }
		        catch (Exception e) {
                }
			    rootClass = rootClass.getSuperclass();
		    }
            try {
                // The chosen type is built through its constructor that takes a
                // ViewGroup.LayoutParams, copying the current FILL_PARENT size. If no type was
                // found or that constructor is missing, this ends in a RuntimeException.
                setLayoutParams((ViewGroup.LayoutParams)(cls.getDeclaredConstructor(ViewGroup.LayoutParams.class).newInstance(getLayoutParams())));
            } catch (Exception e) {
                throw new RuntimeException("failed to create layout params for root " + root);
            }
        }
    }
    
    /**
     * Converts density-independent pixels to whole pixels and drops any fraction: 50dp at density
     * 1.5 gives 75, and 1dp at density 0.75 gives 0.
     */
    public int dipToPx(int dipVal) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipVal, getContext().getResources().getDisplayMetrics());
    }
    
    /**
     * Like dipToPx, but it also scales by the user's font size setting.
     */
    public int spToPx(int spVal) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spVal, getContext().getResources().getDisplayMetrics());
    }

    
    /**
     * Returns null when the name has no id in ViewIds.ids; otherwise it searches this view and its
     * descendants for that id.
     */
    public View findViewByName(String viewName) {
        Integer vid = ViewIds.ids.get(viewName);
        return vid != null ? this.findViewById(vid) : null;
    }
    
}
