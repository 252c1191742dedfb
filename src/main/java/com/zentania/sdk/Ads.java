/*
 * Empty marker interface that BubbleImageAd implements to tag it as an ad container.
 */
package com.zentania.sdk;

interface Ads {
}
