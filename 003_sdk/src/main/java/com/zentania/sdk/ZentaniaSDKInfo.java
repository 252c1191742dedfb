package com.zentania.sdk;

/**
 * Holds only the SDK version constant and is never instantiated.
 */
public final class ZentaniaSDKInfo {

	public final static String ZENTANIA_SDK_VERSION = "0.9.8.40";
	
	private ZentaniaSDKInfo(){
		//We don't want anyone to instantiate this class
	}

}
