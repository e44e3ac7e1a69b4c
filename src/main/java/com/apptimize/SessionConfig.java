/*
 * Keeps an unmodifiable copy of the attributes; equals compares the maps through
 * ValueComparator.mapsEqual, while hashCode covers only the key names, so configs that differ only
 * in their values share a hash.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The fixed attributes of a session (app, device, SDK), read by targeting conditions by name. */
public class SessionConfig {
    private final Map<String, Object> attributes;

    public SessionConfig(Map<String, Object> attributes) {
        // Copied and then wrapped, so neither the caller's map nor anyone holding getAttributes
        // can change it afterwards.
        this.attributes = Collections.unmodifiableMap(new HashMap<String, Object>(attributes));
    }

    public boolean contains(String key) {
        return attributes.containsKey(key);
    }

    public Object get(String key) {
        // Returns null both for a missing key and for a key stored with null; contains tells the
        // two apart.
        return attributes.get(key);
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SessionConfig && ValueComparator.mapsEqual(attributes, ((SessionConfig) obj).attributes);
    }

    @Override
    public int hashCode() {
        return attributes.keySet().hashCode();
    }

    @Override
    public String toString() {
        return attributes.toString();
    }
}
