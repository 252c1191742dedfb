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

/**
 * Builds the search screen in code. The top 50dp bar holds a white text field with a delete button
 * and spinner, plus a 45dp button. Below it, a frame holds a WebView under a 2dp separator line.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
class SearchLayout extends LinearLayout {

    public SearchLayout(Context context, ViewGroup root) {
        super(context);
        LinearLayout viewBeingCreated = this;
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams (
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT
        );
        viewBeingCreated.setLayoutParams(layoutParams);
        viewBeingCreated.setBackgroundColor(Color.parseColor("#e9e9e9"));
        layoutParams.height = LayoutParams.FILL_PARENT;
        layoutParams.width = LayoutParams.FILL_PARENT;
        viewBeingCreated.setOrientation(LinearLayout.VERTICAL);
        viewBeingCreated.setId(ViewIds.getId("root_layout"));
        {
            LinearLayout viewBeingCreated1 = new LinearLayout(context);
            LayoutParams layoutParams1 = new LayoutParams (
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT
            );
            viewBeingCreated1.setLayoutParams(layoutParams1);
            viewBeingCreated1.setBackgroundColor(Color.parseColor("#e9e9e9"));
            viewBeingCreated1.setGravity(Gravity.CENTER_VERTICAL);
            // These LayoutParams are already attached to the view, so setting fields afterwards
            // still takes effect before the first layout. The same holds for the blocks below.
            layoutParams1.height = dipToPx(50);
            layoutParams1.width = LayoutParams.FILL_PARENT;
            viewBeingCreated1.setPadding(viewBeingCreated1.getPaddingLeft(), dipToPx(1), viewBeingCreated1.getPaddingRight(), viewBeingCreated1.getPaddingBottom());
            // With weightSum 1 and weight 1 on the text field, the field takes all width left
            // beside the fixed 45dp button.
            viewBeingCreated1.setWeightSum(1);
            viewBeingCreated1.setId(ViewIds.getId("elm8"));
            {
                LinearLayout viewBeingCreated2 = new LinearLayout(context);
                LayoutParams layoutParams2 = new LayoutParams (
                        LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT
                );
                viewBeingCreated2.setLayoutParams(layoutParams2);
                viewBeingCreated2.setBackgroundColor(Color.parseColor("#ffffff"));
                viewBeingCreated2.setGravity(Gravity.CENTER_VERTICAL);
                layoutParams2.height = dipToPx(32);
                layoutParams2.leftMargin = dipToPx(10);
                layoutParams2.rightMargin = dipToPx(0);
                layoutParams2.weight = 1;
                layoutParams2.width = LayoutParams.FILL_PARENT;
                viewBeingCreated2.setId(ViewIds.getId("textFieldView"));
                {
                    EditText viewBeingCreated3 = new EditText(context);
                    LayoutParams layoutParams3 = new LayoutParams (
                            LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT
                    );
                    viewBeingCreated3.setLayoutParams(layoutParams3);
                    // Removing the default EditText background lets the white container show and
                    // keeps the field inside the 32dp bar.
                    viewBeingCreated3.setBackgroundDrawable(null);
                    viewBeingCreated3.setHint("Search Google");
                    viewBeingCreated3.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                    viewBeingCreated3.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    layoutParams3.height = LayoutParams.FILL_PARENT;
                    layoutParams3.weight = 1;
                    layoutParams3.width = LayoutParams.FILL_PARENT;
                    viewBeingCreated3.setPadding(dipToPx(10), viewBeingCreated3.getPaddingTop(), viewBeingCreated3.getPaddingRight(), viewBeingCreated3.getPaddingBottom());
                    // Single-line mode makes the keyboard offer the search action set above
                    // instead of a newline.
                    viewBeingCreated3.setSingleLine(true);
                    viewBeingCreated3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    viewBeingCreated3.setId(ViewIds.getId("editText"));
                    viewBeingCreated2.addView(viewBeingCreated3);
                }
                {
                    FrameLayout viewBeingCreated4 = new FrameLayout(context);
                    LayoutParams layoutParams4 = new LayoutParams (
                            LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT
                    );
                    viewBeingCreated4.setLayoutParams(layoutParams4);
                    layoutParams4.height = LayoutParams.WRAP_CONTENT;
                    layoutParams4.width = LayoutParams.WRAP_CONTENT;
                    viewBeingCreated4.setPadding(viewBeingCreated4.getPaddingLeft(), dipToPx(1), viewBeingCreated4.getPaddingRight(), viewBeingCreated4.getPaddingBottom());
                    viewBeingCreated4.setId(ViewIds.getId("elm48"));
                    {
                        // FrameLayout children overlap, so the delete button and spinner share the
                        // same centered 30dp slot.
                        FrameLayout viewBeingCreated5 = new FrameLayout(context);
                        FrameLayout.LayoutParams layoutParams5 = new FrameLayout.LayoutParams (
                                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT
                        );
                        viewBeingCreated5.setLayoutParams(layoutParams5);
                        layoutParams5.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                        layoutParams5.height = dipToPx(30);
                        layoutParams5.width = dipToPx(30);
                        viewBeingCreated5.setPadding(dipToPx(5), dipToPx(5), dipToPx(5), dipToPx(5));
                        viewBeingCreated5.setId(ViewIds.getId("deleteBtn"));
                        viewBeingCreated4.addView(viewBeingCreated5);
                    }
                    {
                        ProgressBar viewBeingCreated6 = new ProgressBar(context);
                        FrameLayout.LayoutParams layoutParams6 = new FrameLayout.LayoutParams (
                                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT
                        );
                        viewBeingCreated6.setLayoutParams(layoutParams6);
                        layoutParams6.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                        layoutParams6.height = dipToPx(30);
                        layoutParams6.width = dipToPx(30);
                        viewBeingCreated6.setPadding(dipToPx(7), dipToPx(7), dipToPx(7), dipToPx(7));
                        viewBeingCreated6.setId(ViewIds.getId("spinner"));
                        viewBeingCreated4.addView(viewBeingCreated6);
                    }
                    viewBeingCreated2.addView(viewBeingCreated4);
                }
                viewBeingCreated1.addView(viewBeingCreated2);
            }
            {
                FrameLayout viewBeingCreated7 = new FrameLayout(context);
                LayoutParams layoutParams7 = new LayoutParams (
                        LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT
                );
                viewBeingCreated7.setLayoutParams(layoutParams7);
                viewBeingCreated7.setBackgroundDrawable(null);
                viewBeingCreated7.setClickable(false);
                layoutParams7.height = dipToPx(45);
                layoutParams7.setMargins(dipToPx(2), dipToPx(2), dipToPx(2), dipToPx(2));
                layoutParams7.width = dipToPx(45);
                viewBeingCreated7.setPadding(dipToPx(5), dipToPx(5), dipToPx(5), dipToPx(5));
                viewBeingCreated7.setId(ViewIds.getId("button"));
                viewBeingCreated1.addView(viewBeingCreated7);
            }
            viewBeingCreated.addView(viewBeingCreated1);
        }
        {
            // The separator is added after the WebView, so it draws on top of the page's top edge.
            FrameLayout viewBeingCreated8 = new FrameLayout(context);
            LayoutParams layoutParams8 = new LayoutParams (
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT
            );
            viewBeingCreated8.setLayoutParams(layoutParams8);
            layoutParams8.height = LayoutParams.FILL_PARENT;
            layoutParams8.width = LayoutParams.FILL_PARENT;
            viewBeingCreated8.setId(ViewIds.getId("elm97"));
            {
                WebView viewBeingCreated9 = new WebView(context);
                FrameLayout.LayoutParams layoutParams9 = new FrameLayout.LayoutParams (
                        LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT
                );
                viewBeingCreated9.setLayoutParams(layoutParams9);
                viewBeingCreated9.setBackgroundColor(Color.parseColor("#ffffff"));
                // Focusable in touch mode, so pages can take keyboard focus for their input
                // fields.
                viewBeingCreated9.setFocusable(true);
			    viewBeingCreated9.setFocusableInTouchMode(true);
                layoutParams9.height = LayoutParams.FILL_PARENT;
                layoutParams9.width = LayoutParams.FILL_PARENT;
                viewBeingCreated9.setId(ViewIds.getId("webView"));
                viewBeingCreated8.addView(viewBeingCreated9);
            }
            {
                FrameLayout viewBeingCreated10 = new FrameLayout(context);
                FrameLayout.LayoutParams layoutParams10 = new FrameLayout.LayoutParams (
                        LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT
                );
                viewBeingCreated10.setLayoutParams(layoutParams10);
                viewBeingCreated10.setBackgroundColor(Color.parseColor("#cccccc"));
                layoutParams10.gravity = Gravity.TOP;
                layoutParams10.height = dipToPx(2);
                layoutParams10.width = LayoutParams.FILL_PARENT;
                viewBeingCreated10.setId(ViewIds.getId("seperator"));
                viewBeingCreated8.addView(viewBeingCreated10);
            }
            viewBeingCreated.addView(viewBeingCreated8);
        }
        if (root != null) {
		    Class<? extends Object> cls = null;
		    Class<? extends Object> rootClass = root.getClass();
		    // find the nearest LayoutParams class declared along the root's class hierarchy
		    while (rootClass != null) {
                try {
			        // Class.forName needs the binary name, so this matches only top-level classes
			        // such as android.widget.FrameLayout. For nested or anonymous roots it fails
			        // and the walk moves to the superclass. ViewGroup declares LayoutParams, so
			        // the walk ends there at the latest.
			        cls = Class.forName(rootClass.getCanonicalName() + "$LayoutParams");
			        break;
                }
		        catch (Exception e) {
                }
			    rootClass = rootClass.getSuperclass();
		    }
            try {
                // The root's own LayoutParams type is used because a parent ViewGroup expects its
                // own subclass. The copy constructor carries over the FILL_PARENT width and
                // height.
                setLayoutParams((ViewGroup.LayoutParams)(cls.getDeclaredConstructor(ViewGroup.LayoutParams.class).newInstance(getLayoutParams())));
            } catch (Exception e) {
                throw new RuntimeException("failed to create layout params for root " + root);
            }
        }
    }
    
    /**
     * Truncates toward zero: at density 1.5, 50dp gives 75px and 45dp gives 67px (from 67.5).
     */
    public int dipToPx(int dipVal) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipVal, getContext().getResources().getDisplayMetrics());
    }
    
    /**
     * Unlike dipToPx, this also applies the user's font scale.
     */
    public int spToPx(int spVal) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spVal, getContext().getResources().getDisplayMetrics());
    }

    
    /**
     * Looks up ids registered by name through ViewIds.getId. Returns null for an unknown name or
     * when no child has that id.
     */
    public View findViewByName(String viewName) {
        Integer vid = ViewIds.ids.get(viewName);
        return vid != null ? this.findViewById(vid) : null;
    }
    
}
