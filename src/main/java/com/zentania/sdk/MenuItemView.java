/*
 * Builds one menu row in code: a 40 dp icon square, a text column with a one-line title and a
 * two-line subtitle that takes the remaining width, and a 40 dp close frame. Child ids come from
 * ViewIds by name, and findViewByName maps names back to those ids. When a root is given, the
 * row's params are rebuilt by reflection as the root class's own LayoutParams type, so a ListView
 * can hold the row.
 */
package com.zentania.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

@TargetApi(Build.VERSION_CODES.FROYO)
class MenuItemView extends LinearLayout {

	/**
	 * Truncates toward zero; at density 1.5, 40 dp gives 60 px and 10 dp gives 15 px.
	 */
	public int dpToPx(int dp) {
	    DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
	} 

	/**
	 * Like dpToPx, but sp units also follow the user's font size setting.
	 */
	public int spToPx(int sp) {
	    DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, displayMetrics);
	} 

	public View findViewByName(String name) {
		// A name with no registered id gives null instead of a view lookup.
		Integer id = ViewIds.ids.get(name);
		if (id != null) {
			return findViewById(id);
		} else {
			return null;
		}
	}

	public MenuItemView(Context context, ViewGroup root) { super(context);
        ViewGroup.LayoutParams params;
        // The params object stays attached after setLayoutParams, so the later height and width
        // writes still apply.
        params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); setLayoutParams(params);
        this.setBackgroundColor(Color.WHITE);
        params.height = LayoutParams.WRAP_CONTENT;
        params.width = LayoutParams.MATCH_PARENT;
        setWeightSum(1.0f);
        setId(ViewIds.getId("zentania_item"));
        ImageView iconView = new ImageView(context); LinearLayout.LayoutParams iconParams;
        iconParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); iconView.setLayoutParams(iconParams);
        iconView.setBackgroundColor(0xFF333333);
        iconParams.height = dpToPx(40);
        iconParams.setMargins(dpToPx(10),dpToPx(10),dpToPx(10),dpToPx(10));
        iconParams.width = dpToPx(40);
        iconView.setId(ViewIds.getId("zentania_icon"));
        addView(iconView);
        LinearLayout textContainer = new LinearLayout(context); LinearLayout.LayoutParams textContainerParams;
        textContainerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); textContainer.setLayoutParams(textContainerParams);
        textContainer.setGravity(Gravity.CENTER_VERTICAL);
        textContainerParams.height = LayoutParams.WRAP_CONTENT;
        textContainerParams.bottomMargin = dpToPx(5);
        textContainerParams.rightMargin = dpToPx(10);
        textContainerParams.topMargin = dpToPx(5);
        textContainerParams.weight = 1.0f;
        // Zero width with weight 1 makes the text column take whatever width the icon and close
        // frame leave.
        textContainerParams.width = dpToPx(0);
        textContainer.setMinimumHeight(dpToPx(45));
        textContainer.setOrientation(LinearLayout.VERTICAL);
        textContainer.setId(ViewIds.getId("linearLayout"));
        TextView titleView = new TextView(context); LinearLayout.LayoutParams titleParams;
        titleParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); titleView.setLayoutParams(titleParams);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(Gravity.TOP);
        titleParams.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
        titleParams.height = LayoutParams.WRAP_CONTENT;
        titleParams.width = LayoutParams.WRAP_CONTENT;
        titleView.setMaxLines(1);
        titleView.setSingleLine(true);
        // This text and the subtitle's text below are placeholders; MenuAdapter.getView replaces
        // the title, and replaces or hides the subtitle, when the row is bound.
        titleView.setText("Mercury Alpha One Two Three Four");
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19.0f);
        titleView.setId(ViewIds.getId("zentania_title"));
        textContainer.addView(titleView);
        TextView subtitleView = new TextView(context); LinearLayout.LayoutParams subtitleParams;
        subtitleParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); subtitleView.setLayoutParams(subtitleParams);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleParams.height = LayoutParams.WRAP_CONTENT;
        subtitleParams.leftMargin = dpToPx(1);
        // The negative top margin pulls the subtitle 2 dp up toward the title.
        subtitleParams.topMargin = dpToPx(-2);
        subtitleParams.width = LayoutParams.WRAP_CONTENT;
        subtitleView.setMaxLines(2);
        subtitleView.setText("12:34 | \"Small Text 1234 dsf sd fds fds lorem ipsum blah one two three\"");
        subtitleView.setTextColor(0xFF333333);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
        subtitleView.setId(ViewIds.getId("zentania_subtitle"));
        textContainer.addView(subtitleView);
        addView(textContainer);
        FrameLayout closeButton = new FrameLayout(context); LinearLayout.LayoutParams closeParams;
        closeParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); closeButton.setLayoutParams(closeParams);
        closeButton.setBackgroundColor(Color.LTGRAY);
        closeParams.gravity = Gravity.CENTER_VERTICAL;
        closeParams.height = dpToPx(40);
        closeParams.width = dpToPx(40);
        // 10 dp padding on each side of a 40 dp frame leaves 20 dp inside for content.
        closeButton.setPadding(dpToPx(10),dpToPx(10),dpToPx(10),dpToPx(10));
        closeButton.setId(ViewIds.getId("zentania_btnClose"));
        addView(closeButton);
        // create LayoutParams
        if (root != null)
        {
            Class<?> paramsClass = null;
            // Walks from the root's class up through its superclasses and stops at the first one
            // with a nested LayoutParams class that Class.forName can load.
            for (Class<?> c = root.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    paramsClass = Class.forName(c.getCanonicalName() + "$LayoutParams");
                    break;
                } catch (Exception e) {
                    // intentionally ignored
                }
            }
            // A ListView parent expects its children to carry its own LayoutParams subclass. For a
            // ListView root the walk reaches AbsListView, whose LayoutParams is built here from
            // the params set above. If no class is found, paramsClass stays null and the failure
            // surfaces as the RuntimeException below.
            try {
                setLayoutParams((ViewGroup.LayoutParams)paramsClass.getDeclaredConstructor(ViewGroup.LayoutParams.class).newInstance(getLayoutParams()));
            } catch (Exception e) {
                // Any reflection failure, such as a missing constructor, becomes an unchecked
                // exception, so creating the row fails.
                throw new RuntimeException("failed to create layout params for root " + root);
            }
        }
}        
	
}
