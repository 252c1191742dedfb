package com.zentania.sdk;

/**
 * Filter list tagged with filterType 4.
 */
final class TypeFourFilter extends FilterBase {

    public TypeFourFilter() {
        filterType = 4;
    }

	/**
	 * Fixed so serialized instances stay readable while unchanged.
	 */
	private static final long serialVersionUID = -710071352166997280L;

}
