package com.apptimize;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

/**
 * Wrapper for a newer Bitmap API, kept apart so the lint check can be suppressed.
 */
class BitmapUtils {
    @SuppressLint("NewApi")
    public static Bitmap createBitmap(DisplayMetrics displayMetrics, int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(displayMetrics, width, height, config);
    }
}
