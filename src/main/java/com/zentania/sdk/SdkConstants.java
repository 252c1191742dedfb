/*
 * Groups the SDK's shared string and number constants in one holder that cannot be instantiated.
 * It holds a content URI, an action name, default flag and request code values, and nested classes
 * for preference keys, result codes, action keys, intent actions and section ids.
 */
package com.zentania.sdk;

import android.net.Uri;

final class SdkConstants {

    private SdkConstants() {}

    /**
     * Parsed once at class load; it addresses the bookmarks path under the
     * com.android.chrome.browser content authority.
     */
    static final Uri CHROME_BOOKMARKS_URI = Uri.parse("content://com.android.chrome.browser/bookmarks");
    static final String ZENTANIA_ACTION_NAME = "com.zentania.sdk.ZENTANIA_ACTION";
    /**
     * Both defaults are zero, so code using them passes no flag bits and request code 0.
     */
    static final int DEFAULT_FLAGS = 0;
    static final int DEFAULT_REQUEST_CODE = 0;

    /** Use this section for prefs key labels */
    final class UiPrefs {
        /**
         * Holds preference key labels, each a short distinct string. A renamed key no longer finds
         * values saved under the old one.
         */
        private UiPrefs () {}

        static final String UI_PREF_1 = "uiprf1";
        static final String UI_PREF_2 = "uiprf2";
        static final String UI_PREF_3 = "uiprf3";
        static final String UI_PREF_4 = "uiprf4";
        static final String UI_PREF_5 = "uiprf5";
    }

    /**
     * Five consecutive codes from 1 to 5; a new code needs a number not already used here.
     */
    final class ResultCodes {

        static final int CODE_1 = 1;
        static final int CODE_2 = 2;
        static final int CODE_3 = 3;
        static final int CODE_4 = 4;
        static final int CODE_5 = 5;
    }

    /**
     * Keys for service-side preferences. The values sprf1 and sprf2 cannot collide with the uiprf
     * keys above.
     */
    final class ServicePrefs {
        private ServicePrefs () {}

        static final String SERVICE_PREF_1 = "sprf1";
        static final String SERVICE_PREF_2 = "sprf2";
    }

    final class ActionKeys {

        private ActionKeys () {}

        /**
         * Each key is the package name plus p and its index, running from p1 to p40. A new key
         * should take the next unused index so that no two keys share a string.
         */
        static final String ACTION_KEY_1 = "com.zentania.sdk.p1";
        static final String ACTION_KEY_2 = "com.zentania.sdk.p2";
        static final String ACTION_KEY_3 = "com.zentania.sdk.p3";
        static final String ACTION_KEY_4 = "com.zentania.sdk.p4";
        static final String ACTION_KEY_5 = "com.zentania.sdk.p5";
        static final String ACTION_KEY_6 = "com.zentania.sdk.p6";
        static final String ACTION_KEY_7 = "com.zentania.sdk.p7";
        static final String ACTION_KEY_8 = "com.zentania.sdk.p8";
        static final String ACTION_KEY_9 = "com.zentania.sdk.p9";
        static final String ACTION_KEY_10 = "com.zentania.sdk.p10";
        static final String ACTION_KEY_11 = "com.zentania.sdk.p11";
        static final String ACTION_KEY_12 = "com.zentania.sdk.p12";
        static final String ACTION_KEY_13 = "com.zentania.sdk.p13";
        static final String ACTION_KEY_14 = "com.zentania.sdk.p14";
        static final String ACTION_KEY_15 = "com.zentania.sdk.p15";
        static final String ACTION_KEY_16 = "com.zentania.sdk.p16";
        static final String ACTION_KEY_17 = "com.zentania.sdk.p17";
        static final String ACTION_KEY_18 = "com.zentania.sdk.p18";
        static final String ACTION_KEY_19 = "com.zentania.sdk.p19";
        static final String ACTION_KEY_20 = "com.zentania.sdk.p20";
        static final String ACTION_KEY_21 = "com.zentania.sdk.p21";
        static final String ACTION_KEY_22 = "com.zentania.sdk.p22";
        static final String ACTION_KEY_23 = "com.zentania.sdk.p23";
        static final String ACTION_KEY_24 = "com.zentania.sdk.p24";
        static final String ACTION_KEY_25 = "com.zentania.sdk.p25";
        static final String ACTION_KEY_26 = "com.zentania.sdk.p26";
        static final String ACTION_KEY_27 = "com.zentania.sdk.p27";
        static final String ACTION_KEY_28 = "com.zentania.sdk.p28";
        static final String ACTION_KEY_29 = "com.zentania.sdk.p29";
        static final String ACTION_KEY_30 = "com.zentania.sdk.p30";
        static final String ACTION_KEY_31 = "com.zentania.sdk.p31";
        static final String ACTION_KEY_32 = "com.zentania.sdk.p32";
        static final String ACTION_KEY_33 = "com.zentania.sdk.p33";
        static final String ACTION_KEY_34 = "com.zentania.sdk.p34";
        static final String ACTION_KEY_35 = "com.zentania.sdk.p35";
        static final String ACTION_KEY_36 = "com.zentania.sdk.p36";
        static final String ACTION_KEY_37 = "com.zentania.sdk.p37";
        static final String ACTION_KEY_38 = "com.zentania.sdk.p38";
        static final String ACTION_KEY_39 = "com.zentania.sdk.p39";
        static final String ACTION_KEY_40 = "com.zentania.sdk.p40";
    }
    
    final class IntentActions {
        
        private IntentActions () {}

        /**
         * Package-prefixed action strings. The first two name showing the UI and binding the UI
         * service, and the rest follow the aab and trb numbering.
         */
        static final String ACTION_SHOW_ZENTANIA = "com.zentania.sdk.ZENTANIA_SHOW";
        static final String ACTION_BIND_UI_SERVICE = "com.zentania.sdk.BIND_UI_SERVICE";

        static final String ACTION_1 = "com.zentania.sdk.aab1";
        static final String ACTION_2 = "com.zentania.sdk.aab2";
        static final String ACTION_3 = "com.zentania.sdk.aab3";
        static final String ACTION_TRB_1 = "com.zentania.sdk.trb1";
        static final String ACTION_TRB_2 = "com.zentania.sdk.trb2";
        static final String ACTION_TRB_3 = "com.zentania.sdk.trb3";
        static final String ACTION_TRB_4 = "com.zentania.sdk.trb4";

    }

    final class SettingsSection {

        /**
         * Both settings ids are -1001, so the two cannot be told apart by value; they also differ
         * from the search ids below.
         */
        static final long SETTINGS_ID_PRIMARY = -1001L;
        static final long SETTINGS_ID_SECONDARY = -1001L;
        static final String SETTINGS_LABEL = "Settings";

    }

    final class SearchSection {

        /**
         * Both search ids are -1, which keeps them distinct from the settings ids at -1001.
         */
        static final long SEARCH_ID_PRIMARY = -1L;
        static final long SEARCH_ID_SECONDARY = -1L;
        static final String SEARCH_LABEL = "Search";
    }
}
