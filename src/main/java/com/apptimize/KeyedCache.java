package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Thread-safe cache of responses and headers by key.
 */
public class KeyedCache<K> {

    private final Map<K, CacheEntry> entries;

    /**
     * Create a new cache.
     * @param weak true to hold the keys through weak references
     */
    public KeyedCache(boolean weak) {
        if (!weak) {
            this.entries = new HashMap<K, CacheEntry>();
        } else {
            this.entries = new WeakHashMap<K, CacheEntry>();
        }
    }

    /**
     * Fetch a response from the cache, or null if it is not present.
     */
    public synchronized ViewBinding getResponse(K key) {
        CacheEntry entry = entries.get(key);
        if (entry != null) {
            return entry.getResponse();
        }
        return null;
    }

    public synchronized void putResponse(K key, ViewBinding response) {
        entries.put(key, CacheEntry.ofResponse(response));
    }

    /**
     * Fetch a header from the cache, or null if it is not present.
     */
    public synchronized List<Condition> getHeaders(K key) {
        CacheEntry entry = entries.get(key);
        if (entry != null) {
            return entry.getHeaders();
        }
        return null;
    }

    public synchronized void putHeaders(K key, List<Condition> headers) {
        entries.put(key, CacheEntry.ofHeaders(headers));
    }

    /**
     * Clear one key
     * @param key key to clear
     */
    public synchronized void remove(K key) {
        entries.remove(key);
    }

    /**
     * Returns all cached responses in a new list.
     */
    public synchronized Collection<ViewBinding> allResponses() {
        Collection<ViewBinding> collection = new ArrayList<ViewBinding>();
        for (CacheEntry entry : entries.values()) {
            if (entry.getResponse() != null) {
                collection.add(entry.getResponse());
            }
        }
        return collection;
    }

    /**
     * Gets a set of the keys in this cache
     * @return a copy of the keys in the cache
     */
    public synchronized Set<K> keys() {
        return new HashSet<K>(entries.keySet());
    }


}
