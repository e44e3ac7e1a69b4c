/*
 * Collects URIs with no duplicates, in first-added order; getUris hands out a copy, so later adds
 * or clears do not change a list already returned.
 */
package com.apptimize;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** The image URIs that ImageCache's converters found in the values of a config. */
class RequestQueue {
    private final List<URI> uris = new ArrayList<URI>();

    RequestQueue(ImageCache imageCache, AccessMarker marker) {
    }

    void add(URI uri) {
        // contains scans the whole list, so each add costs time in proportion to the number held.
        if (!uris.contains(uri)) {
            uris.add(uri);
        }
    }

    void clear() {
        uris.clear();
    }

    List<URI> getUris() {
        return new ArrayList<URI>(uris);
    }
}
