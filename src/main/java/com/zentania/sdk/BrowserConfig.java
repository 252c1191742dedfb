/*
 * Holds a serializable browser setting: an integer mode, with values 1 to 4 named by the
 * BrowserMode constants, and a growable list of domain strings, next to a fixed shared list of two
 * browser package names.
 */
package com.zentania.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

class BrowserConfig implements Serializable {
    private static final long serialVersionUID = -6924074784356070269L;

    static final ArrayList<String> BROWSER_PACKAGES = new ArrayList<String>(Arrays.asList(new String[]{"com.android.chrome", "com.android.browser"}));
    int mode;
    ArrayList<String> items;

    class BrowserMode{
        static final int MODE_FIRST = 1;
        static final int MODE_SECOND = 2;
        static final int MODE_THIRD = 3;
        static final int MODE_FOURTH = 4;
    }

    BrowserConfig(){
        items = new ArrayList<String>();
    }

    BrowserConfig(BrowserConfig toCopy){
        // With a null source, items stays null and mode stays 0.
        if(toCopy != null){
            items = new ArrayList<String>(toCopy.items);
            mode = toCopy.mode;
        }
    }

    void add(String domain) {
        items.add(domain);
    }

    public void clear() {
        items.clear();
    }
}
