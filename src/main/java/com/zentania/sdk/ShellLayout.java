/*
 * Builds the whole sidebar view tree in the constructor: a horizontal root holding one fixed-width
 * frame, which stacks a 300 dp vertical content column (header row, weighted apps area, footer
 * with a scrolling nav row) under a thin border strip and a hide button. Each view's id comes from
 * TR.putId, and findViewByName turns the same name back into that view through TR.id, so other
 * code reaches these views only by name. Most buttons are bare frames with only sizes and padding.
 * When a root is passed, the finished layout params are converted to root's own LayoutParams class
 * by reflection as the last step.
 */
package com.zentania.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Builds the sidebar hierarchy in code. Each view gets an id from TR.putId under the name that
 * findViewByName later looks up.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
class ShellLayout extends LinearLayout {

    /**
     * root may be null, in which case the MarginLayoutParams built below stay in place; otherwise
     * they are converted only after every child is added and every field is set, so the conversion
     * sees the final width and height.
     */
    public ShellLayout(Context context, ViewGroup root) {
        super(context);

        LinearLayout mainLayout = this;
        // Params fields are changed after setLayoutParams. This works because the view keeps this
        // same object and nothing has been laid out yet.
        ViewGroup.MarginLayoutParams mainLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.FILL_PARENT, ViewGroup.MarginLayoutParams.FILL_PARENT);
        mainLayout.setLayoutParams(mainLayoutParams);
        mainLayout.setBaselineAligned(false);
        mainLayout.setFocusable(true);
        mainLayout.setFocusableInTouchMode(true);

        // Width is switched from the FILL_PARENT passed above to WRAP_CONTENT, so the root takes
        // the width of its single 325 dp sidebar child instead of the parent's.
        mainLayoutParams.height = ViewGroup.MarginLayoutParams.FILL_PARENT;
        mainLayoutParams.width = ViewGroup.MarginLayoutParams.WRAP_CONTENT;

        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        mainLayout.setId(TR.putId("elm0"));

        // Children of this frame draw in add order: content first, then the border, then the hide
        // button on top of both.
        FrameLayout sidebar = new FrameLayout(context);
        LinearLayout.LayoutParams sidebarParams = new LinearLayout.LayoutParams(ViewGroup.MarginLayoutParams.FILL_PARENT, ViewGroup.MarginLayoutParams.FILL_PARENT);
        sidebar.setLayoutParams(sidebarParams);
        sidebar.setClickable(false);

        sidebarParams.height = ViewGroup.MarginLayoutParams.FILL_PARENT;
        
        // 325 dp is the 300 dp content plus a 25 dp strip on the right that holds the border and
        // the overhang of the hide button.
        sidebarParams.width = dpToPx(325);
        sidebar.setId(TR.putId("zentania_sidebar"));

        LinearLayout content = new LinearLayout(context);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(ViewGroup.MarginLayoutParams.FILL_PARENT, ViewGroup.MarginLayoutParams.FILL_PARENT);
        content.setLayoutParams(contentParams);
        content.setBackgroundColor(0xff222222);

        contentParams.height = ViewGroup.MarginLayoutParams.FILL_PARENT;
        
        // FrameLayout places the content at the top left by default, so it spans 0-300 dp and
        // leaves the sidebar's last 25 dp free.
        contentParams.width = dpToPx(300);
        content.setOrientation(LinearLayout.VERTICAL);
        // The apps area is the only child here with a nonzero weight, so with a weight sum of 1 it
        // alone receives the height the header and footer leave.
        content.setWeightSum(1f);
        content.setId(TR.putId("zentania_content"));

        LinearLayout header = new LinearLayout(context);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(ViewGroup.MarginLayoutParams.FILL_PARENT, ViewGroup.MarginLayoutParams.FILL_PARENT);
        header.setLayoutParams(headerParams);
        header.setBackgroundColor(0xff2b2a28);
        header.setGravity(Gravity.CENTER_VERTICAL);

        headerParams.height = dpToPx(50);
        headerParams.width = ViewGroup.MarginLayoutParams.FILL_PARENT;
        header.setOrientation(LinearLayout.HORIZONTAL);
        // The 25 dp right padding keeps header children clear of the 50 dp hide button, which
        // covers the last 25 dp of the content.
        header.setPadding(header.getPaddingLeft(), header.getPaddingTop(), dpToPx(25), header.getPaddingBottom());
        header.setWeightSum(1f);
        header.setId(TR.putId("zentania_header"));

        FrameLayout btnHeaderMenu = new FrameLayout(context);
        LinearLayout.LayoutParams btnHeaderMenuParams = new LinearLayout.LayoutParams(ViewGroup.MarginLayoutParams.FILL_PARENT, ViewGroup.MarginLayoutParams.FILL_PARENT);
        btnHeaderMenu.setLayoutParams(btnHeaderMenuParams);

        btnHeaderMenuParams.height = dpToPx(50);
        
        btnHeaderMenuParams.rightMargin = dpToPx(2);
        btnHeaderMenuParams.width = dpToPx(30);
        

        btnHeaderMenu.setId(TR.putId("zentania_btnHeaderMenu"));
        header.addView(btnHeaderMenu);

        FrameLayout btnBack = new FrameLayout(context);
        LinearLayout.LayoutParams btnBackParams = new LinearLayout.LayoutParams(ViewGroup.MarginLayoutParams.FILL_PARENT, ViewGroup.MarginLayoutParams.FILL_PARENT);
        btnBack.setLayoutParams(btnBackParams);

        btnBackParams.gravity = Gravity.CENTER;
        btnBackParams.height = dpToPx(40);
        
        // The negative margin pulls the next view 10 dp left. With the favicon's 5 dp left margin,
        // the two overlap by 5 dp.
        btnBackParams.rightMargin = dpToPx(-10);
        btnBackParams.width = dpToPx(20);
        // 5 dp padding in a 20×40 dp frame leaves a 10×30 dp inner area.
        btnBack.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
        btnBack.setId(TR.putId("btnBack"));
        header.addView(btnBack);

        FrameLayout btnFavicon = new FrameLayout(context);
        LinearLayout.LayoutParams btnFaviconParams = new LinearLayout.LayoutParams(ViewGroup.MarginLayoutParams.FILL_PARENT, ViewGroup.MarginLayoutParams.FILL_PARENT);
        btnFavicon.setLayoutParams(btnFaviconParams);

        btnFaviconParams.gravity = Gravity.CENTER;
        btnFaviconParams.height = dpToPx(40);
        // The 40 dp height plus the 5 dp top and bottom margins is exactly the header's 50 dp
        // height.
        btnFaviconParams.setMargins(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
        btnFaviconParams.width = dpToPx(40);
        // 5 dp padding leaves a 30×30 dp inner area.
        btnFavicon.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
        btnFavicon.setId(TR.putId("btnFavicon"));
        header.addView(btnFavicon);

        // Without the title, the fixed widths and margins of the header children add up to 164 dp:
        // 30+2, 20-10, 5+40+5, 35, and 35+2; the header has 275 dp between its left edge and its
        // 25 dp right padding.
        TextView title = new TextView(context);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.MarginLayoutParams.FILL_PARENT, ViewGroup.MarginLayoutParams.FILL_PARENT);
        title.setLayoutParams(titleParams);
        title.setEllipsize(TextUtils.TruncateAt.END);

        titleParams.gravity = Gravity.CENTER_VERTICAL;
        titleParams.height = ViewGroup.MarginLayoutParams.WRAP_CONTENT;
        // The weight lets the title take the space the fixed-size buttons leave; an overlong title
        // ends in an ellipsis.
        titleParams.weight = 1.0f;
        titleParams.width = ViewGroup.MarginLayoutParams.FILL_PARENT;
        title.setSingleLine(true);
        title.setText("Title");
        // Sized in sp, so the text follows the user's font scale as well as the screen density.
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        // A null typeface with BOLD makes TextView use the default family in its bold style.
        title.setTypeface(null, Typeface.BOLD);
        title.setId(TR.putId("zentania_title"));
        header.addView(title);

        FrameLayout btnFullScreen = new FrameLayout(context);
        LinearLayout.LayoutParams btnFullScreenParams = new LinearLayout.LayoutParams(ViewGroup.MarginLayoutParams.FILL_PARENT, ViewGroup.MarginLayoutParams.FILL_PARENT);
        btnFullScreen.setLayoutParams(btnFullScreenParams);

        btnFullScreenParams.height = dpToPx(35);
        
        btnFullScreenParams.rightMargin = dpToPx(0);
        btnFullScreenParams.weight = 1.0f;
        btnFullScreenParams.width = dpToPx(35);
        
        // 10 dp padding in a 35 dp square leaves a 15 dp inner area.
        btnFullScreen.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));

        btnFullScreen.setId(TR.putId("zentania_btnFullScreen"));
        header.addView(btnFullScreen);

        FrameLayout btnCloseMiniApp = new FrameLayout(context);
        LinearLayout.LayoutParams btnCloseMiniAppParams = new LinearLayout.LayoutParams(ViewGroup.MarginLayoutParams.FILL_PARENT, ViewGroup.MarginLayoutParams.FILL_PARENT);
        btnCloseMiniApp.setLayoutParams(btnCloseMiniAppParams);

        btnCloseMiniAppParams.height = dpToPx(35);
        btnCloseMiniAppParams.rightMargin = dpToPx(2);
        btnCloseMiniAppParams.weight = 1.0f;
        
        btnCloseMiniAppParams.width = dpToPx(35);
        

        // 7 dp padding in a 35 dp square leaves a 21 dp inner area.
        btnCloseMiniApp.setPadding(dpToPx(7), dpToPx(7), dpToPx(7), dpToPx(7));

        btnCloseMiniApp.setId(TR.putId("zentania_btnCloseMiniApp"));
        header.addView(btnCloseMiniApp);

        content.addView(header);

        FrameLayout areaApps = new FrameLayout(context);
        LinearLayout.LayoutParams areaAppsParams = new LinearLayout.LayoutParams(ViewGroup.MarginLayoutParams.FILL_PARENT, ViewGroup.MarginLayoutParams.FILL_PARENT);
        areaApps.setLayoutParams(areaAppsParams);

        // Zero height with weight 1 makes the apps area fill whatever the 50 dp header and 55 dp
        // footer leave.
        areaAppsParams.height = dpToPx(0);
        areaAppsParams.weight = 1.0f;
        areaAppsParams.width = ViewGroup.MarginLayoutParams.FILL_PARENT;
        areaApps.setId(TR.putId("zentania_apps_area"));

        // Starts GONE, so it takes no space and is not drawn; it is centered in the apps area once
        // shown and can be looked up as "zentania_loading".
        ProgressBar loading = new ProgressBar(context);
        FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(ViewGroup.MarginLayoutParams.FILL_PARENT, ViewGroup.MarginLayoutParams.FILL_PARENT);
        loading.setLayoutParams(loadingParams);

        loadingParams.gravity = Gravity.CENTER;
        loadingParams.height = ViewGroup.MarginLayoutParams.WRAP_CONTENT;
        loadingParams.width = ViewGroup.MarginLayoutParams.WRAP_CONTENT;
        loading.setVisibility(View.GONE);
        loading.setId(TR.putId("zentania_loading"));

        areaApps.addView(loading);

        content.addView(areaApps);

        LinearLayout footer = new LinearLayout(context);
        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(ViewGroup.MarginLayoutParams.FILL_PARENT, ViewGroup.MarginLayoutParams.FILL_PARENT);
        footer.setLayoutParams(footerParams);
        footer.setBackgroundColor(0xffeeeeee);
        footer.setBaselineAligned(false);
        footer.setGravity(Gravity.CENTER_VERTICAL);

        // The 50 dp children centered in the 55 dp footer keep 2.5 dp above and below, less any
        // rounding from the px truncation in dpToPx.
        footerParams.height = dpToPx(55);
        
        footerParams.width = ViewGroup.MarginLayoutParams.FILL_PARENT;
        footer.setOrientation(LinearLayout.HORIZONTAL);
        
        footer.setWeightSum(1.0f);
        footer.setId(TR.putId("zentania_footer"));
        
        FrameLayout btnMenu = new FrameLayout(context);
        LinearLayout.LayoutParams btnMenuParams = new LinearLayout.LayoutParams(ViewGroup.MarginLayoutParams.FILL_PARENT, ViewGroup.MarginLayoutParams.FILL_PARENT);
        btnMenu.setLayoutParams(btnMenuParams);
        btnMenu.setBackgroundColor(0xffdddddd);

        btnMenuParams.height = dpToPx(50);
        btnMenuParams.rightMargin = dpToPx(10);
        btnMenuParams.width = dpToPx(30);

        btnMenu.setId(TR.putId("zentania_btnMenu"));

        footer.addView(btnMenu);

        LinearLayout altMenu = new LinearLayout(context);
        LinearLayout.LayoutParams altMenuParams = new LinearLayout.LayoutParams(ViewGroup.MarginLayoutParams.FILL_PARENT, ViewGroup.MarginLayoutParams.FILL_PARENT);
        altMenu.setLayoutParams(altMenuParams);

        altMenu.setGravity(Gravity.CENTER_VERTICAL);
        altMenuParams.gravity = Gravity.CENTER_VERTICAL;
        altMenuParams.height = dpToPx(50);
        
        // With width 0 and no weight, the alt menu takes no footer width while these params stand,
        // even though it is set VISIBLE.
        altMenuParams.width = dpToPx(0);

        altMenu.setOrientation(LinearLayout.HORIZONTAL);
        altMenu.setVisibility(View.VISIBLE);

        altMenu.setId(TR.putId("zentania_altMenu"));

        footer.addView(altMenu);

        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(ViewGroup.MarginLayoutParams.FILL_PARENT, ViewGroup.MarginLayoutParams.FILL_PARENT);
        scrollView.setLayoutParams(scrollViewParams);

        // Stretches navMenu to at least the scroll view's width when its items are narrower.
        scrollView.setFillViewport(true);
        
        scrollViewParams.gravity = Gravity.CENTER;
        scrollViewParams.height = dpToPx(50);
        scrollViewParams.weight = 0.0f;
        // Fills the footer width left after the 30 dp menu button and its 10 dp margin.
        scrollViewParams.width = ViewGroup.MarginLayoutParams.FILL_PARENT;

        scrollView.setId(TR.putId("zentania_scrollView"));

        LinearLayout navMenu = new LinearLayout(context);
        // The params are FrameLayout.LayoutParams because HorizontalScrollView is a FrameLayout
        // subclass and lays its child out with that type.
        FrameLayout.LayoutParams navMenuParams = new FrameLayout.LayoutParams(ViewGroup.MarginLayoutParams.FILL_PARENT, ViewGroup.MarginLayoutParams.FILL_PARENT);
        navMenu.setLayoutParams(navMenuParams);

        navMenu.setGravity(Gravity.CENTER_VERTICAL);
        
        navMenuParams.height = ViewGroup.MarginLayoutParams.FILL_PARENT;
        navMenuParams.width = ViewGroup.MarginLayoutParams.FILL_PARENT;

        navMenu.setOrientation(LinearLayout.HORIZONTAL);

        navMenu.setId(TR.putId("zentania_navMenu"));

        // HorizontalScrollView accepts only one direct child, so nav items must go into navMenu,
        // not into the scroll view.
        scrollView.addView(navMenu);

        footer.addView(scrollView);

        content.addView(footer);

        sidebar.addView(content);

        FrameLayout sidebarBorder = new FrameLayout(context);
        FrameLayout.LayoutParams sidebarBorderParams = new FrameLayout.LayoutParams(
                ViewGroup.MarginLayoutParams.FILL_PARENT, ViewGroup.MarginLayoutParams.FILL_PARENT);
        
        sidebarBorder.setLayoutParams(sidebarBorderParams);
        sidebarBorder.setBackgroundColor(0xff2b2a28);
        // With RIGHT gravity, the right margin is measured from the sidebar's 325 dp edge rather
        // than from the content.
        sidebarBorderParams.gravity = Gravity.TOP | Gravity.RIGHT;
        
        sidebarBorderParams.height = ViewGroup.MarginLayoutParams.FILL_PARENT;
        // With a 22 dp right margin and 3 dp width in the 325 dp sidebar, the border spans 300-303
        // dp, just right of the content.
        sidebarBorderParams.rightMargin = dpToPx(22);
        sidebarBorderParams.width = dpToPx(3);

        sidebarBorder.setId(TR.putId("zentania_sidebarBorder"));
        sidebar.addView(sidebarBorder);

        FrameLayout btnHideSidebar = new FrameLayout(context);

        FrameLayout.LayoutParams btnHideSidebarParams = new FrameLayout.LayoutParams(
                ViewGroup.MarginLayoutParams.FILL_PARENT, ViewGroup.MarginLayoutParams.FILL_PARENT);
        
        btnHideSidebar.setLayoutParams(btnHideSidebarParams);
        btnHideSidebar.setBackgroundColor(0xff333333);
        // A 50 dp square at the top right spanning 275-325 dp; it covers the header's last 25 dp
        // and the strip beyond the content.
        btnHideSidebarParams.gravity = Gravity.TOP | Gravity.RIGHT;

        btnHideSidebarParams.height = dpToPx(50);
        btnHideSidebarParams.width = dpToPx(50);
        btnHideSidebar.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
        btnHideSidebar.setTag("hide_sidebar.png");
        btnHideSidebar.setId(TR.putId("zentania_btnHideSidebar"));
        sidebar.addView(btnHideSidebar);

        // The sidebar is the only child of this layout, so its 325 dp width sets this layout's
        // wrapped width.
        mainLayout.addView(sidebar);

        // Converts the params to root's own LayoutParams type. The walk tries each class's nested
        // LayoutParams, and a class without a canonical name simply fails the lookup. Because root
        // is a ViewGroup, the walk ends at ViewGroup.LayoutParams at worst.
        if(root != null) {
            Class<?> layoutParamsClass = null;
            Class<?> clazz = root.getClass();
            while(clazz != null) {
                try {
                    // getCanonicalName writes nested classes with dots, so for a root class that
                    // is itself nested the built name does not load and the walk moves on. For
                    // example, a plain FrameLayout subclass without its own LayoutParams fails
                    // first, and the next step loads android.widget.FrameLayout$LayoutParams.
                    layoutParamsClass = Class.forName(clazz.getCanonicalName() + "$LayoutParams");
                    break;
                } catch(Exception e) {/*not found*/}
                clazz = clazz.getSuperclass();
            }

            try {
                // Needs a declared constructor taking ViewGroup.LayoutParams. Without one, or on
                // any other failure, a RuntimeException is thrown.
                setLayoutParams((ViewGroup.LayoutParams) layoutParamsClass.
                        getDeclaredConstructor(new Class[] { android.view.ViewGroup.LayoutParams.class }).
                        newInstance(getLayoutParams()));
            } catch(Exception e) {
                throw new java.lang.RuntimeException("failed to create layout params for root "+root);
            }
        }
    }

    /**
     * Truncates toward zero; e.g. 325 dp at density 1.5 is 487.5 and becomes 487.
     */
    public int dpToPx(int dp) {
        return  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }
    public int spToPx(int sp) {
        // Truncates like dpToPx but also applies the font scale; e.g. 16 sp at density 2 and font
        // scale 1.0 gives 32.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getContext().getResources().getDisplayMetrics());
    }

    /**
     * Returns null for a name missing from TR.id or with no matching view under this layout.
     */
    public View findViewByName(String name) {
        Integer id = TR.id.get(name);
        // findViewById checks this layout itself as well as its descendants, so "elm0" returns
        // this layout.
        if(id != null) return findViewById(id);
        return null;
    }
}
