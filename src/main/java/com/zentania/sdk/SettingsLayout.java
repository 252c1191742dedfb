/*
 * Builds the settings screen in code. A dark vertical root holds a scroll view whose row list
 * contains a full-screen row, a balloon row and a version row. The first two rows each pair a
 * label with an empty 80x35 dp grey frame that callers can swap for a control, and the version row
 * pairs a label with right-aligned text. Every view gets its id from ViewIds.getId under a fixed
 * name, so findViewByName can later resolve the same name through the shared table. When a parent
 * is passed, the root's layout params are rebuilt as the parent's own LayoutParams type so it can
 * be added there.
 */
package com.zentania.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

@TargetApi(Build.VERSION_CODES.FROYO)
class SettingsLayout extends LinearLayout
{
    public SettingsLayout(Context context, ViewGroup parent)
    {
        super(context);
        // container
        LinearLayout root = this;
        ViewGroup.LayoutParams rootParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        root.setLayoutParams(rootParams);
        root.setBackgroundColor(0xff222222);
        // These writes repeat the MATCH_PARENT values. The view keeps a reference to this same
        // params object, so field writes made after setLayoutParams still take effect.
        rootParams.height= LayoutParams.MATCH_PARENT;
        rootParams.width= LayoutParams.MATCH_PARENT;
        root.setOrientation(LinearLayout.VERTICAL);
        root.setId(ViewIds.getId("settingsMenu"));
        // scroll view
        ScrollView scrollView = new ScrollView(context);
        LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(scrollViewParams);
        scrollView.setClickable(false);
        scrollView.setFillViewport(true);
        // The height ends up WRAP_CONTENT, because this write changes the params object already
        // attached above; setFillViewport still stretches the content to the visible height.
        scrollViewParams.height= LayoutParams.WRAP_CONTENT;
        scrollViewParams.width= LayoutParams.MATCH_PARENT;
        scrollView.setId(ViewIds.getId("scrollView"));
        // linear layout
        LinearLayout rowList = new LinearLayout(context);
        // FrameLayout params are used because the row list's parent is a ScrollView, which lays
        // children out as a FrameLayout.
        FrameLayout.LayoutParams rowListParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rowList.setLayoutParams(rowListParams);
        rowList.setBackgroundColor(0xffE0E0E0);
        rowListParams.height= LayoutParams.WRAP_CONTENT;
        rowListParams.width= LayoutParams.MATCH_PARENT;
        rowList.setOrientation(LinearLayout.VERTICAL);
        rowList.setId(ViewIds.getId("elm17"));
        // linear layout
        LinearLayout rowFullScreen = new LinearLayout(context);
        LinearLayout.LayoutParams rowFullScreenParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rowFullScreen.setLayoutParams(rowFullScreenParams);
        rowFullScreen.setBackgroundColor(0xffffffff);
        rowFullScreenParams.height= LayoutParams.WRAP_CONTENT;
        rowFullScreenParams.width= LayoutParams.MATCH_PARENT;
		rowFullScreen.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
        // With a weight sum of 1 and the label's weight of 1, the label takes all the width left
        // after the fixed 80 dp frame and its 5 dp margin.
        rowFullScreen.setWeightSum(1.0f);
        rowFullScreen.setId(ViewIds.getId("rowFullScreen"));
        // text view
        TextView tvFullScreen = new TextView(context);
        LinearLayout.LayoutParams tvFullScreenParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        tvFullScreen.setLayoutParams(tvFullScreenParams);
        tvFullScreenParams.height= LayoutParams.WRAP_CONTENT;
        tvFullScreenParams.weight= 1.0f;
        tvFullScreenParams.width= LayoutParams.WRAP_CONTENT;
        tvFullScreen.setText("Keep bubble available in full-screen mode");
        tvFullScreen.setTextColor(0xff000000);
        tvFullScreen.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvFullScreen.setId(ViewIds.getId("tvFullScreen"));
        rowFullScreen.addView(tvFullScreen);
        // frame layout
        FrameLayout tglFullScreen = new FrameLayout(context);
        LinearLayout.LayoutParams tglFullScreenParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        tglFullScreen.setLayoutParams(tglFullScreenParams);
        tglFullScreen.setBackgroundColor(0xffdadada);
        // The toggle frame is centred vertically in its row.
        tglFullScreenParams.gravity= Gravity.CENTER_VERTICAL;
        tglFullScreenParams.height= dpToPx(35);
        tglFullScreenParams.leftMargin= dpToPx(5);
        tglFullScreenParams.width= dpToPx(80);
        // Each setPadding call keeps the other sides, so after both calls the frame has 5 dp of
        // padding at top and bottom, while left and right keep their current values.
        tglFullScreen.setPadding(tglFullScreen.getPaddingLeft(), tglFullScreen.getPaddingTop(), tglFullScreen.getPaddingRight(), dpToPx(5));
        tglFullScreen.setPadding(tglFullScreen.getPaddingLeft(), dpToPx(5), tglFullScreen.getPaddingRight(), tglFullScreen.getPaddingBottom());
        tglFullScreen.setId(ViewIds.getId("tglFullScreen"));
        rowFullScreen.addView(tglFullScreen);
        rowList.addView(rowFullScreen);
        // linear layout
        LinearLayout rowHideBalloon = new LinearLayout(context);
        LinearLayout.LayoutParams rowHideBalloonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rowHideBalloon.setLayoutParams(rowHideBalloonParams);
        rowHideBalloon.setBackgroundColor(0xffffffff);
        rowHideBalloonParams.height= LayoutParams.WRAP_CONTENT;
        // The 1 dp top margin lets the row list's light grey background show as a divider line
        // above this row.
        rowHideBalloonParams.topMargin= dpToPx(1);
        rowHideBalloonParams.width= LayoutParams.MATCH_PARENT;
        rowHideBalloon.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
        rowHideBalloon.setWeightSum(1.0f);
        rowHideBalloon.setId(ViewIds.getId("rowHideBalloon"));
        // text view
        TextView tvHideBalloon = new TextView(context);
        LinearLayout.LayoutParams tvHideBalloonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        tvHideBalloon.setLayoutParams(tvHideBalloonParams);
        tvHideBalloonParams.height= LayoutParams.WRAP_CONTENT;
        tvHideBalloonParams.weight= 1.0f;
        tvHideBalloonParams.width= LayoutParams.WRAP_CONTENT;
        tvHideBalloon.setText("Allow text balloons");
        tvHideBalloon.setTextColor(0xff000000);
        tvHideBalloon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvHideBalloon.setId(ViewIds.getId("tvHideBalloon"));
        rowHideBalloon.addView(tvHideBalloon);
        // frame layout
        FrameLayout tglHideBalloon = new FrameLayout(context);
        LinearLayout.LayoutParams tglHideBalloonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        tglHideBalloon.setLayoutParams(tglHideBalloonParams);
        tglHideBalloon.setBackgroundColor(0xffdadada);
        tglHideBalloonParams.gravity= Gravity.CENTER_VERTICAL;
        tglHideBalloonParams.height= dpToPx(35);
        tglHideBalloonParams.leftMargin= dpToPx(5);
        tglHideBalloonParams.width= dpToPx(80);
        tglHideBalloon.setPadding(tglHideBalloon.getPaddingLeft(), tglHideBalloon.getPaddingTop(), tglHideBalloon.getPaddingRight(), dpToPx(5));
        tglHideBalloon.setPadding(tglHideBalloon.getPaddingLeft(), dpToPx(5), tglHideBalloon.getPaddingRight(), tglHideBalloon.getPaddingBottom());
        tglHideBalloon.setId(ViewIds.getId("tglHideBalloon"));
        rowHideBalloon.addView(tglHideBalloon);
        rowList.addView(rowHideBalloon);
        // linear layout
        LinearLayout rowVersion = new LinearLayout(context);
        LinearLayout.LayoutParams rowVersionParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rowVersion.setLayoutParams(rowVersionParams);
        rowVersion.setBackgroundColor(0xffffffff);
        rowVersion.setGravity(Gravity.CENTER_VERTICAL);
        rowVersionParams.height= LayoutParams.WRAP_CONTENT;
        rowVersionParams.topMargin= dpToPx(1);
        rowVersionParams.width= LayoutParams.MATCH_PARENT;
        rowVersion.setPadding(dpToPx(15), dpToPx(15), dpToPx(15), dpToPx(15));
        rowVersion.setWeightSum(1.0f);
        rowVersion.setId(ViewIds.getId("rowVersion"));
        // text view
        TextView lblVersion = new TextView(context);
        LinearLayout.LayoutParams lblVersionParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lblVersion.setLayoutParams(lblVersionParams);
        lblVersionParams.height= LayoutParams.WRAP_CONTENT;
        lblVersionParams.weight= 1.0f;
        // Zero width plus weight 1 gives the label exactly the space left after the version text's
        // wrapped width, which pushes the version to the right edge.
        lblVersionParams.width= dpToPx(0);
        lblVersion.setText("Sidebar Version");
        lblVersion.setTextColor(0xff000000);
        lblVersion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        lblVersion.setId(ViewIds.getId("lblVersion"));
        rowVersion.addView(lblVersion);
        // text view
        TextView tvVersion = new TextView(context);
        LinearLayout.LayoutParams tvVersionParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        tvVersion.setLayoutParams(tvVersionParams);
        tvVersionParams.gravity= Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        tvVersionParams.height= LayoutParams.WRAP_CONTENT;
        tvVersionParams.width= LayoutParams.WRAP_CONTENT;
        tvVersion.setText("v0.5.0.108");
        tvVersion.setTextColor(0xffaaaaaa);
        tvVersion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tvVersion.setId(ViewIds.getId("tvVersion"));
        rowVersion.addView(tvVersion);
        rowList.addView(rowVersion);
        scrollView.addView(rowList);
        root.addView(scrollView);
        // set LayoutParameter for root element
        if(parent != null)
        {
        	// Walks from the parent's class up through its superclasses, trying to load a nested
        	// LayoutParams class on each. For a FrameLayout subclass that declares none, the walk
        	// reaches FrameLayout and loads FrameLayout$LayoutParams.
        	Class layoutParamsClass = null;
        	Class cls = parent.getClass();
        	// The loop ends either on the first class found or when the superclass chain runs out,
        	// which leaves layoutParamsClass null.
        	while(cls != null)
        	{
        		try
        		{
        			layoutParamsClass = Class.forName(cls.getCanonicalName()+"$LayoutParams");
        			break;
        		}
        		catch(Exception e)
        		{
        			cls = cls.getSuperclass();
        		}
        	}
        	
        	try
        	{
        		// The copy constructor keeps the MATCH_PARENT size. If no LayoutParams class was found,
        		// the failure surfaces as this RuntimeException.
        		ViewGroup.LayoutParams params = (ViewGroup.LayoutParams) layoutParamsClass.getDeclaredConstructor(new Class[]{ViewGroup.LayoutParams.class}).newInstance(getLayoutParams());
        		setLayoutParams(params);
        	}
        	catch(Exception e)
        	{
        		throw new RuntimeException("failed to create layout params for root " + parent);
        	}
        }
    }    
    
    /**
     * Converts dp to pixels using the display density and truncates toward zero; for example, 10
     * dp at density 1.5 gives 15 px, and 1 dp at 0.75 gives 0.
     */
    public int dpToPx(int x)
    {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, x, getContext().getResources().getDisplayMetrics());
    }
    
    /**
     * Uses the scaled density, so the user's font size setting also changes the result.
     */
    public int spToPx(int x)
    {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, x, getContext().getResources().getDisplayMetrics());
    }
    
	/**
	 * Maps the name to an id through the global ViewIds table and then searches only this layout's
	 * subtree. It returns null for an unregistered name or an id not present here. Names are
	 * shared across layouts, so the same name always maps to the same id.
	 */
	public View findViewByName(String name)
    {
    	View res = null;
    	Integer id = ViewIds.ids.get(name);
    	
    	if(id != null)
    	{
    		res = findViewById(id);
    	}
    	
    	return res;
    }
}
