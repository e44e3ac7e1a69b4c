/*
 * Listener that passes each loaded bitmap, with its URI and request id, straight to
 * ImageCache.onBitmapLoaded and keeps no state beyond the cache.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/** Hands the images the loader (ContextInfo) loaded to their ImageCache. */
class BitmapLoadCallback implements ImageListener {
    private final ImageCache imageCache;

    BitmapLoadCallback(ImageCache imageCache, AccessMarker marker) {
        this.imageCache = imageCache;
    }

    @Override
    public void onImageLoaded(URI uri, Bitmap bitmap, int requestId) {
        imageCache.onBitmapLoaded(uri, bitmap, requestId);
    }
}
