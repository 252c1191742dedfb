/*
 * Lists the failure causes that the ad code reports, each with a fixed message. toString returns
 * that message, so the strings passed to onAdFailedToLoad are these texts. logError writes the
 * same text as an error log line.
 */
package com.zentania.sdk;

import android.util.Log;

public enum  ErrorCode {
    NO_CONNECTION("No internet connection detected."),
    CANCELLED("Ad request was cancelled."),
    ADAPTER_NOT_FOUND("Unable to find Custom Ads adapter."),
    UNPARSABLE_SERVER_RESPONSE("Unable to parse response from ad server."),
    NETWORK_ERROR("Unable to fetch response from server."),
    AD_NETWORK_ERROR("Third-party ad network failed to provide an ad."),
    ADS_PROVIDER_NOT_FOUND("Unable to find ad provider for this ad unit."),
    AD_UNIT_NOT_INITIALIZED("Ad unit not initialized. Did you remember to call setAdUnit?"),
    FAILED_TO_FETCH_AD_UNIT("Unable to fetch ad unit from Hoverkit server."),
    INVALID_API_KEY("Invalid API key. Did you remember to add the API key inside the AndroidManifest.xml?"),
    IMAGE_DOWNLOAD_FAILURE("Unable to download images associated with ad."),
    SERVER_ERROR("Server error."),
    UNSPECIFIED("Unspecified error.");

    private final String message;

    ErrorCode(String message) {
        this.message = message;
    }

    /**
     * Returns the message rather than the constant's name; name() still gives the identifier.
     */
    @Override
    public String toString() {
        return message;
    }

    public void logError() {
        Log.e("HoverkitAds", message);
    }
}
