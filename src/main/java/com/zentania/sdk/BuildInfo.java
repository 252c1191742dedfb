/*
 * Holds build identification (version name, commit hash, build number), an analytics id, a project
 * key and four boolean flags as compile-time constants; the private constructor stops the class
 * from being instantiated.
 */
package com.zentania.sdk;

class BuildInfo {

    final static String VERSION_NAME = "0.9.2.141";
    final static String COMMIT_HASH = "f358e00e8002e11093b3d2a1eb0783a5ad40f64b";
    final static String BUILD_NUMBER = "141";
    final static String ANALYTICS_ID = "YOUR_ANALYTICS_ID";
    final static String PROJECT_KEY = "YOUR_PROJECT_KEY";

    final static boolean FLAG_1 = false;

    final static boolean FLAG_2 = true;

    final static boolean FLAG_3 = false;

    final static boolean FLAG_4 = true;

    private BuildInfo () {
        // no instances for you
    }
}
