/*
 * Specialises FilterList into white and black lists of application filters for mini-apps. It also
 * publishes the contextual filter strings that apps can add. Each subclass only sets filterType
 * after the base constructor runs.
 */
package com.zentania.sdk;

public abstract class ZentaniaApplicationFilterList extends FilterList {

    private static final long serialVersionUID = -5260823084594555785L;

    /**
     * <p>
     * White list filter of applications for a mini-app.
     * </p>
     */
    public static final class WhiteList extends ZentaniaApplicationFilterList {
        private static final long serialVersionUID = -2613432491030398893L;

        public WhiteList() {
            super();
            // Set after super() so this value replaces whatever the base constructor left in
            // filterType.
            filterType = FilterListType.WHITE_LIST;
        }
    }

    /**
     * <p>
     * Black list filter of applications for a mini-app.
     * </p>
     */
    public static final class BlackList extends ZentaniaApplicationFilterList {
        private static final long serialVersionUID = -2613432491030398893L;

        public BlackList() {
            super();
            // Same pattern as WhiteList, with the opposite list type.
            filterType = FilterListType.BLACK_LIST;
        }
    }

    /**
     * <p>
     * Filter that represents the Browser application.
     * </p>
     */
    public static final String CONTEXTUAL_BROWSER = "Browser Application";

    /**
     * <p>
     * Filter that represents your own application.
     * </p>
     */
    public static final String CONTEXTUAL_MY_APPLICATION = "My Application";

    /**
     * <p>
     * Filter that represents the home activity.
     * </p>
     */
    public static final String CONTEXTUAL_HOME_SCREEN = "Home Activity";

    @Override
    public void addFilter(String constant) {
        // Delegates unchanged, so the CONTEXTUAL_ constants and any other strings are stored
        // entirely by FilterList.
        super.addFilter(constant);
    }
}
