/*
 * A runnable that warms the image file cache. For each URI it checks whether the cached file
 * exists, and if not, it asks the loader to fetch the image.
 */
package com.apptimize;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

/** Loads into the file cache each of the given images that is not there yet. */
class PrefetchTask implements Runnable {
    private final ContextInfo loader;
    private final Set<URI> uris;

    PrefetchTask(ContextInfo loader, Set<URI> uris) {
        this.loader = loader;
        // Copies the set while holding the set's own monitor, so callers that guard it with that
        // lock cannot change it mid-copy. run then iterates only the private copy.
        synchronized (uris) {
            this.uris = new HashSet<URI>(uris);
        }
    }

    @Override
    public void run() {
        for (URI uri : uris) {
            // Presence is judged solely by whether the file exists under the loader's name for the
            // URI. An existing file is never reloaded.
            if (!new File(ContextInfo.getCacheDir(loader.context), loader.toFileName(uri)).exists()) {
                loader.loadImage(uri, -1);
            }
        }
    }
}
