/*
 * Task holding an ImageCache reference whose run method does nothing.
 */
package com.apptimize;

class NoOpCacheTask extends Task {
    final ImageCache imageCache;

    NoOpCacheTask(ImageCache cache) {
        super();
        imageCache = cache;
    }

    @Override
    public void run() {}
}
