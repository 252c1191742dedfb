package com.zentania.sdk;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.zentania.sdk";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "ads-core";
	public static final int VERSION_CODE = 1;
	public static final String VERSION_NAME = "1.0";

	public static final boolean FIRST_FLAG = true;
	public static final boolean SECOND_FLAG = false;
	public static final boolean THIRD_FLAG = false;
}
