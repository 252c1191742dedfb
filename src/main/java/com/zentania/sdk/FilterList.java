/*
 * Holds a list of filter strings with an int type, which MiniAppStore saves and loads using the
 * FilterListType constants 1 to 4. DEFAULT_FILTERS is a one-entry default list.
 */
package com.zentania.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

class FilterList implements Serializable
{
	private static final long serialVersionUID = -6924074784356070269L;
	
	class FilterListType
	{
		static final int WHITE_LIST = 1;
		static final int BLACK_LIST = 2;
		static final int URL_WHITE_LIST = 3;
		static final int URL_BLACK_LIST = 4;
	}
	
	static final ArrayList<String> DEFAULT_FILTERS = new ArrayList<String>(Arrays.asList(new String[] { "com.android.chrome" }));
	
	ArrayList<String> filters;
	int filterType;
	
	FilterList()
	{
		filters = new ArrayList<String>();
	}
	
	FilterList(FilterList filterList)
	{
		// A null source leaves filters null, unlike the no-argument constructor, which starts with
		// an empty list.
		if(filterList != null)
		{
			filters = new ArrayList<String>(filterList.filters);
			filterType = filterList.filterType;
		}
	}

	void addFilter(String name)
	{
		filters.add(name);
	}

	public void clearFilters() {
		filters.clear();
	}
}
