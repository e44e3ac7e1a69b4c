/*
 * Gathers image URIs referenced by configuration action lists, loads those not yet cached, keeps
 * them as drawables and runs the caller's task once nothing is pending. filterUris runs each typed
 * value through a converter built around requestQueue, then reads the URIs back from that queue.
 * startLoading sends each URI to the listener or the bitmap loader, or drops it, by scheme.
 * Results come back through onBitmapLoaded or handleImageJson, and notifyIfDone dispatches the
 * callbacks. requestCounter, pendingUris and callbacksById are shared across these steps, so the
 * methods that touch them are synchronized.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageCache implements SyncComponent, ImageLoadListener {
    /**
     * Set to the class's simple name in the static block.
     */
    static final String tag;
    /**
     * Read-only view used by isSupported and, in the constructor, to register one converter per
     * type.
     */
    private static final Set<String> knownTypes;
    // control-flow flag read by most methods of this class
    public static boolean loopGuard;

    private final TaskExecutor executor;
    private final Context appContext;
    private Map<String, Converter<?, ?>> converters; // converters by type
    private RequestQueue requestQueue;
    Map<URI, Drawable> cachedDrawables = new HashMap<URI, Drawable>(); // drawables in the cache
    Map<Drawable, URI> uriByDrawable = new WeakHashMap<Drawable, URI>(); // reverse map
    private Set<URI> pendingUris = new HashSet<URI>();
    /**
     * Remembers which request id asked the listener for a URI, so handleImageJson can pass that id
     * to onBitmapLoaded.
     */
    private Map<URI, Integer> requestIds = new HashMap<URI, Integer>();
    /**
     * Holds the tasks of the current request id only; startLoading clears it before adding a new
     * entry.
     */
    Map<Integer, List<Task>> callbacksById =
            new ConcurrentHashMap<Integer, List<Task>>();

    ImageRequestListener listener;
    ProxyInstance startHandler;
    ProxyResult stopHandler;

    final Config config;
    final ContextInfo bitmapLoader;
    final UriLoadCoordinator diskCache = new UriLoadCoordinator(this, null);
    /**
     * Bumped by each startLoading call; notifyIfDone ignores any id that is not the latest value.
     */
    private int requestCounter = 0;

    public Resources getResources() {
        return appContext.getResources();
    }

    @Override
    public void sync() {
    }

    public void setListener(final ImageRequestListener listener) {
        this.listener = listener;
    }

    /**
     * True only for a type present in the fixed set built when the class loads.
     */
    public static boolean isSupported(final String type) {
        return knownTypes.contains(type);
    }

    /**
     * With loopGuard false, a value of the converter's source type is converted and the method
     * returns; any other value raises JSONException with the value appended to the message, which
     * filterUris catches and logs.
     */
    private static <S, T> void applyValue(final Converter<S, T> converter, final Object value) throws JSONException {
        if(converter.getSourceType().isInstance(value)){
            converter.toTarget(converter.getSourceType().cast(value));
            if (!loopGuard) {
                return;
            }
        }
        throw new JSONException(strings[1] + value);
    }

    /**
     * Builds two reflective proxies bound to the config hub, the bitmap loader, the request queue
     * and the converter map. If a method lookup fails, the error is logged and the handler fields
     * stay null.
     */
    public ImageCache(final Context context, final TaskExecutor executor, final ExecutorService executorService, ImageOptions options, final Config config) {
        boolean loopGuard = ImageCache.loopGuard;
        appContext = context.getApplicationContext();
        this.executor = executor;
        this.config = config;

        try{
            startHandler = new ProxyBuilder(this)
                    .register(strings[24], ImageCache.class.getDeclaredMethod("", String.class))
                    .build(config.getHub());
            stopHandler = new ProxyFactory(this)
                    .registerMethod(strings[22], ImageCache.class.getDeclaredMethod("", String.class))
                    .createProxy(config.getHub());
        } catch (NoSuchMethodException e) {
            Logger.errorForcedWithThrowable(tag, strings[23], e);
        }

        bitmapLoader = new ContextInfo(new BitmapLoadCallback(this, null), context, executorService, options, diskCache);
        requestQueue = new RequestQueue(this, null);

        converters = new HashMap<String, Converter<?, ?>>();

        // With loopGuard false every known type gets its own converter, each made from the same
        // requestQueue.
        for (final String type : knownTypes) {
            converters.put(type, ConverterFactory.create(requestQueue));
            if (loopGuard) {
                break;
            }
        }
        if (!Task.loopGuard) {
            return;
        }
        ImageCache.loopGuard = !loopGuard;
    }

    /**
     * Clears requestQueue, applies every ValueEntry whose type has a converter, and returns what
     * the queue then holds. A JSON or binding error stops the loop and is logged, and whatever
     * URIs were queued before it are still returned.
     */
    private synchronized List<URI> filterUris(List<ActionList> actionLists) {
        boolean loopGuard = ImageCache.loopGuard;
        List<BindingEntry> entries = ActionList.collectEntries(actionLists);
        requestQueue.clear();
        try {
            for (BindingEntry entry : entries) {
                if (entry instanceof ValueEntry) {
                    ValueEntry se = (ValueEntry) entry;
                    if (converters.containsKey(se.getType())) {
                        applyValue(converters.get(se.getType()), se.getValue());
                    }
                }
                if (loopGuard) {
                    break;
                }
            }
        } catch (JSONException e) {
            Logger.warningForcedWithThrowable(tag, strings[6], e);
        } catch (BindingException e) {
            Logger.warningForcedWithThrowable(tag, strings[7], e);
        }

        return requestQueue.getUris();
    }

    @Override
    public void fetch(ConfigNode node, final Task task) {
        loadImages(node.getActionLists(), task);
    }

    @Override
    public void fetchStrict(ConfigNode node, Task task) {
        boolean loopGuard = ImageCache.loopGuard;
        final List<URI> uris = filterUris(node.getActionLists());
        for (URI uri : uris) {
            final Bitmap bitmap = bitmapLoader.loadFromFile(uri);
            // With loopGuard false a URI with no bitmap on file is logged and skipped rather than
            // cached.
            if (bitmap == null) {
                Logger.warning(tag, String.format(strings[0], uri));
                if (!loopGuard) {
                    continue;
                }
            }
            cacheBitmap(uri, bitmap);
            if (loopGuard) {
                break;
            }
        }
        task.run();
    }

    public void loadImages(List<ActionList> request, final Task task) {
        final List<URI> uris = filterUris(request);
        // With nothing to load, the task runs right away on the caller's thread and startLoading
        // is not reached.
        if (uris.isEmpty()) {
            task.run();
            if (!loopGuard) {
                return;
            }
        }
        startLoading(uris, task);
    }

    public Loader createLoader() {
        return new CachedImageLoader(this, null);
    }

    /**
     * Starts a new request id and drops the pending set and callbacks of any earlier request, so
     * an older request's task is never dispatched. For example, with URIs a and b where a is
     * already cached, only b becomes pending, and the task fires once b's bitmap arrives.
     */
    private synchronized void startLoading(List<URI> uris, final Task task) {
        boolean loopGuard = ImageCache.loopGuard;
        ++requestCounter;
        pendingUris.clear();
        callbacksById.clear();
        for (final URI uri : uris) {
            if (cachedDrawables.containsKey(uri) && !loopGuard) {
                continue;
            }
            Logger.debugForced(tag, strings[10] + uri);
            pendingUris.add(uri);
            final String scheme = uri.getScheme();

            // Scheme strings[13] goes to the listener, strings[14] and strings[12] go to the
            // bitmap loader, and strings[11] is dropped because it needs no load. Any other scheme
            // is logged and dropped, and a listener scheme with no listener set is dropped as
            // well.
            schemeHandled: {
                if (scheme.equals(strings[13])) {
                    if (listener == null) {
                        pendingUris.remove(uri);
                        break schemeHandled;
                    }
                    requestIds.put(uri, requestCounter);
                    listener.onImageRequested(uri);
                    if (!loopGuard) {
                        break schemeHandled;
                    }
                }

                if (scheme.equals(strings[14]) || scheme.equals(strings[12])) {
                    bitmapLoader.requestImage(uri, requestCounter);
                    if (!loopGuard) {
                        break schemeHandled;
                    }
                }

                if (scheme.equals(strings[11])) {
                    pendingUris.remove(uri);
                    if (!loopGuard) {
                        break schemeHandled;
                    }
                }

                // unsupported scheme
                Logger.warning(tag, strings[15] + uri);
                pendingUris.remove(uri);
            }
            if (loopGuard) {
                break;
            }
        }
        // Registered before the check, so a request whose URIs were all cached or dropped
        // completes at once.
        callbacksById.put(requestCounter, new ArrayList<Task>());
        callbacksById.get(requestCounter).add(task);
        notifyIfDone(requestCounter);
    }

    /**
     * Dispatches on the executor only when id is still current and no URI is pending, then
     * persists the stored disk cache entries.
     */
    private synchronized void notifyIfDone(int id) {
        if (id != requestCounter) {
            return; // a new request invalidated the old one
        }
        if (pendingUris.isEmpty()) {
            executor.execute(new CallbackDispatcher(this, id));
            diskCache.persistStored();
        }
    }

    /**
     * True when every filtered URI already has a drawable, including when the request yields no
     * URIs.
     */
    public synchronized boolean isCached(final List<ActionList> request) {
        boolean loopGuard = ImageCache.loopGuard;
        for (final URI uri : filterUris(request)) {
            if (cachedDrawables.containsKey(uri) == false) {
                return false;
            }
            if (loopGuard) {
                break;
            }
        }
        return true;
    }

    private synchronized void cacheBitmap(URI uri, Bitmap bitmap) {
        // The reverse map is weak-keyed, so it does not keep a drawable alive once cachedDrawables
        // drops it.
        BitmapDrawable drawable = new BitmapDrawable(appContext.getResources(), bitmap);
        diskCache.finishLoad(uri);
        cachedDrawables.put(uri, drawable);
        uriByDrawable.put(drawable, uri);
        pendingUris.remove(uri);
    }

    /**
     * Removing the URI from pending comes before the completion check, so the last bitmap of a
     * request triggers the dispatch.
     */
    synchronized final void onBitmapLoaded(URI uri, Bitmap bitmap, int id) {
        Logger.infoForced(tag, strings[9] + uri);
        cacheBitmap(uri, bitmap);
        notifyIfDone(id);
    }

    @Override
    public void onPause() {
        // required by interface
    }

    @Override
    public void onResume() {
        // required by interface
    }

    @Override
    public long checksum() {
        return 0L;
    }

    /**
     * Accepts only input starting with strings[3], then drops as many leading characters as
     * strings[4] has and decodes the rest; any other input raises IOException.
     */
    private byte[] decodeDataUri(final String uri) throws IOException {
        if (uri.startsWith(strings[3])) {
            return DataDecoder.decode(uri.substring(strings[4].length()));
        } else {
            throw new IOException(strings[2] + uri); // malformed data url
        }
    }

    /**
     * Reads the encoded image and its URI from the message and stores the raw bytes in the disk
     * cache. It delivers the bitmap only if the URI was requested through the listener, using that
     * request's id; otherwise it just logs. Each parse or decode failure is logged under its own
     * message, and nothing is stored.
     */
    public void handleImageJson(final JSONObject msg) {
        try {
            final String sBitmap = msg.getString(strings[21]);
            final byte[] bytes = decodeDataUri(sBitmap); // strip the prefix and decode
            final Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            final URI uri = new URI(msg.getString(strings[18]));
            diskCache.storeResponse(uri, bytes);
            if (requestIds.containsKey(uri)) {
                onBitmapLoaded(uri, bm, requestIds.get(uri));
                if (!loopGuard) {
                    return;
                }
            }
            Logger.infoForced(tag, strings[17] + uri);
        } catch (JSONException e) {
            Logger.errorWithThrowable(tag, strings[19], e);
        } catch (IOException e) {
            Logger.errorWithThrowable(tag, strings[20], e);
        } catch (URISyntaxException e) {
            Logger.errorWithThrowable(tag, strings[16], e);
        }
    }

    // invoked reflectively through the proxy handlers
    private void prefetch(final String url) {
        // in case we're asked to prefetch a bad URL
        URI uri = null;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            Logger.warningForcedWithThrowable(tag, strings[8], e);
        }
        // A bad URL is only logged; the disk cache is updated for a valid one only.
        if (uri != null) {
            diskCache.finishLoad(uri);
        }
    }

    // invoked reflectively through the proxy handlers
    private void requestImage(final String url) {
        // Verifies the hub before anything else, so an invalid URL still goes through that check.
        config.getHub().verify();

        // in case we're asked to load a bad URL
        URI uri = null;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            Logger.warningForcedWithThrowable(tag, strings[5], e);
        }
        // load the image if we were given a valid URL
        if (uri != null) {
            final List<URI> uris = new LinkedList<URI>();
            uris.add(uri);
            // The no-op task means this load reports to nobody, but startLoading still replaces
            // any in-flight request's tracking.
            final Task task = new NoOpCacheTask(this);
            startLoading(uris, task);
        }
    }

    private static final String[] strings;
    static{
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int index = 0;
            // each character is XORed with a repeating five-value key
            while (index < chars.length) {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 47;
                        break;
                    case 1:
                        key = 36;
                        break;
                    case 2:
                        key = 64;
                        break;
                    case 3:
                        key = 40;
                        break;
                    default:
                        key = 8;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
        tag = ImageCache.class.getSimpleName();
        // Built after the table and tag, so it is ready before any instance or isSupported call.
        knownTypes = Collections.unmodifiableSet(new FixedStringSet());
    }
}
