package com.zentania.sdk;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.List;

/**
 * Static pass-throughs to ZentaniaHelper and AdUnitLoader. The private constructor blocks
 * instances.
 */
class ExtendedUtils {
    private ExtendedUtils() {}

    static byte[] convertBitmapToBytes(Bitmap bmp, boolean recycle) {
        return ZentaniaHelper.bitmapToBytesOptionalRecycle(bmp, recycle);
    }

    static byte[] convertBitmapToBytes(Bitmap bmp) {
        return ZentaniaHelper.bitmapToBytes(bmp);
    }

    static float convertPxToDp(float px, Context context) {
        return ZentaniaHelper.pxToDp(px, context);
    }

    /**
     * Loads the images at the given urls.
     * @param context Any context
     * @param urls List containing image urls
     * @param callback Callback invoked when images fail to load or are ready
     */
    static void loadImages(Context context, List<String> urls, final OnImagesLoadedListener callback) {
        // A null callback is allowed. Results are then discarded.
        AdUnitLoader.loadImages(context, urls, new AdUnitLoader.ImagesCallback() {
            @Override
            public void onImagesLoaded(HashMap<String, Bitmap> images) {
                if (callback != null) {
                    callback.onImagesLoaded(images);
                }
            }

            @Override
            public void onImagesError(ErrorCode code, String error) {
                if (callback != null) {
                    callback.onImagesFailedToLoad(code, error);
                }
            }
        });
    }

    /**
     * Receives loadImages results. A failure carries an ErrorCode plus free-form details.
     */
    public interface OnImagesLoadedListener {
        void onImagesLoaded(HashMap<String, Bitmap> bitmaps);

        void onImagesFailedToLoad(ErrorCode code, String error);
    }
}
