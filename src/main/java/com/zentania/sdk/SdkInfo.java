/*
 * Holds compile-time constants for the SDK: version name, build number, commit hash, key and
 * analytics identifiers, and a set of boolean flags. The private constructor keeps the class from
 * being instantiated.
 */
package com.zentania.sdk;

class SdkInfo {
	static final String SDK_VERSION = "0.9.8.40";
	static final String COMMIT_HASH = "8b78eca09bcdd2f05c485da6ce3dab4687630fd6";
	static final String BUILD_NUMBER = "40";

	static final String API_KEY = "YOUR_API_KEY";
	static final String ANALYTICS_ID = "YOUR_ANALYTICS_ID";

	static final boolean FIRST_FLAG = false;
	static final boolean SECOND_FLAG = true;
	static final boolean THIRD_FLAG = true;
	static final boolean FOURTH_FLAG = false;

	static final boolean FIFTH_FLAG = true;
	static final boolean SIXTH_FLAG = false;
	static final boolean SEVENTH_FLAG = false;

	static final boolean EIGHTH_FLAG = false;

	static final boolean NINTH_FLAG = false;

	static final boolean TENTH_FLAG = true;

	private SdkInfo() {
	}
}
