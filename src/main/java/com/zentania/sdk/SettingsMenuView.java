package com.zentania.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Constructor;

/**
 * Settings screen built in code: a scrolling column of rows for full-screen bubble, text balloons,
 * bubble size and version. Each view is registered under a name for findViewByName.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
class SettingsMenuView extends LinearLayout {

    public SettingsMenuView(Context context, ViewGroup parent) {
        super(context);
        LinearLayout lin = this;
        // -1 is MATCH_PARENT and -2 WRAP_CONTENT. Each params object is attached first and edited
        // afterwards, and the edits still apply because the view holds that same object.
        MarginLayoutParams lp0 = new MarginLayoutParams(-1, -1);
        lin.setLayoutParams(lp0);
        lin.setBackgroundColor(0xff222222);
        lp0.height = -1;
        lp0.width = -1;
        lin.setOrientation(LinearLayout.VERTICAL);
        lin.setId(TR.putId("settingsMenu"));
        ScrollView scl = new ScrollView(context);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(-1, -1);
        scl.setLayoutParams(lp1);
        scl.setClickable(false);
        scl.setFillViewport(true);
        lp1.height = -2;
        lp1.width = -1;
        scl.setId(TR.putId("scrollView"));
        LinearLayout lin1 = new LinearLayout(context);
        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(-1, -1);
        lin1.setLayoutParams(lp2);
        // Rows after the first have a 1dp top margin, so this gray background shows between them
        // as divider lines.
        lin1.setBackgroundColor(0xffe0e0e0);
        lp2.height = -2;
        lp2.width = -1;
        lin1.setOrientation(LinearLayout.VERTICAL);
        lin1.setId(TR.putId("elm17"));
        LinearLayout lin2 = new LinearLayout(context);
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(-1, -1);
        lin2.setLayoutParams(lp3);
        lin2.setBackgroundColor(0xffffffff);
        lp3.height = -2;
        lp3.width = -1;
        lin2.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
        lin2.setWeightSum(1F);
        lin2.setId(TR.putId("rowFullScreen"));
        TextView tv0 = new TextView(context);
        LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(-1, -1);
        tv0.setLayoutParams(lp4);
        lp4.height = -2;
        // Weight 1 lets the label take the width left over beside the 80dp toggle.
        lp4.weight = 1F;
        lp4.width = -2;
        tv0.setText("Keep bubble available in full-screen mode");
        tv0.setTextColor(0xff000000);
        tv0.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F);
        tv0.setId(TR.putId("tvFullScreen"));
        lin2.addView(tv0);
        FrameLayout fdl = new FrameLayout(context);
        LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(-1, -1);
        fdl.setLayoutParams(lp5);
        fdl.setBackgroundColor(0xffdadada);
        lp5.gravity = Gravity.CENTER_VERTICAL;
        lp5.height = dpToPx(35);
        lp5.leftMargin = dpToPx(5);
        lp5.width = dpToPx(80);
        // Bottom then top padding are set, giving the toggle 5dp above and below.
        fdl.setPadding(fdl.getPaddingLeft(), fdl.getPaddingTop(), fdl.getPaddingRight(), dpToPx(5));
        fdl.setPadding(fdl.getPaddingLeft(), dpToPx(5), fdl.getPaddingRight(), fdl.getPaddingBottom());
        fdl.setId(TR.putId("tglFullScreen"));
        lin2.addView(fdl);
        lin1.addView(lin2);
        LinearLayout lin3 = new LinearLayout(context);
        LinearLayout.LayoutParams lp6 = new LinearLayout.LayoutParams(-1, -1);
        lin3.setLayoutParams(lp6);
        lin3.setBackgroundColor(0xffffffff);
        lp6.height = -2;
        lp6.topMargin = dpToPx(1);
        lp6.width = -1;
        lin3.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
        lin3.setWeightSum(1F);
        lin3.setId(TR.putId("rowHideBalloon"));
        TextView tv1 = new TextView(context);
        LinearLayout.LayoutParams lp7 = new LinearLayout.LayoutParams(-1, -1);
        tv1.setLayoutParams(lp7);
        lp7.height = -2;
        lp7.weight = 1F;
        lp7.width = -2;
        tv1.setText("Allow text balloons");
        tv1.setTextColor(0xff000000);
        tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F);
        tv1.setId(TR.putId("tvHideBalloon"));
        lin3.addView(tv1);
        FrameLayout fdl1 = new FrameLayout(context);
        LinearLayout.LayoutParams lp8 = new LinearLayout.LayoutParams(-1, -1);
        fdl1.setLayoutParams(lp8);
        fdl1.setBackgroundColor(0xffdadada);
        lp8.gravity = Gravity.CENTER_VERTICAL;
        lp8.height = dpToPx(35);
        lp8.leftMargin = dpToPx(5);
        lp8.width = dpToPx(80);
        fdl1.setPadding(fdl1.getPaddingLeft(), fdl1.getPaddingTop(), fdl1.getPaddingRight(), dpToPx(5));
        fdl1.setPadding(fdl1.getPaddingLeft(), dpToPx(5), fdl1.getPaddingRight(), fdl1.getPaddingBottom());
        fdl1.setId(TR.putId("tglHideBalloon"));
        lin3.addView(fdl1);
        lin1.addView(lin3);
        LinearLayout lin4 = new LinearLayout(context);
        LinearLayout.LayoutParams lp9 = new LinearLayout.LayoutParams(-1, -1);
        lin4.setLayoutParams(lp9);
        lin4.setBackgroundColor(0xffffffff);
        lp9.height = -2;
        lp9.topMargin = dpToPx(1);
        lp9.width = -1;
        // Each of these four calls sets one side. The row ends at 10dp left and right and 15dp top
        // and bottom.
        lin4.setPadding(lin4.getPaddingLeft(), lin4.getPaddingTop(), lin4.getPaddingRight(), dpToPx(15));
        lin4.setPadding(dpToPx(10), lin4.getPaddingTop(), lin4.getPaddingRight(), lin4.getPaddingBottom());
        lin4.setPadding(lin4.getPaddingLeft(), lin4.getPaddingTop(), dpToPx(10), lin4.getPaddingBottom());
        lin4.setPadding(lin4.getPaddingLeft(), dpToPx(15), lin4.getPaddingRight(), lin4.getPaddingBottom());
        lin4.setWeightSum(1F);
        lin4.setId(TR.putId("rowBubbleSize"));
        TextView tv2 = new TextView(context);
        LinearLayout.LayoutParams lp10 = new LinearLayout.LayoutParams(-1, -1);
        tv2.setLayoutParams(lp10);
        lp10.gravity = Gravity.CENTER_VERTICAL;
        lp10.height = -2;
        lp10.weight = 1F;
        lp10.width = -2;
        tv2.setText("Bubble Size");
        tv2.setTextColor(0xff000000);
        tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F);
        tv2.setId(TR.putId("tvSelectBubbleSize"));
        lin4.addView(tv2);
        TextView tv3 = new TextView(context);
        LinearLayout.LayoutParams lp11 = new LinearLayout.LayoutParams(-1, -1);
        tv3.setLayoutParams(lp11);
        tv3.setGravity(Gravity.CENTER);
        lp11.gravity = Gravity.CENTER_VERTICAL;
        lp11.height = -2;
        lp11.weight = 1F;
        lp11.width = dpToPx(80);
        tv3.setSingleLine(true);
        tv3.setText("Small");
        tv3.setTextColor(0xff555555);
        tv3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15F);
        tv3.setId(TR.putId("txtBblSize"));
        lin4.addView(tv3);
        lin1.addView(lin4);
        LinearLayout lin5 = new LinearLayout(context);
        LinearLayout.LayoutParams lp12 = new LinearLayout.LayoutParams(-1, -1);
        lin5.setLayoutParams(lp12);
        lin5.setBackgroundColor(0xffffffff);
        lin5.setGravity(Gravity.CENTER_VERTICAL);
        lp12.height = -2;
        lp12.topMargin = dpToPx(1);
        lp12.width = -1;
        lin5.setPadding(lin5.getPaddingLeft(), lin5.getPaddingTop(), lin5.getPaddingRight(), dpToPx(15));
        lin5.setPadding(dpToPx(10), lin5.getPaddingTop(), lin5.getPaddingRight(), lin5.getPaddingBottom());
        lin5.setPadding(lin5.getPaddingLeft(), lin5.getPaddingTop(), dpToPx(10), lin5.getPaddingBottom());
        lin5.setPadding(lin5.getPaddingLeft(), dpToPx(15), lin5.getPaddingRight(), lin5.getPaddingBottom());
        lin5.setWeightSum(1F);
        lin5.setId(TR.putId("rowVersion"));
        TextView tv4 = new TextView(context);
        LinearLayout.LayoutParams lp13 = new LinearLayout.LayoutParams(-1, -1);
        tv4.setLayoutParams(lp13);
        lp13.height = -2;
        lp13.weight = 1F;
        // Width 0 with weight 1 makes the label fill whatever width the version text leaves.
        lp13.width = dpToPx(0);
        tv4.setText("Zentania SDK Version");
        tv4.setTextColor(0xff000000);
        tv4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F);
        tv4.setId(TR.putId("lblVersion"));
        lin5.addView(tv4);
        TextView tv5 = new TextView(context);
        LinearLayout.LayoutParams lp14 = new LinearLayout.LayoutParams(-1, -1);
        tv5.setLayoutParams(lp14);
        lp14.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        lp14.height = -2;
        lp14.width = -2;
        tv5.setText("v0.5.0.108");
        tv5.setTextColor(0xffaaaaaa);
        tv5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12F);
        tv5.setId(TR.putId("tvVersion"));
        lin5.addView(tv5);
        lin1.addView(lin5);
        scl.addView(lin1);
        lin.addView(scl);

        // With a null parent the MarginLayoutParams set above stay in place.
        if (null != parent) {
            Class<?> clazz = parent.getClass();
            Class<?> layoutParamsClass = null;

            // find the nearest LayoutParams class declared by the parent's class hierarchy
            while (clazz != null) {
                try {
                    // For example, a parent of android.widget.FrameLayout gives
                    // android.widget.FrameLayout$LayoutParams. A subclass without its own nested
                    // class fails here and the loop tries its superclass. Canonical names join
                    // nested classes with a dot, so a nested parent class fails the same way.
                    layoutParamsClass = Class.forName(clazz.getCanonicalName() + "" +
                            "$LayoutParams");
                    break;
                } catch (Exception e) {

                }

                // ViewGroup declares LayoutParams, so for any ViewGroup parent the loop stops
                // there at the latest.
                clazz = clazz.getSuperclass();
            }

            ViewGroup.LayoutParams params;
            try {
                // Only the constructor taking ViewGroup.LayoutParams is used, so only width and
                // height (both match parent) carry over from the current params.
                Constructor<? extends ViewGroup.LayoutParams> constructor =
                        (Constructor<? extends ViewGroup.LayoutParams>)
                                layoutParamsClass.getDeclaredConstructor(ViewGroup.LayoutParams.class);
                params = constructor.newInstance(getLayoutParams());
                setLayoutParams(params);
            } catch (Exception e) {
                // Any failure ends construction with this exception naming the parent, including
                // the case where no class was found.
                throw new RuntimeException("failed to create layout params for root " + parent);
            }
        }
    }

    public int dpToPx(int dp) {
        Resources r = getContext().getResources();
        // The cast truncates rather than rounds. 35dp at density 1.5 gives 52px, and 1dp at
        // density 0.75 gives 0.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics
                ());
    }

    public int spToPx(int sp) {
        Resources r = getContext().getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, r.getDisplayMetrics
                ());
    }

    public View findViewByName(String name) {
        Integer viewId = (Integer) TR.id.get(name);
        // Returns null when no id is stored under the name. Otherwise it returns whatever
        // findViewById finds in this view's subtree.
        return viewId != null ? findViewById(viewId) : null;
    }

}
