/*
 * Gets the loaded bitmap together with its URI and request id.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/** Told by the image loader (ContextInfo) when an image it was asked for is loaded. */
interface ImageListener {
    /**
     * The requestId lets a listener match the image to a request it made.
     */
    void onImageLoaded(URI uri, Bitmap bitmap, int requestId);
}
