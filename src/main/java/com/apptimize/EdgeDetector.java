/*
 * Reads every pixel of a bitmap in one pass and returns the smallest rectangle that encloses all
 * pixels whose colour differs from the top-left pixel.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

/** Finds the part of a screenshot that differs from its background (the colour of the top-left pixel). */
class EdgeDetector {
    /** The bounds of the pixels unlike the background, or null when there are none. */
    Rect findBounds(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // An empty bitmap has no top-left pixel to read, so it yields null.
        if (width == 0 || height == 0) {
            return null;
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int background = pixels[0];
        // The box starts inverted, so right stays -1 only when no pixel differs.
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (pixels[y * width + x] != background) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // Rect's right and bottom edges are exclusive, hence the +1. For example, one differing
        // pixel at (3,5) gives Rect(3,5,4,6).
        return right < 0 ? null : new Rect(left, top, right + 1, bottom + 1);
    }
}
