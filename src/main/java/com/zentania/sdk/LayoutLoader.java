/*
 * Builds a fixed sidebar view tree in code. A horizontal root holds a 325 dp frame that stacks a
 * 300 dp content column, a thin border strip and a hide button. The column has a 50 dp header row
 * of buttons and a title, a weighted apps area holding a hidden progress spinner, and a 55 dp
 * footer with a menu button and a horizontally scrolling nav row. Every view gets an id from
 * ViewIds.getId under its name, which findViewByName later looks up in ViewIds.ids. When a target
 * ViewGroup is given, the root's params are rebuilt as that container's own LayoutParams type.
 */
package com.zentania.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Constructor;

/**
 * All sizes are given in dp and converted with dpToPx when they are set, so they scale with screen
 * density.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
class LayoutLoader extends LinearLayout {

    public LayoutLoader(final Context context, final ViewGroup target) {
        super(context);

            // this
            final ViewGroup.LayoutParams rootParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Each params object is set first and edited afterwards; the view holds that same
            // object, so the later edits still apply.
            setLayoutParams(rootParams);
            // With baseline alignment off, the horizontal root does not try to line its child up
            // by text baseline while measuring.
            setBaselineAligned(false);
            setFocusable(true);
            setFocusableInTouchMode(true);
            // Width is switched to WRAP_CONTENT after construction, so the root takes the
            // sidebar's 325 dp rather than its parent's width.
            rootParams.height = LayoutParams.MATCH_PARENT;
            rootParams.width = LayoutParams.WRAP_CONTENT;
            setOrientation(LinearLayout.HORIZONTAL);
            setId(ViewIds.getId("elm0"));

            // zentania_sidebar
            final FrameLayout zentania_sidebar = new FrameLayout(context);
            // MATCH_PARENT is only a starting value here and in every other params object below;
            // each size is replaced a few lines later.
            final LinearLayout.LayoutParams sidebarParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            zentania_sidebar.setLayoutParams(sidebarParams);
            zentania_sidebar.setClickable(false);
            sidebarParams.height = LayoutParams.MATCH_PARENT;
            // At density 2.0 this is 650 px. The 25 dp beyond the 300 dp content column is where
            // the border strip and the overhanging hide button sit.
            sidebarParams.width = dpToPx(325);
            zentania_sidebar.setId(ViewIds.getId("zentania_sidebar"));

            // zentania_content
            final LinearLayout zentania_content = new LinearLayout(context);
            // FrameLayout params, matching the sidebar FrameLayout that will hold this column.
            final FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            zentania_content.setLayoutParams(contentParams);
            zentania_content.setBackgroundColor(0xFF222222);
            contentParams.height = LayoutParams.MATCH_PARENT;
            contentParams.width = dpToPx(300);
            zentania_content.setOrientation(LinearLayout.VERTICAL);
            // A weight sum of 1, with the apps area at weight 1 and height 0, gives that area all
            // the height left after the 50 dp header and 55 dp footer. A 600 dp tall column leaves
            // it 495 dp.
            zentania_content.setWeightSum(1.0f);
            zentania_content.setId(ViewIds.getId("zentania_content"));

            // zentania_header
            final LinearLayout zentania_header = new LinearLayout(context);
            final LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            zentania_header.setLayoutParams(headerParams);
            zentania_header.setBackgroundColor(0xFF2B2A28);
            zentania_header.setGravity(Gravity.CENTER_VERTICAL);
            headerParams.height = dpToPx(50);
            headerParams.width = LayoutParams.MATCH_PARENT;
            zentania_header.setOrientation(LinearLayout.HORIZONTAL);
            // Only the right padding changes; the other three are read back so that their current
            // values stay.
            zentania_header.setPadding(zentania_header.getPaddingLeft(), zentania_header.getPaddingTop(), dpToPx(25), zentania_header.getPaddingBottom());
            zentania_header.setWeightSum(1.0f);
            zentania_header.setId(ViewIds.getId("zentania_header"));

            // zentania_btnHeaderMenu
            final FrameLayout zentania_btnHeaderMenu = new FrameLayout(context);
            final LinearLayout.LayoutParams headerMenuParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            zentania_btnHeaderMenu.setLayoutParams(headerMenuParams);
            headerMenuParams.height = dpToPx(50);
            headerMenuParams.rightMargin = dpToPx(2);
            headerMenuParams.width = dpToPx(60);
            zentania_btnHeaderMenu.setId(ViewIds.getId("zentania_btnHeaderMenu"));
            zentania_header.addView(zentania_btnHeaderMenu);

            // btnBack
            final FrameLayout btnBack = new FrameLayout(context);
            final LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            btnBack.setLayoutParams(backParams);
            backParams.gravity = Gravity.CENTER;
            backParams.height = dpToPx(40);
            // The negative right margin pulls the next view 10 dp to the left. With the favicon's
            // own 5 dp left margin, the two overlap by 5 dp.
            backParams.rightMargin = dpToPx(-10);
            backParams.width = dpToPx(20);
            btnBack.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
            btnBack.setId(ViewIds.getId("btnBack"));
            zentania_header.addView(btnBack);

            // btnFavicon
            final FrameLayout btnFavicon = new FrameLayout(context);
            final LinearLayout.LayoutParams faviconParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            btnFavicon.setLayoutParams(faviconParams);
            faviconParams.gravity = Gravity.CENTER;
            faviconParams.height = dpToPx(40);
            // Margins of 5 dp on each side give the 40 dp favicon a 50 dp slot in the row.
            faviconParams.setMargins(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
            faviconParams.width = dpToPx(40);
            btnFavicon.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
            btnFavicon.setId(ViewIds.getId("btnFavicon"));
            zentania_header.addView(btnFavicon);

            // zentania_title
            final TextView zentania_title = new TextView(context);
            final LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            zentania_title.setLayoutParams(titleParams);
            // Single line with an end ellipsis, so a long title is cut short instead of wrapping
            // and growing past the 50 dp header.
            zentania_title.setEllipsize(TextUtils.TruncateAt.END);
            titleParams.gravity = Gravity.CENTER_VERTICAL;
            titleParams.height = LayoutParams.WRAP_CONTENT;
            titleParams.weight = 1.0f;
            titleParams.width = LayoutParams.MATCH_PARENT;
            zentania_title.setSingleLine(true);
            zentania_title.setText("Title");
            // Sized in sp, so it follows the user's font scale as well as screen density.
            zentania_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // A null typeface with BOLD asks for the bold style of the default family.
            zentania_title.setTypeface(null, Typeface.BOLD);
            zentania_title.setId(ViewIds.getId("zentania_title"));
            zentania_header.addView(zentania_title);

            // zentania_btnFullScreen
            final FrameLayout zentania_btnFullScreen = new FrameLayout(context);
            final LinearLayout.LayoutParams fullScreenParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            zentania_btnFullScreen.setLayoutParams(fullScreenParams);
            fullScreenParams.height = dpToPx(35);
            fullScreenParams.rightMargin = dpToPx(0);
            fullScreenParams.weight = 1.0f;
            fullScreenParams.width = dpToPx(35);
            zentania_btnFullScreen.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
            zentania_btnFullScreen.setId(ViewIds.getId("zentania_btnFullScreen"));
            zentania_header.addView(zentania_btnFullScreen);

            // zentania_btnCloseMiniApp
            final FrameLayout zentania_btnCloseMiniApp = new FrameLayout(context);
            final LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            zentania_btnCloseMiniApp.setLayoutParams(closeParams);
            closeParams.height = dpToPx(35);
            closeParams.rightMargin = dpToPx(2);
            closeParams.weight = 1.0f;
            closeParams.width = dpToPx(35);
            zentania_btnCloseMiniApp.setPadding(dpToPx(7), dpToPx(7), dpToPx(7), dpToPx(7));
            zentania_btnCloseMiniApp.setId(ViewIds.getId("zentania_btnCloseMiniApp"));
            zentania_header.addView(zentania_btnCloseMiniApp);
            zentania_content.addView(zentania_header);

            // zentania_apps_area
            final FrameLayout zentania_apps_area = new FrameLayout(context);
            final LinearLayout.LayoutParams appsAreaParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            zentania_apps_area.setLayoutParams(appsAreaParams);
            // Height 0 leaves the whole size to the weight; a nonzero height here would be added
            // on top of the weighted share.
            appsAreaParams.height = dpToPx(0);
            appsAreaParams.weight = 1.0f;
            appsAreaParams.width = LayoutParams.MATCH_PARENT;
            zentania_apps_area.setId(ViewIds.getId("zentania_apps_area"));

            // zentania_loading
            final ProgressBar zentania_loading = new ProgressBar(context);
            final FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            zentania_loading.setLayoutParams(loadingParams);
            loadingParams.gravity = Gravity.CENTER;
            loadingParams.height = LayoutParams.WRAP_CONTENT;
            loadingParams.width = LayoutParams.WRAP_CONTENT;
            // Starts hidden and takes no space; whenever it is shown, it is centred in the apps
            // area.
            zentania_loading.setVisibility(View.GONE);
            zentania_loading.setId(ViewIds.getId("zentania_loading"));
            zentania_apps_area.addView(zentania_loading);
            zentania_content.addView(zentania_apps_area);

            // zentania_footer
            final LinearLayout zentania_footer = new LinearLayout(context);
            final LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            zentania_footer.setLayoutParams(footerParams);
            zentania_footer.setBackgroundColor(0xFFEEEEEE);
            zentania_footer.setBaselineAligned(false);
            zentania_footer.setGravity(Gravity.CENTER_VERTICAL);
            footerParams.height = dpToPx(55);
            footerParams.width = LayoutParams.MATCH_PARENT;
            zentania_footer.setOrientation(LinearLayout.HORIZONTAL);
            zentania_footer.setWeightSum(1.0f);
            zentania_footer.setId(ViewIds.getId("zentania_footer"));

            // zentania_btnMenu
            final FrameLayout zentania_btnMenu = new FrameLayout(context);
            final LinearLayout.LayoutParams menuParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            zentania_btnMenu.setLayoutParams(menuParams);
            zentania_btnMenu.setBackgroundColor(0xFFDDDDDD);
            menuParams.height = dpToPx(50);
            menuParams.rightMargin = dpToPx(10);
            menuParams.width = dpToPx(60);
            zentania_btnMenu.setId(ViewIds.getId("zentania_btnMenu"));
            zentania_footer.addView(zentania_btnMenu);

            // zentania_altMenu
            final LinearLayout zentania_altMenu = new LinearLayout(context);
            final LinearLayout.LayoutParams altMenuParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            zentania_altMenu.setLayoutParams(altMenuParams);
            zentania_altMenu.setGravity(Gravity.CENTER_VERTICAL);
            altMenuParams.gravity = Gravity.CENTER_VERTICAL;
            altMenuParams.height = dpToPx(50);
            // Width 0 with no weight, so the view is visible but gets no horizontal room unless
            // its params are changed.
            altMenuParams.width = dpToPx(0);
            zentania_altMenu.setOrientation(LinearLayout.HORIZONTAL);
            zentania_altMenu.setVisibility(View.VISIBLE);
            zentania_altMenu.setId(ViewIds.getId("zentania_altMenu"));
            zentania_footer.addView(zentania_altMenu);

            // zentania_scrollView
            final HorizontalScrollView zentania_scrollView = new HorizontalScrollView(context);
            final LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            zentania_scrollView.setLayoutParams(scrollViewParams);
            // Fill viewport stretches the nav row to at least the scroll view's width, so a short
            // row still spans the footer.
            zentania_scrollView.setFillViewport(true);
            scrollViewParams.gravity = Gravity.CENTER;
            scrollViewParams.height = dpToPx(50);
            // In the footer row it takes the width left after the 60 dp menu button and its 10 dp
            // margin.
            scrollViewParams.weight = 0.0f;
            scrollViewParams.width = LayoutParams.MATCH_PARENT;
            zentania_scrollView.setId(ViewIds.getId("zentania_scrollView"));

            // zentania_navMenu
            final LinearLayout zentania_navMenu = new LinearLayout(context);
            // HorizontalScrollView is a FrameLayout, so its child takes FrameLayout params.
            final FrameLayout.LayoutParams navMenuParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            zentania_navMenu.setLayoutParams(navMenuParams);
            zentania_navMenu.setGravity(Gravity.CENTER_VERTICAL);
            navMenuParams.height = LayoutParams.MATCH_PARENT;
            navMenuParams.width = LayoutParams.MATCH_PARENT;
            zentania_navMenu.setOrientation(LinearLayout.HORIZONTAL);
            zentania_navMenu.setId(ViewIds.getId("zentania_navMenu"));
            // A HorizontalScrollView accepts only one direct child, so nav items belong inside
            // this row and not in the scroll view.
            zentania_scrollView.addView(zentania_navMenu);
            zentania_footer.addView(zentania_scrollView);
            zentania_content.addView(zentania_footer);
            zentania_sidebar.addView(zentania_content);

            // zentania_sidebarBorder
            final FrameLayout zentania_sidebarBorder = new FrameLayout(context);
            final FrameLayout.LayoutParams borderParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            zentania_sidebarBorder.setLayoutParams(borderParams);
            zentania_sidebarBorder.setBackgroundColor(0xFF2B2A28);
            // Right gravity with a 22 dp right margin and a 3 dp width places the strip from 300
            // to 303 dp across the sidebar, just past the content column.
            borderParams.gravity = Gravity.TOP | Gravity.RIGHT;
            borderParams.height = LayoutParams.MATCH_PARENT;
            borderParams.rightMargin = dpToPx(22);
            borderParams.width = dpToPx(3);
            zentania_sidebarBorder.setId(ViewIds.getId("zentania_sidebarBorder"));
            zentania_sidebar.addView(zentania_sidebarBorder);

            // zentania_btnHideSidebar
            final FrameLayout zentania_btnHideSidebar = new FrameLayout(context);
            final FrameLayout.LayoutParams hideSidebarParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            zentania_btnHideSidebar.setLayoutParams(hideSidebarParams);
            zentania_btnHideSidebar.setBackgroundColor(0xFF333333);
            // Pinned top-right, the 50 dp button spans 275 to 325 dp. It overlaps the header's
            // last 25 dp, which the header's 25 dp right padding keeps clear of the header's own
            // buttons.
            hideSidebarParams.gravity = Gravity.TOP | Gravity.RIGHT;
            hideSidebarParams.height = dpToPx(50);
            hideSidebarParams.width = dpToPx(50);
            zentania_btnHideSidebar.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
            // The tag holds an image file name; nothing in this class reads it.
            zentania_btnHideSidebar.setTag("hide_sidebar.png");
            zentania_btnHideSidebar.setId(ViewIds.getId("zentania_btnHideSidebar"));
            zentania_sidebar.addView(zentania_btnHideSidebar);
            // The sidebar is attached last, after its whole subtree is built.
            addView(zentania_sidebar);

            // The root's params are rebuilt as the target class's nested LayoutParams, so they are
            // of the type that container declares rather than the plain ViewGroup params set
            // above.
            if (target != null) {
                final ViewGroup.LayoutParams lp;
                Class lpClass = null;
                Class klass = target.getClass();
                // Walks up from the target's class until a nested LayoutParams class loads. A
                // FrameLayout subclass that declares none falls through to
                // android.widget.FrameLayout$LayoutParams. An anonymous class has no canonical
                // name, so its lookup fails and the walk moves on to the superclass.
                while (klass != null) {
                    try {
                        lpClass = Class.forName(klass.getCanonicalName() + "$LayoutParams");
                        break;
                    } catch (Exception e) {
                        klass = klass.getSuperclass();
                    }
                }
                try {
                    // Uses the constructor taking ViewGroup.LayoutParams, fed the current root
                    // params (WRAP_CONTENT wide, MATCH_PARENT tall), so width and height carry
                    // over. If no class was found, lpClass stays null, the call fails inside the
                    // try, and the failure is rethrown as a RuntimeException naming target.
                    final Constructor c = lpClass.getDeclaredConstructor(ViewGroup.LayoutParams.class);
                    lp = (ViewGroup.LayoutParams) c.newInstance(getLayoutParams());
                    setLayoutParams(lp);
                } catch (Exception e) {
                    throw new RuntimeException("failed to create layout params for root " + target);
                }
            }

    }

    /**
     * applyDimension multiplies by the display density and the cast truncates: 325 dp at density
     * 1.5 is 487.5, returned as 487.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    /*
     * Density-Independent Pixels. An abstract unit that is based on the physical density of the screen.
     * Unit of measure for defining UI layout dimensions or position in a density-independent way.
     * One dp is a virtual pixel unit that's roughly equal to one pixel on a 160 dpi screen.
     */

    public int spToPx(int sp) {
        // Multiplies by the scaled density, which includes the user's font scale: 16 sp at density
        // 2.0 and font scale 1.15 is 36.8, returned as 36.
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, displayMetrics);
    }

    /*
     * Scale-Independent Pixels. A unit of measure that is the best for specifying type size.
     * This unit is scaled by both the screen's pixel density and the user's preferred font size.
     */

    public View findViewByName(final String name) {
        // Returns null both for a name with no entry in ViewIds.ids and, through findViewById, for
        // an id that is not in this tree.
        final Integer id = ViewIds.ids.get(name);
        return id != null ? findViewById(id) : null;
    }


}
