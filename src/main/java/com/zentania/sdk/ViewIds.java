/*
 * Global registry that maps view names to ids. getId returns the id already stored for a name, or
 * assigns the next counter value starting at 0xf001.
 */
package com.zentania.sdk;

import java.util.Hashtable;

class ViewIds
{
    public static Hashtable<String, Integer> ids = new Hashtable<String, Integer>();
    private static int nextId = 0x0000f000; 
    
    public static int generateId()
    {
    	return ++nextId;
    }
    
    public static int getId(String name)
    {
    	Integer id = ids.get(name);
    	if(id == null)
    	{
    		id = generateId();
    	}
		ids.put(name, id);
		return id;
    }
}
