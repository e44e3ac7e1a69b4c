/*
 * Answers lookups both ways, URI to drawable and drawable to URI, from the ImageCache's two maps,
 * locking on the ImageCache object for each read; a URI with no entry gives null.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;

/** The Loader over an ImageCache's loaded drawables. */
class CachedImageLoader implements Loader {
    private final ImageCache imageCache;

    CachedImageLoader(ImageCache imageCache, AccessMarker marker) {
        this.imageCache = imageCache;
    }

    @Override
    public Drawable getDrawable(URI uri) {
        synchronized (imageCache) {
            return imageCache.cachedDrawables.get(uri);
        }
    }

    @Override
    public URI getUri(Drawable drawable) {
        synchronized (imageCache) {
            return imageCache.uriByDrawable.get(drawable);
        }
    }
}
