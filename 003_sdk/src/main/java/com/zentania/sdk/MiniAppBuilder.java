package com.zentania.sdk;

import android.content.Context;
import android.graphics.Bitmap;

class MiniAppBuilder extends ZentaniaMiniApp {

    byte[] imageData = null;
    long timestamp;

    MiniAppBuilder(Context context, long id, String contentTitle) {
        this.id = id;
        packageName = context.getPackageName();
        source = 5;
        this.contentTitle = contentTitle;
        timestamp = 0;
        isSelected = false;
    }

    MiniAppBuilder(MiniAppBuilder builder) {
        super(builder);
    }

    /**
     * Only the bytes produced by bitmapToBytes are kept, not the bitmap.
     */
    public ZentaniaMiniApp setBitmap(Bitmap bitmap) {
        return setImageData(ZentaniaHelper.bitmapToBytes(bitmap));
    }

    /**
     * Keeps the array reference without copying; a later call replaces it.
     */
    public ZentaniaMiniApp setImageData(byte[] imageData) {
        this.imageData = imageData;
        return this;
    }
}
