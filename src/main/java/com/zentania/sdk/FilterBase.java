package com.zentania.sdk;

/**
 * Common parent of the URL filter lists; addFilter only delegates.
 */
abstract class FilterBase extends FilterList {
	private static final long serialVersionUID = 3796215694784854668L;

	@Override
    public void addFilter(String string) {
        super.addFilter(string);
    }
}
