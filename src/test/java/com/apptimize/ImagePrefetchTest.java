/*
 * Checks ImageCache in two stages. First its bitmap loader downloads images from a stub server
 * into in-memory drawables and files in the cache directory. Then a second cache, built with the
 * server stopped, fills its drawables from those files when fetchStrict applies meta data that
 * sets images. Each cache is given the test's single-thread pool, so shutting that pool down and
 * awaiting termination is how the test waits for downloads. A second test shows fetch still runs
 * the apply task when no image URI can be loaded.
 */
package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ImagePrefetchTest {
    /**
     * Image bytes served for both URIs and compared byte for byte with the cached file.
     */
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    private StubServer server;
    private Context context;
    private Config config;
    /**
     * Not final, since the first test replaces it after shutting it down; tearDown shuts down
     * whichever pool is current.
     */
    private ExecutorService pool = Executors.newSingleThreadExecutor();
    /**
     * Names of the Task callbacks that ran, in the order they ran.
     */
    private final List<String> ran = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        context = RuntimeEnvironment.getApplication();
        HttpConfig events = new HttpConfig();
        config = new Config(events, new ConfigRequest(), new ConfigResponse(events));
    }

    @After
    public void tearDown() {
        // The first test stops the server itself and clears the field, so tearDown skips it.
        if (server != null) {
            server.stop();
        }
        pool.shutdownNow();
    }

    private ImageCache newCache() {
        // Each cache takes the current pool, so a cache made after the pool is replaced downloads
        // on the new one.
        return new ImageCache(context, new TaskExecutor(), pool, new ImageOptions(false), config);
    }

    // Meta data whose action lists set images. The image types ImageCache knows (knownTypes) are hidden strings,
    // "" at run time, so the attributes carry the type "".
    private static ConfigNode metaData(final String... urls) {
        // Each URL becomes one attribute of the hidden image type, all inside a single action
        // list.
        final List<Attribute> attributes = new ArrayList<Attribute>();
        for (String url : urls) {
            attributes.add(new Attribute(url, ""));
        }
        return new ConfigNode() {
            // Generation 1 and no upload targets; only the action lists matter to image loading.
            public int getGeneration() {
                return 1;
            }

            public List<String> getUploadTargets() {
                return Collections.emptyList();
            }

            public List<ActionList> getActionLists() {
                return Collections.singletonList(new ActionList(attributes, null));
            }
        };
    }

    private Task record(final String name) {
        return new Task() {
            @Override
            public void run() {
                ran.add(name);
            }
        };
    }

    @Test
    public void downloadsImagesIntoTheFileCacheThenLoadsThemFromItWithTheServerStopped() throws Exception {
        // serve returns the path, and joining it to server.url() gives the absolute URI the loader
        // fetches.
        URI a = URI.create(server.url() + server.images().serve("a.png", PNG));
        URI b = URI.create(server.url() + server.images().serve("b.png", PNG));
        // This path is never served, so it is neither downloaded nor found in the file cache
        // later.
        URI missing = URI.create(server.url() + "/images/never-served.png");
        ImageCache cache = newCache();
        cache.bitmapLoader.requestImage(a, 1);
        cache.bitmapLoader.requestImage(b, 1);
        // shutdown lets the queued downloads finish but takes no new tasks; awaitTermination
        // returns true only once they have finished.
        pool.shutdown();
        assertTrue(pool.awaitTermination(20, TimeUnit.SECONDS));

        // Both downloads succeeded, so exactly a and b are in the in-memory map.
        assertEquals(new HashSet<URI>(Arrays.asList(a, b)), cache.cachedDrawables.keySet());
        // The file for a URI is named by toFileName inside the context's cache directory and holds
        // the downloaded bytes unchanged.
        assertArrayEquals(PNG, Files.readAllBytes(
                new File(ContextInfo.getCacheDir(context), cache.bitmapLoader.toFileName(b)).toPath()));
        // a load that waits for an image that has finished loading goes on at once
        cache.diskCache.awaitLoad(a);

        // With no server, the new cache can fill its drawables only from the files written above.
        server.stop();
        server = null;
        pool = Executors.newSingleThreadExecutor();
        ImageCache fallback = newCache();
        // The image missing from the file cache comes first: the others are still loaded after it.
        fallback.fetchStrict(metaData(missing.toString(), a.toString(), b.toString()), record("applied"));

        // The apply task runs exactly once even though one image is missing.
        assertEquals(Collections.singletonList("applied"), ran);
        assertEquals(new HashSet<URI>(Arrays.asList(a, b)), fallback.cachedDrawables.keySet());
    }

    @Test
    public void anImageItCannotLoadDoesNotHoldTheApply() {
        // The schemes ImageCache loads are hidden strings ("" at run time): no URI's scheme matches one.
        newCache().fetch(metaData("http://127.0.0.1:1/images/x.png", "ftp://127.0.0.1/y.png"), record("applied"));
        // Running the main looper until idle lets the posted apply task run before ran is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("applied"), ran);
    }
}
