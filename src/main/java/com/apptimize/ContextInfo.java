/*
 * Loads bitmaps for URIs on an executor and hands each result to an ImageListener. requestImage
 * records the URI and queues a task that ends in loadImage. For URIs whose scheme matches one of
 * two table entries, the file cache is tried first; otherwise, or on a cache miss, the image is
 * downloaded, written to the cache under a name built from the URI, then decoded. A
 * UriLoadCoordinator lets only one fetch of a URI proceed while others wait and then read the
 * cached file. The constructor queues creation of the cache directory as its first task.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StrictMode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/** Loads images from a file cache or the network and hands them to a listener. */
public class ContextInfo {
    private ImageListener listener;
    Context context;
    private ExecutorService executor;
    private final ImageOptions options;
    private final UriLoadCoordinator coordinator;
    /**
     * Synchronized because requestImage and isRequested may run on different threads. Entries are
     * only added and queried, never removed.
     */
    private final Set<URI> requested = Collections.synchronizedSet(new HashSet<URI>());

    public ContextInfo(ImageListener listener, Context c, ExecutorService executor,
                       ImageOptions options, UriLoadCoordinator coordinator) {
        this.listener = listener;
        this.context = c;
        this.executor = executor;
        this.options = options;
        this.coordinator = coordinator;
        // Submitted before any request is possible, so the directory-creation task is queued ahead
        // of every load task.
        executor.submit(new EnsureCacheDirTask(this));
    }

    public void requestImage(URI uri, int scale) {
        // The URI is recorded before the task is submitted, so isRequested is already true while
        // the load is still pending.
        requested.add(uri);
        executor.submit(new RequestImageTask(this, uri, scale));
    }

    final void loadImage(URI uri, int scale) {
        if (isRemoteUri(uri)) {
            Bitmap image = loadFromFile(uri);

            if (image != null) {
                // finishLoad runs before the listener so that loads waiting on this URI are
                // released without waiting for the callback.
                coordinator.finishLoad(uri);
                listener.onImageLoaded(uri, image, scale);
                return;
            }
        }

        Bitmap image = downloadBitmap(uri);
        // Called even when the download produced nothing, so waiters in awaitLoad are always
        // released; they then read the cache and get null if no file was written.
        coordinator.finishLoad(uri);
        if (image != null) {
            listener.onImageLoaded(uri, image, scale);
        }
    }

    private Bitmap downloadBitmap(URI uri) {
        if (options.isDownloadDisabled()) {
            Logger.debug(tag, strings[2] + uri);
            return null;
        }

        // When another load already holds the fetch for this URI, this thread blocks until that
        // load finishes instead of downloading a second copy.
        if (!coordinator.canFetch(uri)) {
            coordinator.awaitLoad(uri);

            // Another load of this uri has run; read its result from the file cache.
            return loadFromFile(uri);
        }

        try {
            // Thread traffic is tagged before the connection is opened so the request that follows
            // is covered.
            AppEnvironment.tagThreadTraffic();

            URL url = uri.toURL();
            URLConnection connection = url.openConnection();
            // The connect and read steps each have a 15000 ms limit; exceeding either raises
            // SocketTimeoutException, which is logged separately below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.connect();

            InputStream input = new BufferedInputStream(connection.getInputStream());
            byte[] imageBytes = StreamUtils.readStream(input);

            // The raw bytes are cached before decoding, so the file is written even if
            // BitmapFactory cannot decode them and returns null.
            saveToFile(uri, imageBytes);
            return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        } catch (MalformedURLException e) {
            Logger.infoForcedWithThrowable(tag, strings[4], e);
            return null;
        } catch (SocketTimeoutException timeout) {
            Logger.infoForced(tag, strings[3] + uri);
            return null;
        } catch (IOException e) {
            Logger.warningForcedWithThrowable(tag, strings[5], e);
            return null;
        }
    }

    public Bitmap loadFromFile(URI url) {
        // A missing cache file gives null without any log, while a file that fails to open or
        // decode is logged and also gives null.
        File fle = new File (getCacheDir(this.context), toFileName(url));
        // The thread policy is relaxed around the disk access and restored in the finally block,
        // even on the early returns inside.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            if(fle.exists()) {
                InputStream is = null;

                try {
                    is = new BufferedInputStream(new FileInputStream(fle));
                    final Bitmap image = BitmapFactory.decodeStream(is);
                    is.close();
                    return image;
                } catch (Exception e) {
                    Logger.infoForcedWithThrowable(tag, strings[6] + url, e);
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (Exception ex) { }
                    return null;
                }
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }

        return null;
    }

    public void saveToFile(URI url, byte[] bytes) {
        // Any existing file for the URI is overwritten. A failure is only logged, so the caller
        // still decodes and returns the downloaded image.
        File f = new File(getCacheDir(context), toFileName(url));
        try {
            StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
            try {
                FileOutputStream output = new FileOutputStream(f);
                FileChannel channel = output.getChannel();
                try {
                    channel.write(ByteBuffer.wrap(bytes));
                } finally {
                    channel.close();
                }
            } finally {
                StrictMode.setThreadPolicy(oldPolicy);
            }
        } catch (Exception e) {
            Logger.infoForcedWithThrowable(tag, strings[0] + url, e);
        }
    }

    /** Whether requestImage was asked for this image. */
    boolean isRequested(URI uri) {
        return requested.contains(uri);
    }

    public boolean isRemoteUri(URI uri) {
        String scheme = uri.getScheme();
        // The URI must have a scheme. For a relative URI getScheme returns null and the equals
        // call throws NullPointerException.
        return scheme.equals(strings[8]) || scheme.equals(strings[7]);
    }

    public static File getCacheDir(Context c) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // This only builds the path; ensureCacheDir is what creates the directory.
            return new File(c.getFilesDir().getPath(), strings[1]);
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    final void ensureCacheDir() {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            File cacheDir = getCacheDir(context);
            // mkdir creates only the last level and its result is ignored, so an already existing
            // directory causes no error.
            cacheDir.mkdir();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    final String toFileName(URI url) {
        return url.toString().replace('/', '_');
    }

    public void prefetch(Set<URI> uris) {
        // Prefetched URIs are not added to the requested set.
        executor.submit(new PrefetchTask(this, uris));
    }

    private static final String tag = ContextInfo.class.getSimpleName();

    private static final String[] strings;
    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                // Same five-step mask cycle as in the other tables, with different values: index 0
                // and index 5 both use 19.
                switch (i % 5) {
                    case 0:
                        mask = 19;
                        break;
                    case 1:
                        mask = 65;
                        break;
                    case 2:
                        mask = 46;
                        break;
                    case 3:
                        mask = 65;
                        break;
                    default:
                        mask = 35;
                        break;
                }
                chars[i] ^= mask;
            }
            strings[n] = new String(chars).intern();
        }
    }
}
