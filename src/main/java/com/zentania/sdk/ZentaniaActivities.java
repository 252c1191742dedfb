/*
 * Groups abstract aliases of the Zentania activity base classes under one holder, so an app can
 * extend, for example, ZentaniaActivities.ListActivity. Each nested class adds nothing to the
 * class it extends.
 */
package com.zentania.sdk;

import android.annotation.TargetApi;

public class ZentaniaActivities {

    /**
     * Private, so the holder itself is never instantiated.
     */
    private ZentaniaActivities() {
    }

    public static abstract class ActionBarActivity extends ActionBarZentaniaActivity {
    }

    public static abstract class Activity extends ZentaniaActivity {
    }

    public static abstract class ActivityGroup extends ZentaniaActivityGroup {
    }

    public static abstract class ExpandableListActivity extends ZentaniaExpandableListActivity {
    }

    public static abstract class FragmentActivity extends ZentaniaFragmentActivity {
    }

    public static abstract class ListActivity extends ZentaniaListActivity {
    }

    /**
     * TargetApi(9) tells lint that this subclass relies on API level 9, which the NativeActivity
     * base requires.
     */
    @TargetApi(9)
    public static abstract class NativeActivity extends ZentaniaNativeActivity {
    }

    public static abstract class TabActivity extends ZentaniaTabActivity {
    }

    /**
     * A separate holder for the ActionBarSherlock-based variants; its private constructor also
     * prevents instances.
     */
    public static abstract class Sherlock {
        private Sherlock() {
        }

        public static abstract class SherlockActivity extends ZentaniaSherlockActivity {
        }

        public static abstract class SherlockExpandableListActivity extends ZentaniaSherlockExpandableListActivity {
        }

        public static abstract class SherlockFragmentActivity extends ZentaniaSherlockFragmentActivity {
        }

        public static abstract class SherlockListActivity extends ZentaniaSherlockListActivity {
        }
    }
}
