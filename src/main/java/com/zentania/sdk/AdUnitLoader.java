/*
 * Fetches ad-unit JSON by id and downloads image URLs with Volley, and reports each result through
 * a callback interface. One lazily created request queue is shared by all requests, as is an image
 * loader backed by a small bitmap LRU cache. A map of parsed ad units, keyed by id, is also shared
 * and is kept for up to ten minutes. fetchAdUnit tries that map first, then checks connectivity,
 * then issues a GET; a parsed reply is stored by cacheAdUnit before the caller is told. loadImages
 * requests every URL through the shared loader and reports either full success or the first
 * failure.
 */
package com.zentania.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

class AdUnitLoader {

    /**
     * Ten minutes in milliseconds; getCachedAdUnit evicts entries whose cache_time is older than
     * this.
     */
    private static final long CACHE_TTL_MS = 600000;
    private static final String BASE_URL = "https://api.adnetwork.example/v1/ad-units/";
    private static RequestQueue requestQueue;
    private static ImageLoader imageLoader;
    /**
     * Stays null until the first cacheAdUnit call, which getCachedAdUnit treats as an empty cache.
     */
    private static HashMap<String, JSONObject> adUnitCache;

    interface ImagesCallback {
        void onImagesLoaded(HashMap<String, Bitmap> images);

        void onImagesError(ErrorCode code, String msg);
    }

    interface AdUnitCallback {
        void onAdUnitLoaded(JSONObject adUnit);

        void onAdUnitError(ErrorCode code, String msg);
    }

    /**
     * Built from the application context so the process-wide queue is not bound to whichever
     * context first asked for it.
     */
    private static RequestQueue getRequestQueue(final Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    private static ImageLoader getImageLoader(final Context context) {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(getRequestQueue(context), new ImageLoader.ImageCache() {
                // With the default sizeOf, LruCache counts entries, so at most 10 bitmaps are held
                // whatever their byte size.
                private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(10);

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }

    static void fetchAdUnit(final Context context, final String adUnitId, final AdUnitCallback callback) {
        // The system property, if set, replaces the base prefix; with no property set, id "abc"
        // yields BASE_URL followed directly by "abc".
        final String url = System.getProperty("com.zentania.sdk.adNetworkUrl", BASE_URL) + adUnitId;

        JSONObject cached = getCachedAdUnit(adUnitId);

        // A cache hit calls back synchronously on the caller's thread, while the network path
        // calls back later from Volley's response delivery.
        if (cached != null) {
            callback.onAdUnitLoaded(cached);
        } else {
            if (!AdSetupHelper.isNetworkAvailable(context)) {
                callback.onAdUnitError(ErrorCode.NO_CONNECTION, "");
            } else {
                RequestQueue requestQueue = getRequestQueue(context);

                StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject parsed = new JSONObject(response);
                            // Caching runs before the callback, so an entry that gets stored
                            // already carries the cache_time field added by cacheAdUnit.
                            cacheAdUnit(adUnitId, parsed);
                            callback.onAdUnitLoaded(parsed);
                        } catch (Exception e) {
                            callback.onAdUnitError(ErrorCode.UNPARSABLE_SERVER_RESPONSE, response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        callback.onAdUnitError(ErrorCode.FAILED_TO_FETCH_AD_UNIT, getErrorMessage(volleyError));
                    }
                });
                // Volley's HTTP cache is bypassed; freshness is governed only by adUnitCache and
                // CACHE_TTL_MS.
                request.setShouldCache(false);

                requestQueue.add(request);
            }
        }
    }

    /**
     * Falls back to UNSPECIFIED's text. When a body exists it replaces that text before parsing,
     * so a non-JSON body "oops" yields "oops". A body of {"message":"bad id"} yields "bad id".
     */
    private static String getErrorMessage(VolleyError error) {
        String msg = ErrorCode.UNSPECIFIED.toString();

        try {
            if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                msg = new String(error.networkResponse.data);
                JSONObject err = new JSONObject(msg);

                if (err.has("message")) {
                    msg = err.getString("message");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return msg;
    }

    /**
     * Only objects holding network_ad_unit_id are stored. For any other reply, an earlier entry
     * under the same id is removed, so an old unit is not served after a newer unusable response.
     */
    private static void cacheAdUnit(String placement, JSONObject adUnit) {
        if (adUnitCache == null) {
            adUnitCache = new HashMap<String, JSONObject>();
        }

        try {
            if ((adUnit == null) || !adUnit.has("network_ad_unit_id")) {
                if (placement != null) {
                    adUnitCache.remove(placement);
                }
            } else {
                // Writes into the caller's JSONObject; the millisecond stamp is what
                // getCachedAdUnit compares against the TTL.
                adUnit.put("cache_time", System.currentTimeMillis());
                adUnitCache.put(placement, adUnit);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the entry while elapsed <= TTL: a unit cached at t is still returned at t+600000 but
     * evicted at t+600001. Entries lacking cache_time are evicted. If reading the stamp throws,
     * null is returned and the entry is left in place.
     */
    private static JSONObject getCachedAdUnit(String placement) {
        JSONObject cached = null;

        if (adUnitCache == null) {
            return null;
        }

        if (adUnitCache.containsKey(placement)) {
            JSONObject adUnit = adUnitCache.get(placement);

            if (adUnit.has("cache_time")) {
                try {
                    long cacheTime = adUnit.getLong("cache_time");

                    long now = System.currentTimeMillis();
                    long elapsed = now - cacheTime;

                    if (elapsed <= CACHE_TTL_MS) {
                        cached = adUnit;
                    } else {
                        adUnitCache.remove(placement);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                adUnitCache.remove(placement);
            }
        }

        return cached;
    }

    /**
     * Success is reported only when every URL has delivered a bitmap and none failed. Failure is
     * reported once, on the first error; later completions are then ignored.
     */
    static void loadImages(final Context context, final List<String> urls, final ImagesCallback callback) {
        final HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();

        // There is no return here; with remaining at 0 and an empty loop, nothing further fires.
        if (urls.isEmpty()) {
            callback.onImagesLoaded(images);
        }

        final AtomicInteger remaining = new AtomicInteger(urls.size());
        final AtomicBoolean failed = new AtomicBoolean(false);

        ImageLoader loader = getImageLoader(context);

        for (final String url : urls) {
            loader.get(url, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                    // Volley's ImageLoader calls onResponse immediately with a null bitmap when
                    // the image is not yet cached; skipping that call keeps each URL to a single
                    // decrement.
                    if (imageContainer.getBitmap() != null) {
                        int left = remaining.decrementAndGet();

                        images.put(url, imageContainer.getBitmap());

                        if (left == 0 && !failed.get()) {
                            callback.onImagesLoaded(images);
                        }
                    }
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.d("ZentaniaAds", "Failed to load image from url " + url);

                    // getAndSet lets only the first error report. For three URLs where the second
                    // fails, the error callback fires, remaining still reaches 0, and
                    // onImagesLoaded is never called.
                    boolean alreadyFailed = failed.getAndSet(true);
                    remaining.decrementAndGet();

                    if (!alreadyFailed) {
                        ErrorCode.IMAGE_DOWNLOAD_FAILURE.logError();

                        String msg = volleyError.getMessage() == null ? "" : volleyError.getMessage();
                        callback.onImagesError(ErrorCode.IMAGE_DOWNLOAD_FAILURE, msg);
                    }
                }
            });
        }
    }
}
