package com.zentania.sdk;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ScrollView;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Locates views across every window of the process by reading the window manager's internal view
 * list through reflection, then walks those view trees.
 */
class ViewFinder {

    private static Class<?> windowManagerClass;

    private final Activity activity;

    private String windowManagerFieldName;

    static {
        try {
            // The class holding the process-wide window list depends on the platform level. A
            // missing class fails class loading with a RuntimeException, while a SecurityException
            // leaves windowManagerClass null.
            windowManagerClass = Class.forName(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? "android.view.WindowManagerGlobal" : "android.view.WindowManagerImpl");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public ViewFinder(Activity activity) {
        this.activity = activity;

        // The field name depends only on the platform level, so it is chosen once for the life of
        // this instance.
        selectWindowManagerFieldName();
    }

    /**
     * Climbs while the parent is a View and stops at the first parent that is not, such as the
     * view root. A detached view returns itself.
     */
    public View findRootView(View view) {
        if (view.getParent() != null && view.getParent() instanceof View) {
            return findRootView((View) view.getParent());
        }

        return view;
    }

    /**
     * Returns the view itself if it is a list, scroll view or web view. A parent that is not a
     * View throws ClassCastException, and a null parent throws NullPointerException on the next
     * call; both end as null, meaning no scrollable ancestor.
     */
    public View findScrollableParent(View view) {
        if (view instanceof AbsListView || view instanceof ScrollView || view instanceof WebView)
            return view;

        try {
            return findScrollableParent((View) view.getParent());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Result order: for each non-decor window, its descendants and then its root; after that the
     * top decor view's descendants and then the decor root. The list is never null and is empty
     * when the window list cannot be read.
     */
    public ArrayList<View> getWindowViews(boolean onlyVisible) {
        View[] windowManagerViews;
        ArrayList<View> windowViews;

        windowManagerViews = getWindowManagerViews();

        windowViews = new ArrayList<View>();

        // Collect any popup windows (like dialogs)

        // First get views without the decor view of the current activity

        View rootView = null;
        ViewGroup rootGroup = null;
        // Trailing slots of this array are null. collectChildViews ignores a null group, and the
        // null check below keeps such slots out of the list.
        View[] nonDecorViews = filterNonDecorViews(windowManagerViews);

        if (nonDecorViews != null) {
            for (int i = 0; i < nonDecorViews.length; i++) {
                rootView = nonDecorViews[i];

                try {
                    // A window root that is not a ViewGroup throws ClassCastException here; the
                    // catch still lets the root itself be added below.
                    rootGroup = (ViewGroup) rootView;
                    collectChildViews(windowViews, rootGroup, onlyVisible);
                } catch (Exception e) {
                    // DO NOTHING
                }

                if (rootView != null) {
                    windowViews.add(rootView);
                }
            }
        }

        // Add views of the top decor view to list of views if any

        if (windowManagerViews != null && windowManagerViews.length > 0) {
            // Null when no decor view is shown and focused; both steps below tolerate that.
            rootView = findTopDecorView(windowManagerViews);

            try {
                rootGroup = (ViewGroup) rootView;
                collectChildViews(windowViews, rootGroup, onlyVisible);
            } catch (Exception e) {
                // DO NOTHING
            }

            if (rootView != null) {
                windowViews.add(rootView);
            }
        }

        return windowViews;
    }

    /**
     * Find top decor view in given array of views
     *
     * @param windowManagerViews the views
     * @return It returns either the top decor view, or null if no decor view found
     */
    public final View findTopDecorView(View[] windowManagerViews) {
        if (windowManagerViews == null)
            return null;

        final int windowManagerViewsCount = windowManagerViews.length;

        // Get all decor views from root views

        View windowManagerView = null;
        // Sized for the case where every view is a decor view. Unused slots stay null and
        // findMostRecentWindow skips them.
        View[] topDecorViews = new View[windowManagerViewsCount];
        int topDecorViewsCount = 0;
        for (int i = 0; i < windowManagerViewsCount; i++) {
            windowManagerView = windowManagerViews[i];

            if (windowManagerView != null
                && windowManagerView.getClass().getName().equals("com.android.internal.policy.impl.PhoneWindow$DecorView")) {
                topDecorViews[topDecorViewsCount++] = windowManagerView;
            }
        }

        // Then take the most recently active decor view
        return findMostRecentWindow(topDecorViews);
    }

    /**
     * Find top popup container
     *
     * @param windowManagerViews the views
     * @return It returns the most recent popup container, the first view if none found,
     * or null if the array is null or empty
     */
    public final View findPopupContainer(View[] windowManagerViews) {
        if (windowManagerViews == null)
            return null;

        final int windowManagerViewsCount = windowManagerViews.length;

        // Scan in reverse order, most recent views first
        View windowManagerView = null;
        // If nothing matches, the loop ends on index 0, so the first view (possibly null) is
        // returned. An empty array returns null.
        for (int i = windowManagerViewsCount - 1; i >= 0; i--) {
            windowManagerView = windowManagerViews[i];

            if (windowManagerView != null
                && windowManagerView.getClass().getName().equals("android.widget.PopupWindow$PopupViewContainer")) {
                break;
            }
        }

        return windowManagerView;
    }

    /**
     * Find any decor view that is visible, has window focus and has the most recent drawing time
     */
    private final View findMostRecentWindow(View[] views) {
        final int viewsCount = views.length;

        long mostRecentDrawingTime = 0;
        View view = null;
        View mostRecentView = null;

        // Scan all views and determine most recent view
        for (int v = 0; v < viewsCount; v++) {
            view = views[v];
            // Strict greater-than: on equal drawing times the earlier view wins, and a view with
            // drawing time 0 is never picked.
            if (view != null && view.isShown() && view.hasWindowFocus() && view.getDrawingTime() > mostRecentDrawingTime) {
                mostRecentDrawingTime = view.getDrawingTime();

                mostRecentView = view;
            }
        }

        return mostRecentView;
    }

    /**
     * Returns an array as long as the input, with non-decor views packed at the front and nulls
     * after them. Null input gives null.
     */
    private final View[] filterNonDecorViews(View[] views) {
        View[] nonDecorViews = null;

        if (views != null) {
            final int length = views.length;

            nonDecorViews = new View[length];

            // Collect all root views that are not decor views

            View windowManagerView = null;
            int nonDecorViewCount = 0;
            for (int i = 0; i < length; i++) {
                windowManagerView = views[i];

                if (windowManagerView != null
                    && !windowManagerView.getClass().getName().equals("com.android.internal.policy.impl.PhoneWindow$DecorView")) {
                    nonDecorViews[nonDecorViewCount++] = windowManagerView;
                }
            }
        }

        return nonDecorViews;
    }

    /**
     * A null fromView searches all windows. Otherwise fromView itself is always included, even
     * when onlyVisible is set and it is off screen.
     */
    public ArrayList<View> collectViewTree(View fromView, boolean onlyVisible) {
        ArrayList<View> resultViews = new ArrayList<View>();

        if (fromView == null) {
            resultViews = getWindowViews(onlyVisible);
        } else {
            resultViews.add(fromView);

            if (fromView instanceof ViewGroup) {
                collectChildViews(resultViews, (ViewGroup)fromView, onlyVisible);
            }
        }

        return resultViews;
    }

    private void collectChildViews(ArrayList<View> resultViews, ViewGroup viewGroup, boolean onlyVisible) {
        View childView = null;
        if (viewGroup != null) {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                childView = viewGroup.getChildAt(i);

                // An off-screen child is left out, but its descendants are still visited, because
                // the recursion below runs either way.
                if (onlyVisible && isViewOnScreen(childView)) {
                    resultViews.add(childView);
                } else if (!onlyVisible) {
                    resultViews.add(childView);
                }

                if (childView instanceof ViewGroup) {
                    collectChildViews(resultViews, (ViewGroup)childView, onlyVisible);
                }
            }
        }
    }

    /**
     * Only the vertical center is tested; horizontal position is ignored. Example: a view at y=900
     * with height 100 has its center at 950 and counts as on screen if 950 lies between the scroll
     * parent's top and getVisibleBottom.
     */
    public final boolean isViewOnScreen(View v) {
        int[] viewCoords = new int[2];
        int[] containerCoords = new int[2];

        if (v == null)
            return false;

        float viewH = v.getHeight();
        // A scrollable view is its own "parent" here, so it is measured against its own bounds.
        View containerView = findScrollableParent(v);
        v.getLocationOnScreen(viewCoords);

        if (containerView == null) {
            // With no scrollable ancestor, the top bound is the screen top.
            containerCoords[1] = 0;
        } else {
            containerView.getLocationOnScreen(containerCoords);
        }

        // Ensure the vertical center of the view is above the bottom border
        // of its scrollable parent
        if (viewCoords[1] + viewH / 2 > getVisibleBottom(v)) {
            return false;
        }

        // Ensure the vertical center of the view is below the top border
        // of its scrollable parent
        if (viewCoords[1] + viewH / 2 < containerCoords[1]) {
            return false;
        }

        // If we pass both of the tests, then we should be able to see it.
        return true;
    }

    public float getVisibleBottom(View v) {
        float visibleBottom = 0f;
        int[] coords = new int[2];
        View scrollableParent;

        scrollableParent = findScrollableParent(v);

        if (scrollableParent == null) {
            // With no scrollable ancestor, the display height is the bottom bound.
            visibleBottom = activity.getWindowManager().getDefaultDisplay().getHeight();
        } else {
            // Get an array of the current view coords. Index 0 is the x coord, Index 1 is the y coord.
            scrollableParent.getLocationOnScreen(coords);

            // Bottom of the scrollable parent on screen.
            visibleBottom = coords[1] + scrollableParent.getHeight();
        }

        scrollableParent = null;
        coords = null;

        return visibleBottom;
    }

    public <T extends View> ArrayList<T> findViewsOfType(Class<T> viewClass) {
        return findViewsOfTypeIn(viewClass, null);
    }

    /**
     * isAssignableFrom makes subclasses of viewClass match too. Only views that pass
     * isViewOnScreen are kept, except a non-null starting view, which is always tested.
     */
    public <T extends View> ArrayList<T> findViewsOfTypeIn(Class<T> viewClass, View view) {
        ArrayList<T> resultViews = new ArrayList<T>();

        ArrayList<View> allViews = collectViewTree(view, true);
        for (View currentView : allViews) {
            if (currentView != null && viewClass.isAssignableFrom(currentView.getClass())) {
                resultViews.add(viewClass.cast(currentView));
            }
        }

        allViews = null;

        return resultViews;
    }

    /**
     * Picks the most recently drawn view among those with a non-negative x on screen and a height
     * above zero. A null or empty list, or no qualifying view, gives null. Elements must be
     * non-null.
     */
    public final <T extends View> T findMostRecentView(ArrayList<T> views) {
        View mostRecentView = null;
        long mostRecentTime = 0;
        int[] coordinates = new int[2];
        if (views == null) return null;
        for (T v : views) {
            v.getLocationOnScreen(coordinates);

            if (coordinates[0] >= 0 && v.getDrawingTime() > mostRecentTime && v.getHeight() > 0) {
                mostRecentTime = v.getDrawingTime();
                mostRecentView = v;
            }
        }

        coordinates = null;

        // The unchecked cast holds because mostRecentView is only ever assigned from elements of
        // views.
        return (T) mostRecentView;
    }

    /**
     * From KitKat, mViews is an ArrayList; before that it is an array. Returns null on the four
     * caught reflection exceptions; any other exception propagates.
     */
    public View[] getWindowManagerViews() {
        try {
            Field viewsField = windowManagerClass.getDeclaredField("mViews");
            Field windowManagerField = windowManagerClass.getDeclaredField(windowManagerFieldName);

            viewsField.setAccessible(true);
            windowManagerField.setAccessible(true);
            // The field is static, so it is read with a null instance.
            Object windowManager = windowManagerField.get(null);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                return ((ArrayList<View>) viewsField.get(windowManager)).toArray(new View[0]);
            else
                return (View[]) viewsField.get(windowManager);

        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Must name the static field holding the window manager singleton for each platform level. The
     * thresholds mirror those used for windowManagerClass.
     */
    private void selectWindowManagerFieldName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // For Android 4.2+
            windowManagerFieldName = "sDefaultWindowManager";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // For Android 3.2+
            windowManagerFieldName = "sWindowManager";
        } else {
            // For older versions
            windowManagerFieldName = "mWindowManager";
        }
    }

}
