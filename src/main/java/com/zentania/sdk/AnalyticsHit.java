package com.zentania.sdk;

/**
 * One analytics hit, built by AnalyticsTracker and queued and posted by AnalyticsDispatcher.
 */
class AnalyticsHit {

	/** One of AnalyticsParams.HitTypes. */
	String hitType;

	String category;
	String action;
	String label;

	String screenName;

	String exceptionDescription;
	boolean fatal;

	String appName;
	String appVersion;
	/** Sent as custom dimension 1. */
	String orientation;
	/** Sent as custom dimension 2. */
	String sdkVersion;

	/** Creation time, from which the queue time is computed. */
	long timestamp;
}
