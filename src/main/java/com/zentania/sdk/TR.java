/*
 * Hands out integer view ids from one shared static counter that starts above 0xF000; putId gives
 * a name seen before its old id and gives a new name the next id.
 */
package com.zentania.sdk;

import java.util.Hashtable;

class TR {
    public static int generateViewId(){
        return ++lastId;
    }
    public static int putId(String viewName){
        Integer viewId = id.get(viewName);
        int resultId;
        if(viewId == null){
            resultId = ++lastId;
        }else{
            resultId = viewId.intValue();
        }
        id.put(viewName, resultId);
        return resultId;
    }
    public static Hashtable<String, Integer> id = new Hashtable<String, Integer>();
    private static int lastId = 0xF000;
}
