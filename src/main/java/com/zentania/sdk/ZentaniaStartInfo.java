/*
 * Reports whether a start came from this SDK, with its app id.
 */
package com.zentania.sdk;

interface ZentaniaStartInfo
{
	boolean isStartedByZentania();
	long getZentaniaAppId();
}
