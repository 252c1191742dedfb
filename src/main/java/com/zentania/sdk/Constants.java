/*
 * Holds only fixed values: intent action names, extra and preference keys, name suffixes, mode and
 * state numbers, tab ids with titles, size limits and one content Uri. Nested holder classes group
 * related values, and nothing here runs beyond the one-time Uri parse. Every member is
 * package-private, so only code in com.zentania.sdk can read it. The nested classes are inner
 * rather than static, which the language permits because each field they declare is a compile-time
 * constant.
 */
package com.zentania.sdk;

import android.net.Uri;

/**
 * Keys and names shared across the SDK. Readers and writers use the same value, so changing a
 * string splits them apart. Renaming a field does not.
 */
final class Constants {

	/**
	 * Sits on the outer class rather than in ActionNames, yet uses the same com.zentania.sdk
	 * prefix as most action strings.
	 */
	static final String ACTION_ZENTANIA = "com.zentania.sdk.ZENTANIA_ACTION";

	/**
	 * With the only constructor private, the class cannot be created outside itself, so its values
	 * are reached only through static access.
	 */
	private Constants() {
	}

	/**
	 * Holds a single key, kept apart from ExtraKeys even though it shares their prefix.
	 */
	final class AppIdKey {
		static final String APP_ID_KEY = "com.zentania.sdk.APP_ID";

		private AppIdKey() {
		}
	}

	/**
	 * Most values start with com.zentania.sdk, but two are bare words, so any code that compares
	 * them must use the exact strings below.
	 */
	final class ActionNames {
		static final String ACTION_AAB_1 = "com.zentania.sdk.aab1";

		static final String ACTION_AAB_2 = "com.zentania.sdk.aab2";

		static final String ACTION_AAB_3 = "com.zentania.sdk.aab3";

		/**
		 * This value and ACTION_ZENTANIA_SHOW have no package prefix, unlike every other action in
		 * this group.
		 */
		static final String ACTION_BIND_UI = "BIND_UI_SERVICE";

		static final String ACTION_ZENTANIA_SHOW = "ZENTANIA_SHOW";

		static final String ACTION_USER_REMOVED = "com.zentania.sdk.USER_REMOVED_MINI_APP";

		static final String ACTION_TRB_1 = "com.zentania.sdk.trb1";

		static final String ACTION_TRB_2 = "com.zentania.sdk.trb2";

		static final String ACTION_TRB_3 = "com.zentania.sdk.trb3";

		static final String ACTION_TRB_4 = "com.zentania.sdk.trb4";

		static final String ACTION_TCC_1 = "com.zentania.sdk.tcc1";

		static final String ACTION_TCC_2 = "com.zentania.sdk.tcc2";

		static final String ACTION_TCC_3 = "com.zentania.sdk.tcc3";

		private ActionNames() {
		}
	}

	/**
	 * These keys are short and unprefixed. The uiprf and sprf stems keep UI keys and service keys
	 * from ever sharing a name, for example uiprf1 against sprf1.
	 */
	final class UiPrefKeys {
		static final String UI_PREF_KEY_1 = "uiprf1";

		static final String UI_PREF_KEY_2 = "uiprf2";

		static final String UI_PREF_KEY_3 = "uiprf3";

		static final String UI_PREF_KEY_4 = "uiprf4";

		static final String UI_PREF_KEY_5 = "uiprf5";

		private UiPrefKeys() {
		}

	}

	final class ServicePrefKeys {
		static final String SERVICE_PREF_KEY_1 = "sprf1";

		static final String SERVICE_PREF_KEY_2 = "sprf2";

		static final String SERVICE_PREF_KEY_3 = "sprf3";

		private ServicePrefKeys() {
		}
	}

	/**
	 * Both suffixes begin with a colon, so a UI name and a context name built from the same base
	 * differ only after that colon.
	 */
	final class UiServiceSuffix {
		static final String UI_SERVICE_SUFFIX = ":UIService";

		private UiServiceSuffix() {
		}
	}

	final class ContextServiceSuffix {
		static final String CONTEXT_SERVICE_SUFFIX = ":ContextService";

		private ContextServiceSuffix() {
		}
	}

	/**
	 * This value is 1, while MODE_DEFAULT below is 0. The two are separate constants and cannot be
	 * swapped.
	 */
	final class ModeFlags {
		/**
		 * Callers must choose between this constant and MODE_DEFAULT by name, since the two differ
		 * in value.
		 */
		static final int DEFAULT_MODE = 1;
	}

	/**
	 * These pp keys cannot clash with the p keys in ExtraKeys: com.zentania.sdk.pp1 and
	 * com.zentania.sdk.p1 are different strings.
	 */
	final class SecondaryKeys {
		static final String PROXY_APP_ID = "com.zentania.sdk.pp1";

		static final String PROXY_MODE = "com.zentania.sdk.pp2";

		static final String PROXY_INTENT_URI = "com.zentania.sdk.pp3";

		static final String PROXY_OPTIONS = "com.zentania.sdk.pp4";

		static final String PROXY_REQUEST_CODE = "com.zentania.sdk.pp5";

		static final String PROXY_EXTRAS = "com.zentania.sdk.pp6";
	}

	/**
	 * The five states run from 1 to 5 with no gaps. None of them is 0, so an int field that was
	 * never set matches no state.
	 */
	final class States {
		static final int STATE_1 = 1;

		static final int STATE_2 = 2;

		static final int STATE_3 = 3;

		static final int STATE_4 = 4;

		static final int STATE_5 = 5;
	}

	/**
	 * The keys run from p1 to p46 in order, with contextUrl and contextPackage placed between p36
	 * and p37. Field order has no effect on the values, so keys can be added anywhere.
	 */
	final class ExtraKeys {
		static final String EXTRA_P1 =
				"com.zentania.sdk.p1";

		static final String EXTRA_P2 =
				"com.zentania.sdk.p2";

		static final String EXTRA_P3 =
				"com.zentania.sdk.p3";

		static final String EXTRA_P4 =
				"com.zentania.sdk.p4";

		static final String EXTRA_P5 =
				"com.zentania.sdk.p5";

		static final String EXTRA_P6 =
				"com.zentania.sdk.p6";

		static final String EXTRA_P7 =
				"com.zentania.sdk.p7";


		static final String EXTRA_P8 =
				"com.zentania.sdk.p8";

		static final String EXTRA_P9 =
				"com.zentania.sdk.p9";

		static final String EXTRA_P10 =
				"com.zentania.sdk.p10";

		static final String EXTRA_P11 =
				"com.zentania.sdk.p11";

		static final String EXTRA_P12 =
				"com.zentania.sdk.p12";

		static final String EXTRA_P13 =
				"com.zentania.sdk.p13";

		static final String EXTRA_P14 =
				"com.zentania.sdk.p14";


		static final String EXTRA_P15 =
				"com.zentania.sdk.p15";

		static final String EXTRA_P16 =
				"com.zentania.sdk.p16";

		static final String EXTRA_P17 =
				"com.zentania.sdk.p17";

		static final String EXTRA_P18 =
				"com.zentania.sdk.p18";

		static final String EXTRA_P19 =
				"com.zentania.sdk.p19";

		static final String EXTRA_P20 =
				"com.zentania.sdk.p20";

		static final String EXTRA_P21 =
				"com.zentania.sdk.p21";


		static final String EXTRA_P22 =
				"com.zentania.sdk.p22";

		static final String EXTRA_P23 =
				"com.zentania.sdk.p23";

		static final String EXTRA_P24 =
				"com.zentania.sdk.p24";

		static final String EXTRA_P25 =
				"com.zentania.sdk.p25";

		static final String EXTRA_P26 =
				"com.zentania.sdk.p26";

		static final String EXTRA_P27 =
				"com.zentania.sdk.p27";

		static final String EXTRA_P28 =
				"com.zentania.sdk.p28";

		static final String EXTRA_P29 =
				"com.zentania.sdk.p29";


		static final String EXTRA_P30 =
				"com.zentania.sdk.p30";

		static final String EXTRA_P31 =
				"com.zentania.sdk.p31";

		static final String EXTRA_P32 =
				"com.zentania.sdk.p32";

		static final String EXTRA_P33 =
				"com.zentania.sdk.p33";

		static final String EXTRA_P34 =
				"com.zentania.sdk.p34";

		static final String EXTRA_P35 =
				"com.zentania.sdk.p35";

		static final String EXTRA_P36 =
				"com.zentania.sdk.p36";

		/**
		 * These two keys are named rather than numbered, unlike the p keys around them.
		 */
		static final String EXTRA_CONTEXT_URL =
				"com.zentania.sdk.contextUrl";

		static final String EXTRA_CONTEXT_PACKAGE =
				"com.zentania.sdk.contextPackage";


		static final String EXTRA_P37 =
				"com.zentania.sdk.p37";

		static final String EXTRA_P38 =
				"com.zentania.sdk.p38";

		static final String EXTRA_P39 =
				"com.zentania.sdk.p39";

		static final String EXTRA_P40 =
				"com.zentania.sdk.p40";

		static final String EXTRA_P41 =
				"com.zentania.sdk.p41";


		static final String EXTRA_P42 =
				"com.zentania.sdk.p42";

		static final String EXTRA_P43 =
				"com.zentania.sdk.p43";

		static final String EXTRA_P44 =
				"com.zentania.sdk.p44";

		static final String EXTRA_P45 =
				"com.zentania.sdk.p45";

		static final String EXTRA_P46 =
				"com.zentania.sdk.p46";

		private ExtraKeys() {
		}

	}

	final class SearchTab {
		/**
		 * This title is a literal English string and does not come from Android resources.
		 */
		static final String SEARCH_TAB_TITLE = "Search";
		/**
		 * The primary and alternate ids are equal. Both are negative, and neither matches the
		 * settings ids.
		 */
		static final long SEARCH_TAB_ID = -1;
		static final long SEARCH_TAB_ID_ALT = -1;
	}

	final class SettingsTab {
		static final String SETTINGS_TAB_TITLE = "Settings";
		/**
		 * This is -1001, so it stays distinct from the search tab's -1.
		 */
		static final long SETTINGS_TAB_ID = -1001;
		static final long SETTINGS_TAB_ID_ALT = -1001;
	}

	static final int MODE_DEFAULT = 0;

	/**
	 * Because the value is 0, OR-ing it into a bit mask leaves the mask unchanged.
	 */
	static final int FLAG_NONE = 0;

	/**
	 * The limits rise from 10 to 25 to 50. Code that picks one by size depends on this order.
	 */
	static final int SMALL_LIMIT = 10;

	static final int MEDIUM_LIMIT = 25;

	/**
	 * Taken in rising order, a size of 30 is above MEDIUM_LIMIT but not above LARGE_LIMIT, and a
	 * size of 10 equals SMALL_LIMIT.
	 */
	static final int LARGE_LIMIT = 50;

	/**
	 * Parsed once when the class loads.
	 */
	static final Uri BOOKMARKS_URI = Uri.parse("content://com.android.chrome.browser/bookmarks");

}
