/*
 * A mutable holder for one encoded screenshot. Only the compressor is fixed at construction; the
 * JPEG bytes, bounds, scale and full-screenshot flag are non-final and are assigned after the
 * object is made.
 */
package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

/** A screenshot as sent to the dashboard: the JPEG, the part of the screen it shows and its scale. */
class EncodedImage {
    static int flowFlag;

    final BitmapCompressor compressor;
    ByteArrayOutputStream jpeg;
    Rect bounds;
    double scale;
    boolean fullScreenshot;

    EncodedImage(BitmapCompressor compressor) {
        this.compressor = compressor;
    }
}
