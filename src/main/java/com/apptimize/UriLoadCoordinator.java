package com.apptimize;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Coordinates concurrent waits for the same URI and stores loaded responses.
 */
public class UriLoadCoordinator {

    /**
     * The owning image cache.
     */
    final ImageCache imageCache;

    /**
     * Latches for URIs that are being waited on.
     */
    private final Map<URI, CountDownLatch> pendingLatches;

    /**
     * URIs that finished loading, to be written to the disk cache.
     */
    private final Set<URI> storedUris;

    /**
     * Initialise a coordinator for an Image cache.
     * @param imageCache The image cache.
     */
    private UriLoadCoordinator(ImageCache imageCache) {
        this.imageCache = imageCache;
        this.pendingLatches = new HashMap<URI, CountDownLatch>();
        this.storedUris = new HashSet<URI>();
    }

    /**
     * Determines whether an URI can be fetched by this cache.
     */
    public boolean canFetch(URI uri) {
        return !imageCache.config.getHub().isSimulated();
    }

    /**
     * Blocks until this URI has finished loading; returns at once when it has already.
     * @param uri The URI to load.
     */
    public void awaitLoad(URI uri) {
        CountDownLatch latch;
        synchronized (this) {
            latch = pendingLatches.get(uri);
            if (latch == null) {
                if (storedUris.contains(uri)) {
                    return;
                }
                // First loader to reach this point
                latch = new CountDownLatch(1);
                pendingLatches.put(uri, latch);
            }
        }
        imageCache.stopHandler.put(lookupStrings[1], uri.toString());
        boolean interrupted = false;
        while (latch.getCount() != 0) {
            try {
                latch.await();
                break;
            } catch (InterruptedException e) {
                Logger.warningForcedWithThrowable(ImageCache.tag, lookupStrings[2], e);
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Indicate that this URI has finished loading.
     * @param uri The URI
     */
    public void finishLoad(URI uri) {
        final CountDownLatch latch;
        synchronized (this) {
            storedUris.add(uri);
            latch = pendingLatches.get(uri);
            pendingLatches.remove(uri);
        }
        if (latch != null) {
            latch.countDown();
        }
        if (imageCache.startHandler != null) {
            imageCache.startHandler.call(lookupStrings[0], imageCache.checksum(), new Object[]{ uri.toString() });
        }
    }

    /* package */ void storeResponse(URI uri, byte[] bytes) {
        boolean downloadBitmaps = imageCache.bitmapLoader.isRequested(uri) ||
                imageCache.config.getHub().storesAllResponses();
        if (downloadBitmaps) {
            imageCache.bitmapLoader.saveToFile(uri, bytes);
            imageCache.diskCache.finishLoad(uri);
        }
    }

    void persistStored() {
        if (imageCache.config.getHub().isSimulated()
                || (imageCache.listener != null && imageCache.listener.shouldPersist())) {
            imageCache.bitmapLoader.prefetch(storedUris);
        }
    }

    UriLoadCoordinator(ImageCache imageCache, AccessMarker marker) {
        this(imageCache);
    }

    private static final String[] lookupStrings;

    /**
     * Reverses the XOR masking applied to string constants.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 102;
                    break;
                case 1:
                    mask = 46;
                    break;
                case 2:
                    mask = 13;
                    break;
                case 3:
                    mask = 44;
                    break;
                default:
                    mask = 127;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    static {
        lookupStrings = new String[]{ decode(""), decode(""), decode("") };
    }

}
