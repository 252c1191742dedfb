package com.zentania.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The list types that MiniAppStore saves and AppRestrictionManager applies. */
@RunWith(RobolectricTestRunner.class)
public class FilterListTest {

    @Test
    public void whiteAndBlackListsKeepTheirTypesThroughACopy() {
        FilterList white = new ZentaniaApplicationFilterList.WhiteList();
        FilterList black = new ZentaniaApplicationFilterList.BlackList();
        black.addFilter(ZentaniaApplicationFilterList.CONTEXTUAL_HOME_SCREEN);

        assertEquals(FilterList.FilterListType.WHITE_LIST, new FilterList(white).filterType);
        FilterList copy = new FilterList(black);
        assertEquals(FilterList.FilterListType.BLACK_LIST, copy.filterType);
        assertEquals("Home Activity", copy.filters.get(0));
    }
}
