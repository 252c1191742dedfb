/*
 * Stands in for ActionBarSherlock 4.4.0's android.support.v4.app.Watson (the base of
 * SherlockFragmentActivity). ABS was built against support-v4 r7, where FragmentActivity.mFragments
 * was the FragmentManagerImpl; in support 25.3.1 it is a FragmentController, and ABS's Watson
 * fails with NoSuchFieldError: mFragments. This one does the same work (forwards the Sherlock
 * options menu to the added fragments) reading the fragment manager through
 * getSupportFragmentManager(). Test and run class path only; it precedes the AAR's copy there.
 */
package android.support.v4.app;

import com.actionbarsherlock.ActionBarSherlock.OnCreatePanelMenuListener;
import com.actionbarsherlock.ActionBarSherlock.OnMenuItemSelectedListener;
import com.actionbarsherlock.ActionBarSherlock.OnPreparePanelListener;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import android.view.View;
import java.util.ArrayList;

public abstract class Watson extends FragmentActivity implements OnCreatePanelMenuListener, OnPreparePanelListener, OnMenuItemSelectedListener {
    public interface OnCreateOptionsMenuListener {
        void onCreateOptionsMenu(Menu menu, MenuInflater inflater);
    }

    public interface OnPrepareOptionsMenuListener {
        void onPrepareOptionsMenu(Menu menu);
    }

    public interface OnOptionsItemSelectedListener {
        boolean onOptionsItemSelected(MenuItem item);
    }

    private ArrayList<Fragment> mCreatedMenus;

    /** The fragments added to this activity, as r7's mFragments.mAdded held them. */
    private ArrayList<Fragment> added() {
        return ((FragmentManagerImpl) getSupportFragmentManager()).mAdded;
    }

    private static boolean showsMenu(Fragment f) {
        return f != null && !f.mHidden && f.mHasMenu && f.mMenuVisible;
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        if (featureId != android.view.Window.FEATURE_OPTIONS_PANEL) {
            return false;
        }
        boolean result = onCreateOptionsMenu(menu);
        MenuInflater inflater = getSupportMenuInflater();
        boolean show = false;
        ArrayList<Fragment> newMenus = null;
        ArrayList<Fragment> fragments = added();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (showsMenu(f) && f instanceof OnCreateOptionsMenuListener) {
                    show = true;
                    ((OnCreateOptionsMenuListener) f).onCreateOptionsMenu(menu, inflater);
                    if (newMenus == null) {
                        newMenus = new ArrayList<Fragment>();
                    }
                    newMenus.add(f);
                }
            }
        }
        if (mCreatedMenus != null) {
            for (Fragment f : mCreatedMenus) {
                if (newMenus == null || !newMenus.contains(f)) {
                    f.onDestroyOptionsMenu();
                }
            }
        }
        mCreatedMenus = newMenus;
        return result | show;
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        if (featureId != android.view.Window.FEATURE_OPTIONS_PANEL) {
            return false;
        }
        boolean result = onPrepareOptionsMenu(menu);
        boolean show = false;
        ArrayList<Fragment> fragments = added();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (showsMenu(f) && f instanceof OnPrepareOptionsMenuListener) {
                    show = true;
                    ((OnPrepareOptionsMenuListener) f).onPrepareOptionsMenu(menu);
                }
            }
        }
        return (result | show) & menu.hasVisibleItems();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (featureId != android.view.Window.FEATURE_OPTIONS_PANEL) {
            return false;
        }
        if (onOptionsItemSelected(item)) {
            return true;
        }
        ArrayList<Fragment> fragments = added();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (showsMenu(f) && f instanceof OnOptionsItemSelectedListener
                        && ((OnOptionsItemSelectedListener) f).onOptionsItemSelected(item)) {
                    return true;
                }
            }
        }
        return false;
    }

    public abstract boolean onCreateOptionsMenu(Menu menu);

    public abstract boolean onPrepareOptionsMenu(Menu menu);

    public abstract boolean onOptionsItemSelected(MenuItem item);

    public abstract MenuInflater getSupportMenuInflater();
}
