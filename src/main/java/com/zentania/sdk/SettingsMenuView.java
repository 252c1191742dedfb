/*
 * Builds a settings screen entirely in code: a dark vertical root holds a ScrollView, which holds
 * a gray column of white rows for the full-screen toggle, the balloon toggle, bubble size and
 * version. Every view gets its id from TR.putId under a string name, and findViewByName reads
 * TR.id with such a name to find the view again. When a parent is passed in, the constructor
 * finally replaces its own MarginLayoutParams with the parent's LayoutParams type, found by
 * reflection. dpToPx converts every fixed size through the context's display metrics.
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

import java.lang.reflect.Constructor;

/**
 * Settings screen built in code: a scrolling column of rows for full-screen bubble, text balloons,
 * bubble size and version. Each view is registered under a name for findViewByName.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
class SettingsMenuView extends LinearLayout {

    /**
     * The parent only decides which LayoutParams class the root ends up with; the constructor
     * never adds this view to it, and a null parent is accepted.
     */
    public SettingsMenuView(Context context, ViewGroup parent) {
        super(context);
        // Each params object is attached first and edited afterwards, and the edits still apply
        // because the view holds that same object.
        MarginLayoutParams menuParams = new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.setLayoutParams(menuParams);
        this.setBackgroundColor(0xff222222);
        menuParams.height = LayoutParams.MATCH_PARENT;
        menuParams.width = LayoutParams.MATCH_PARENT;
        this.setOrientation(LinearLayout.VERTICAL);
        // The int returned by TR.putId becomes the view id, and the same name string is what
        // findViewByName expects.
        this.setId(TR.putId("settingsMenu"));
        ScrollView scrollView = new ScrollView(context);
        LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(scrollViewParams);
        // Not clickable, so taps on the scroll view itself are not consumed as clicks.
        scrollView.setClickable(false);
        // fillViewport stretches the single child to the scroll view's height when the rows are
        // shorter than it.
        scrollView.setFillViewport(true);
        // The height created as match parent is switched to wrap content, so the scroll view sizes
        // to its rows within the root.
        scrollViewParams.height = LayoutParams.WRAP_CONTENT;
        scrollViewParams.width = LayoutParams.MATCH_PARENT;
        scrollView.setId(TR.putId("scrollView"));
        LinearLayout rows = new LinearLayout(context);
        // FrameLayout params are used because the rows column is the direct child of a ScrollView,
        // which is a FrameLayout.
        FrameLayout.LayoutParams rowsParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rows.setLayoutParams(rowsParams);
        // Rows after the first have a 1dp top margin, so this gray background shows between them
        // as divider lines.
        rows.setBackgroundColor(0xffe0e0e0);
        rowsParams.height = LayoutParams.WRAP_CONTENT;
        rowsParams.width = LayoutParams.MATCH_PARENT;
        rows.setOrientation(LinearLayout.VERTICAL);
        // Registered under the name "elm17" as it stands; findViewByName needs this exact string.
        rows.setId(TR.putId("elm17"));
        LinearLayout rowFullScreen = new LinearLayout(context);
        LinearLayout.LayoutParams rowFullScreenParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rowFullScreen.setLayoutParams(rowFullScreenParams);
        rowFullScreen.setBackgroundColor(0xffffffff);
        rowFullScreenParams.height = LayoutParams.WRAP_CONTENT;
        rowFullScreenParams.width = LayoutParams.MATCH_PARENT;
        // 10dp on all four sides, so at density 2 each side gets 20px of white around the label
        // and toggle.
        rowFullScreen.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
        // The label holds the only weight in this row, so a sum of 1 hands it all of the leftover
        // width.
        rowFullScreen.setWeightSum(1F);
        rowFullScreen.setId(TR.putId("rowFullScreen"));
        TextView tvFullScreen = new TextView(context);
        // Both dimensions are replaced just below, so the match parent values here never reach
        // layout.
        LinearLayout.LayoutParams tvFullScreenParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        tvFullScreen.setLayoutParams(tvFullScreenParams);
        tvFullScreenParams.height = LayoutParams.WRAP_CONTENT;
        // Weight 1 lets the label take the width left over beside the 80dp toggle.
        tvFullScreenParams.weight = 1F;
        tvFullScreenParams.width = LayoutParams.WRAP_CONTENT;
        tvFullScreen.setText("Keep bubble available in full-screen mode");
        tvFullScreen.setTextColor(0xff000000);
        tvFullScreen.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F);
        tvFullScreen.setId(TR.putId("tvFullScreen"));
        rowFullScreen.addView(tvFullScreen);
        // The toggle is a bare gray FrameLayout; no child view or click listener is attached to
        // it.
        FrameLayout tglFullScreen = new FrameLayout(context);
        LinearLayout.LayoutParams tglFullScreenParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        tglFullScreen.setLayoutParams(tglFullScreenParams);
        tglFullScreen.setBackgroundColor(0xffdadada);
        tglFullScreenParams.gravity = Gravity.CENTER_VERTICAL;
        tglFullScreenParams.height = dpToPx(35);
        tglFullScreenParams.leftMargin = dpToPx(5);
        // The toggle is fixed at 80 by 35dp, sits 5dp to the right of the label and is centered
        // vertically in the row.
        tglFullScreenParams.width = dpToPx(80);
        // Bottom then top padding are set, giving the toggle 5dp above and below.
        tglFullScreen.setPadding(tglFullScreen.getPaddingLeft(), tglFullScreen.getPaddingTop(), tglFullScreen.getPaddingRight(), dpToPx(5));
        tglFullScreen.setPadding(tglFullScreen.getPaddingLeft(), dpToPx(5), tglFullScreen.getPaddingRight(), tglFullScreen.getPaddingBottom());
        tglFullScreen.setId(TR.putId("tglFullScreen"));
        rowFullScreen.addView(tglFullScreen);
        rows.addView(rowFullScreen);
        LinearLayout rowHideBalloon = new LinearLayout(context);
        LinearLayout.LayoutParams rowHideBalloonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rowHideBalloon.setLayoutParams(rowHideBalloonParams);
        rowHideBalloon.setBackgroundColor(0xffffffff);
        rowHideBalloonParams.height = LayoutParams.WRAP_CONTENT;
        // The first row has no top margin, so no gray line appears above it.
        rowHideBalloonParams.topMargin = dpToPx(1);
        rowHideBalloonParams.width = LayoutParams.MATCH_PARENT;
        rowHideBalloon.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
        rowHideBalloon.setWeightSum(1F);
        rowHideBalloon.setId(TR.putId("rowHideBalloon"));
        TextView tvHideBalloon = new TextView(context);
        LinearLayout.LayoutParams tvHideBalloonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        tvHideBalloon.setLayoutParams(tvHideBalloonParams);
        tvHideBalloonParams.height = LayoutParams.WRAP_CONTENT;
        tvHideBalloonParams.weight = 1F;
        tvHideBalloonParams.width = LayoutParams.WRAP_CONTENT;
        tvHideBalloon.setText("Allow text balloons");
        tvHideBalloon.setTextColor(0xff000000);
        tvHideBalloon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F);
        tvHideBalloon.setId(TR.putId("tvHideBalloon"));
        rowHideBalloon.addView(tvHideBalloon);
        // Built exactly like the full-screen toggle, with the same size, margin and padding.
        FrameLayout tglHideBalloon = new FrameLayout(context);
        LinearLayout.LayoutParams tglHideBalloonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        tglHideBalloon.setLayoutParams(tglHideBalloonParams);
        tglHideBalloon.setBackgroundColor(0xffdadada);
        tglHideBalloonParams.gravity = Gravity.CENTER_VERTICAL;
        tglHideBalloonParams.height = dpToPx(35);
        tglHideBalloonParams.leftMargin = dpToPx(5);
        tglHideBalloonParams.width = dpToPx(80);
        tglHideBalloon.setPadding(tglHideBalloon.getPaddingLeft(), tglHideBalloon.getPaddingTop(), tglHideBalloon.getPaddingRight(), dpToPx(5));
        tglHideBalloon.setPadding(tglHideBalloon.getPaddingLeft(), dpToPx(5), tglHideBalloon.getPaddingRight(), tglHideBalloon.getPaddingBottom());
        tglHideBalloon.setId(TR.putId("tglHideBalloon"));
        rowHideBalloon.addView(tglHideBalloon);
        rows.addView(rowHideBalloon);
        // This row uses 15dp top and bottom padding where the two toggle rows use 10dp.
        LinearLayout rowBubbleSize = new LinearLayout(context);
        LinearLayout.LayoutParams rowBubbleSizeParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rowBubbleSize.setLayoutParams(rowBubbleSizeParams);
        rowBubbleSize.setBackgroundColor(0xffffffff);
        rowBubbleSizeParams.height = LayoutParams.WRAP_CONTENT;
        rowBubbleSizeParams.topMargin = dpToPx(1);
        rowBubbleSizeParams.width = LayoutParams.MATCH_PARENT;
        // Each of these four calls sets one side. The row ends at 10dp left and right and 15dp top
        // and bottom.
        rowBubbleSize.setPadding(rowBubbleSize.getPaddingLeft(), rowBubbleSize.getPaddingTop(), rowBubbleSize.getPaddingRight(), dpToPx(15));
        rowBubbleSize.setPadding(dpToPx(10), rowBubbleSize.getPaddingTop(), rowBubbleSize.getPaddingRight(), rowBubbleSize.getPaddingBottom());
        rowBubbleSize.setPadding(rowBubbleSize.getPaddingLeft(), rowBubbleSize.getPaddingTop(), dpToPx(10), rowBubbleSize.getPaddingBottom());
        rowBubbleSize.setPadding(rowBubbleSize.getPaddingLeft(), dpToPx(15), rowBubbleSize.getPaddingRight(), rowBubbleSize.getPaddingBottom());
        rowBubbleSize.setWeightSum(1F);
        rowBubbleSize.setId(TR.putId("rowBubbleSize"));
        TextView tvSelectBubbleSize = new TextView(context);
        LinearLayout.LayoutParams tvSelectBubbleSizeParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        tvSelectBubbleSize.setLayoutParams(tvSelectBubbleSizeParams);
        // Centered vertically so the label lines up with the shorter size text beside it.
        tvSelectBubbleSizeParams.gravity = Gravity.CENTER_VERTICAL;
        tvSelectBubbleSizeParams.height = LayoutParams.WRAP_CONTENT;
        tvSelectBubbleSizeParams.weight = 1F;
        tvSelectBubbleSizeParams.width = LayoutParams.WRAP_CONTENT;
        tvSelectBubbleSize.setText("Bubble Size");
        tvSelectBubbleSize.setTextColor(0xff000000);
        tvSelectBubbleSize.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F);
        tvSelectBubbleSize.setId(TR.putId("tvSelectBubbleSize"));
        rowBubbleSize.addView(tvSelectBubbleSize);
        TextView txtBblSize = new TextView(context);
        LinearLayout.LayoutParams txtBblSizeParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        txtBblSize.setLayoutParams(txtBblSizeParams);
        // Centers the text inside its own 80dp box, unlike the layout gravity below, which places
        // the box in the row.
        txtBblSize.setGravity(Gravity.CENTER);
        txtBblSizeParams.gravity = Gravity.CENTER_VERTICAL;
        txtBblSizeParams.height = LayoutParams.WRAP_CONTENT;
        // Both children of this row have weight 1 against a weight sum of 1, so the label is not
        // the only weighted child here.
        txtBblSizeParams.weight = 1F;
        txtBblSizeParams.width = dpToPx(80);
        // Single line keeps a longer size name from wrapping inside the 80dp box.
        txtBblSize.setSingleLine(true);
        txtBblSize.setText("Small");
        txtBblSize.setTextColor(0xff555555);
        // Sized in dp rather than sp, so unlike the other labels this text ignores the user's font
        // scale.
        txtBblSize.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15F);
        txtBblSize.setId(TR.putId("txtBblSize"));
        rowBubbleSize.addView(txtBblSize);
        rows.addView(rowBubbleSize);
        LinearLayout rowVersion = new LinearLayout(context);
        LinearLayout.LayoutParams rowVersionParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rowVersion.setLayoutParams(rowVersionParams);
        rowVersion.setBackgroundColor(0xffffffff);
        // Row gravity centers both labels vertically, on top of the per-child gravity set on the
        // version text.
        rowVersion.setGravity(Gravity.CENTER_VERTICAL);
        rowVersionParams.height = LayoutParams.WRAP_CONTENT;
        rowVersionParams.topMargin = dpToPx(1);
        rowVersionParams.width = LayoutParams.MATCH_PARENT;
        // Same four single-side calls as the size row, ending at 10dp left and right and 15dp top
        // and bottom.
        rowVersion.setPadding(rowVersion.getPaddingLeft(), rowVersion.getPaddingTop(), rowVersion.getPaddingRight(), dpToPx(15));
        rowVersion.setPadding(dpToPx(10), rowVersion.getPaddingTop(), rowVersion.getPaddingRight(), rowVersion.getPaddingBottom());
        rowVersion.setPadding(rowVersion.getPaddingLeft(), rowVersion.getPaddingTop(), dpToPx(10), rowVersion.getPaddingBottom());
        rowVersion.setPadding(rowVersion.getPaddingLeft(), dpToPx(15), rowVersion.getPaddingRight(), rowVersion.getPaddingBottom());
        rowVersion.setWeightSum(1F);
        rowVersion.setId(TR.putId("rowVersion"));
        TextView lblVersion = new TextView(context);
        LinearLayout.LayoutParams lblVersionParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lblVersion.setLayoutParams(lblVersionParams);
        lblVersionParams.height = LayoutParams.WRAP_CONTENT;
        lblVersionParams.weight = 1F;
        // Width 0 with weight 1 makes the label fill whatever width the version text leaves.
        lblVersionParams.width = dpToPx(0);
        lblVersion.setText("Zentania SDK Version");
        lblVersion.setTextColor(0xff000000);
        lblVersion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F);
        lblVersion.setId(TR.putId("lblVersion"));
        rowVersion.addView(lblVersion);
        TextView tvVersion = new TextView(context);
        LinearLayout.LayoutParams tvVersionParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        tvVersion.setLayoutParams(tvVersionParams);
        // In a horizontal LinearLayout only the vertical part of a child's gravity applies; the
        // text reaches the right edge because the weighted label takes the remaining width.
        tvVersionParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        tvVersionParams.height = LayoutParams.WRAP_CONTENT;
        tvVersionParams.width = LayoutParams.WRAP_CONTENT;
        // A fixed string set at construction; nothing in this class updates it.
        tvVersion.setText("v0.5.0.108");
        tvVersion.setTextColor(0xffaaaaaa);
        tvVersion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12F);
        tvVersion.setId(TR.putId("tvVersion"));
        rowVersion.addView(tvVersion);
        rows.addView(rowVersion);
        // A ScrollView takes exactly one direct child, so every row has to go inside this column
        // rather than into the scroll view.
        scrollView.addView(rows);
        this.addView(scrollView);

        // With a null parent the MarginLayoutParams set above stay in place.
        if (null != parent) {
            // The search starts from the parent's runtime class, so a subclass of a framework
            // layout is walked up to the nearest class with a nested LayoutParams.
            Class<?> clazz = parent.getClass();
            Class<?> layoutParamsClass = null;

            // find the nearest LayoutParams class declared by the parent's class hierarchy
            while (clazz != null) {
                // The one-argument Class.forName resolves names through the loader of this class.
                try {
                    // For example, a parent of android.widget.FrameLayout gives
                    // android.widget.FrameLayout$LayoutParams. A subclass without its own nested
                    // class fails here and the loop tries its superclass. Canonical names join
                    // nested classes with a dot, so a nested parent class fails the same way.
                    layoutParamsClass = Class.forName(clazz.getCanonicalName() + "$LayoutParams");
                    // Stopping at the first hit keeps the most derived LayoutParams type in the
                    // hierarchy.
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
                // getDeclaredConstructor searches only the found class itself. For a FrameLayout
                // parent this builds a FrameLayout.LayoutParams copied from the match parent by
                // match parent menuParams.
                params = constructor.newInstance(getLayoutParams());
                // From here on menuParams no longer belongs to this view, so any later edit to it
                // has no effect on layout.
                setLayoutParams(params);
            } catch (Exception e) {
                // Any failure ends construction with this exception naming the parent, including
                // the case where no class was found.
                throw new RuntimeException("failed to create layout params for root " + parent);
            }
        }
    }

    /**
     * Every fixed size in the constructor passes through here, so those sizes follow the density
     * of the context's resources when the view is built.
     */
    public int dpToPx(int dp) {
        // The cast truncates rather than rounds. 35dp at density 1.5 gives 52px, and 1dp at
        // density 0.75 gives 0.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }

    /**
     * Applies the display's scaled density, which includes the user's font scale, and truncates
     * like dpToPx; 16sp at scaled density 2 gives 32px. The constructor never calls it, because it
     * passes sp sizes straight to setTextSize.
     */
    public int spToPx(int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getContext().getResources().getDisplayMetrics());
    }

    /**
     * Searches this view and all its descendants for the id that TR.id maps the name to, so a name
     * such as "tglHideBalloon" finds its toggle only while TR.id maps that name to that view's id.
     */
    public View findViewByName(String name) {
        Integer viewId = TR.id.get(name);
        // Returns null when no id is stored under the name. Otherwise it returns whatever
        // findViewById finds in this view's subtree.
        return viewId != null ? findViewById(viewId) : null;
    }

}
