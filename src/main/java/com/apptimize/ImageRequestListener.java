/*
 * Gets requests for images by URI, and says whether the images it delivers are kept.
 */
package com.apptimize;

import java.net.URI;

/** The source ImageCache asks for images it cannot download itself (they come back through handleImageJson). */
interface ImageRequestListener {
    void onImageRequested(URI uri);

    /** Whether the images this source delivered are to be kept in the file cache. */
    boolean shouldPersist();
}
