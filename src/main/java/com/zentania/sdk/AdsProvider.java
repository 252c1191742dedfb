/*
 * Empty marker interface that both the image and the rewarded bubble ad provider base classes
 * implement.
 */
package com.zentania.sdk;

interface AdsProvider {}
