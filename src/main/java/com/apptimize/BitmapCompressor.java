/*
 * Turns an Android Bitmap into an EncodedImage that holds JPEG bytes. Both public paths first
 * scale the image so that its longer side becomes 700 pixels, then hand the result to buildResult,
 * which compresses it and records the scale and bounds. encode keeps the whole scaled frame and
 * lowers JPEG quality when asked. encodeCropped asks the EdgeDetector for a rectangle inside the
 * scaled image and crops to it before compressing.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class BitmapCompressor {
    private EdgeDetector _edgeDetector;

    public BitmapCompressor() {
        _edgeDetector = new EdgeDetector();
    }

    private double computeScale(Bitmap bitmap) {
        double maxDimensionSize = 700;

        // Dividing 700 by the longer side makes that side exactly 700 after scaling. For example,
        // 1400x1000 gives 0.5, and 350x200 gives 2.0, so images smaller than 700 are enlarged.
        return maxDimensionSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
    }

    private Bitmap scaleBitmap(Bitmap bitmap, double scale) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, a height of
        // 1001 at scale 0.5 gives 500.5 + 0.5 = 501.0, which becomes 501.
        int scaledHeight = (int) ((double) bitmap.getHeight() * scale + 0.5);
        int scaledWidth = (int) ((double) bitmap.getWidth() * scale + 0.5);

        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
    }

    private EncodedImage buildResult(Bitmap bitmap, double scale, Rect rect, boolean isFullScreenshot, int quality) {
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);

        EncodedImage result = new EncodedImage(this);
        result.jpeg = jpeg;

        // The rectangle is in the coordinates of the scaled bitmap, not the input, so scale is
        // stored with it to map back.
        result.bounds = rect;
        result.scale = scale;
        result.fullScreenshot = isFullScreenshot;
        return result;
    }

    public EncodedImage encode(Bitmap bitmap, boolean verySmall) {
        int flowFlag = EncodedImage.flowFlag;
        double scale = computeScale(bitmap);

        // Quality 80 is the default and 30 is used for the very small variant; encodeCropped
        // always uses 80.
        int quality = 80;
        if (verySmall) quality = 30;

        Bitmap scaledBitmap = scaleBitmap(bitmap, scale);

        Rect rect = new Rect(0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight());

        EncodedImage result = buildResult(scaledBitmap, scale, rect, true, quality);
        // The static flag is read once at entry; when it is nonzero, every call flips the shared
        // FlowState.toggle after the image is built.
        if (flowFlag != 0) {
            FlowState.toggle = !FlowState.toggle;
        }
        return result;
    }

    public EncodedImage encodeCropped(Bitmap bitmap) {
        double scale = computeScale(bitmap);

        Bitmap scaledBitmap = scaleBitmap(bitmap, scale);

        Rect rect = _edgeDetector.findBounds(scaledBitmap);
        // When the detector finds no bounds, the caller gets null rather than a full-frame image.
        if (rect == null) {
            return null;
        }

        Bitmap croppedBitmap = cropBitmap(scaledBitmap, rect);

        return buildResult(croppedBitmap, scale, rect, false, 80);
    }

    private Bitmap cropBitmap(Bitmap bitmap, Rect rect) {
        // Width and height come from right minus left and bottom minus top. The rectangle must lie
        // inside the scaled bitmap, or createBitmap throws.
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
    }
}
