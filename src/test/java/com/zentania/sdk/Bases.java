package com.zentania.sdk;

import android.content.Intent;

/** A mini-app activity on each ZentaniaActivities base, declared in the host manifest. */
public final class Bases {
    static final Class<?>[] ALL = {Plain.class, List.class, ExpandableList.class, Tab.class, Group.class,
            Native.class, Fragment.class, ActionBar.class, Sherlock.class, SherlockExpandableList.class,
            SherlockFragment.class, SherlockList.class};

    private Bases() {
    }

    public static class Plain extends ZentaniaActivities.Activity {
        Intent result;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            result = new Intent(data).putExtra("requestCode", requestCode).putExtra("resultCode", resultCode);
        }
    }

    public static class List extends ZentaniaActivities.ListActivity {
    }

    public static class ExpandableList extends ZentaniaActivities.ExpandableListActivity {
    }

    public static class Tab extends ZentaniaActivities.TabActivity {
    }

    public static class Group extends ZentaniaActivities.ActivityGroup {
    }

    public static class Native extends ZentaniaActivities.NativeActivity {
    }

    public static class Fragment extends ZentaniaActivities.FragmentActivity {
    }

    public static class ActionBar extends ZentaniaActivities.ActionBarActivity {
    }

    public static class Sherlock extends ZentaniaActivities.Sherlock.SherlockActivity {
    }

    public static class SherlockExpandableList extends ZentaniaActivities.Sherlock.SherlockExpandableListActivity {
    }

    public static class SherlockFragment extends ZentaniaActivities.Sherlock.SherlockFragmentActivity {
    }

    public static class SherlockList extends ZentaniaActivities.Sherlock.SherlockListActivity {
    }
}
