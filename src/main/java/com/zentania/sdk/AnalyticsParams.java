/*
 * Holds the query keys and values that the analytics dispatcher posts to the Google Analytics
 * collect endpoint. The hit type strings serve both as the "t" value sent and as the key the
 * dispatcher uses to pick which send method builds a hit. The private constructors mean these
 * classes are only constant holders.
 */
package com.zentania.sdk;

class AnalyticsParams {

    /**
     * The default endpoint, used unless the "com.zentania.sdk.analyticsUrl" system property
     * overrides it.
     */
    public static final String ANALYTICS_URL = "http://www.google-analytics.com/collect";

    public static final String PARAM_PROTOCOL_VERSION = "v";
    public static final String PARAM_TRACKING_ID = "tid";
    public static final String PARAM_CLIENT_ID = "cid";
    public static final String PARAM_APP_NAME = "an";
    public static final String PARAM_APP_VERSION = "av";
    public static final String PARAM_ANONYMIZE_IP = "aip";
    public static final String PARAM_SCREEN_RESOLUTION = "sr";
    public static final String PARAM_HIT_TIME = "ht";
    public static final String PARAM_QUEUE_TIME = "qt";
    public static final String PARAM_CACHE_BUSTER = "z";
    public static final String PARAM_HIT_TYPE = "t";
    public static final String PARAM_EVENT_CATEGORY = "ec";
    public static final String PARAM_EVENT_ACTION = "ea";
    public static final String PARAM_EVENT_LABEL = "el";
    public static final String PARAM_EVENT_VALUE = "ev";
    /**
     * Carries the screen name of appview hits; it is separate from the numbered custom dimensions
     * below.
     */
    public static final String PARAM_SCREEN_NAME = "cd";
    public static final String PARAM_SESSION_CONTROL = "sc";
    public static final String SESSION_START = "start";
    public static final String SESSION_END = "end";
    public static final String PARAM_EXCEPTION_DESCRIPTION = "exd";
    public static final String PARAM_EXCEPTION_FATAL = "exf";
    public static final String PARAM_NON_INTERACTION = "ni";
    public static final String PARAM_USER_LANGUAGE = "ul";
    public static final String PARAM_CUSTOM_DIM_1 = "cd1";
    public static final String PARAM_CUSTOM_DIM_2 = "cd2";
    public static final String PARAM_CUSTOM_DIM_3 = "cd3";

    private AnalyticsParams() { }

    /**
     * A non-static inner class that only groups the three hit type values.
     */
    class HitTypes {

        public static final String HIT_TYPE_EVENT = "event";
        public static final String HIT_TYPE_APPVIEW = "appview";
        public static final String HIT_TYPE_EXCEPTION = "exception";

        private HitTypes() { }

    }
}
