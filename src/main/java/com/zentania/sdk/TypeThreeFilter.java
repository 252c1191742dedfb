package com.zentania.sdk;

/**
 * Filter list tagged with filterType 3.
 */
final class TypeThreeFilter extends FilterBase {

    public TypeThreeFilter() {
        filterType = 3;
    }

	private static final long serialVersionUID = 2962287865050433665L;

}
