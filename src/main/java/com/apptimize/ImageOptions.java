/*
 * Holds one immutable option, fixed at construction.
 */
package com.apptimize;

/** Options of the image loader. */
class ImageOptions {
    private final boolean downloadDisabled;

    ImageOptions(boolean downloadDisabled) {
        this.downloadDisabled = downloadDisabled;
    }

    /** True when images may only come from the file cache, never from the network. */
    boolean isDownloadDisabled() {
        return downloadDisabled;
    }
}
