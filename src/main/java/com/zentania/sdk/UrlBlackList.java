package com.zentania.sdk;

/**
 * URL filter list: the mini-app is hidden where the browser URL matches a pattern.
 */
final class UrlBlackList extends FilterBase {

    public UrlBlackList() {
        filterType = FilterListType.URL_BLACK_LIST;
    }

	/**
	 * Fixed so serialized instances stay readable while unchanged.
	 */
	private static final long serialVersionUID = -710071352166997280L;

}
