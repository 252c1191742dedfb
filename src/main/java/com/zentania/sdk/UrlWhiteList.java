package com.zentania.sdk;

/**
 * URL filter list: the mini-app shows only where the browser URL matches a pattern.
 */
final class UrlWhiteList extends FilterBase {

    public UrlWhiteList() {
        filterType = FilterListType.URL_WHITE_LIST;
    }

	private static final long serialVersionUID = 2962287865050433665L;

}
