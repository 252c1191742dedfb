/*
 * Holds the SDK version string as a constant; the private constructor prevents instances.
 */
package com.zentania.sdk;

/**
 * Holds Zentania constants, such as the SDK version.
 */
public final class ZentaniaSDKInfo {
    /**
     * Defines the current version of this release.
     */
    public static final String ZENTANIA_SDK_VERSION = "0.9.2.141";

    private ZentaniaSDKInfo() {
        ; /* [ CANNOT BE INSTANTIATED ] */
    }
}
