/*
 * Keeps one attribute map per AttributeScope, each created on first use. Every method is
 * synchronized on the store, so each read or write sees a whole update. Writers learn whether
 * anything changed, and readers that return maps always get new maps rather than the stored ones,
 * so callers may modify what they receive. The merged views overlay scopes in EnumMap order, and a
 * later scope overwrites a same-named attribute of an earlier one.
 */
package com.apptimize;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/** The Store's attribute store: attributes by scope, read merged for targeting and uploads. */
final class AttributeStore {
    private final Map<AttributeScope, Map<String, Object>> scopes =
            new EnumMap<AttributeScope, Map<String, Object>>(AttributeScope.class);

    /**
     * Stores an empty map on first use, so even a read such as get adds an empty scope that later
     * shows up in byScope.
     */
    private Map<String, Object> scope(AttributeScope type) {
        Map<String, Object> values = scopes.get(type);
        if (values == null) {
            values = new HashMap<String, Object>();
            scopes.put(type, values);
        }
        return values;
    }

    /** Puts the attributes into the scope (a null value removes the name); true when the scope changed. */
    synchronized boolean setAttributes(AttributeScope type, Map<String, Object> attributes) {
        // A null map counts as no change and leaves the scopes untouched.
        if (attributes == null) {
            return false;
        }
        Map<String, Object> values = scope(type);
        boolean changed = false;
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            // remove and put both return the prior value, so old is what the name held before, or
            // null when it was absent.
            Object old = entry.getValue() == null ? values.remove(entry.getKey()) : values.put(entry.getKey(), entry.getValue());
            // changed turns true once any entry's prior value differs from its new one by
            // ValueComparator.safeEquals; every entry is still written, even after a change is
            // found.
            if (!ValueComparator.safeEquals(old, entry.getValue())) {
                changed = true;
            }
        }
        return changed;
    }

    synchronized Object get(AttributeScope type, String name) {
        return scope(type).get(name);
    }

    /**
     * Drops the whole scope; the next access recreates it empty.
     */
    synchronized void clear(AttributeScope type) {
        scopes.remove(type);
    }

    synchronized Map<String, Object> getScope(AttributeScope type) {
        return new HashMap<String, Object>(scope(type));
    }

    /** The attributes of the scopes that the key selects, merged. */
    synchronized Map<String, Object> select(KeySelection key) {
        Map<String, Object> merged = new HashMap<String, Object>();
        for (Map.Entry<AttributeScope, Map<String, Object>> entry : scopes.entrySet()) {
            // EnumMap iterates in declaration order, so for a name found in several selected
            // scopes the last-declared scope wins, for example PARTICIPATION over DEFAULT.
            if (key.includes(entry.getKey())) {
                merged.putAll(entry.getValue());
            }
        }
        return merged;
    }

    /** Every scope's attributes, by scope name, for the results upload. */
    synchronized Map<String, Map<String, Object>> byScope() {
        Map<String, Map<String, Object>> all = new HashMap<String, Map<String, Object>>();
        for (Map.Entry<AttributeScope, Map<String, Object>> entry : scopes.entrySet()) {
            // Keys are the constant names, such as "DEFAULT", and each inner map is a copy.
            all.put(entry.getKey().name(), new HashMap<String, Object>(entry.getValue()));
        }
        return all;
    }

    /** The attributes that targeting sees: every scope but the session's own, the app's DEFAULT ones last. */
    synchronized Map<String, Object> targetingAttributes() {
        Map<String, Object> merged = new HashMap<String, Object>();
        for (Map.Entry<AttributeScope, Map<String, Object>> entry : scopes.entrySet()) {
            // SESSION is left out entirely, and DEFAULT is skipped here only so it can be added
            // last below.
            if (entry.getKey() != AttributeScope.SESSION && entry.getKey() != AttributeScope.DEFAULT) {
                merged.putAll(entry.getValue());
            }
        }
        // Putting DEFAULT last lets the app's own attributes override a same-named value from
        // FEATURES, PARTICIPATION or any other scope.
        merged.putAll(scope(AttributeScope.DEFAULT));
        return merged;
    }

    /** The session's own attributes (from its configuration), the metadata of targeting. */
    synchronized Map<String, Object> sessionAttributes() {
        return new HashMap<String, Object>(scope(AttributeScope.SESSION));
    }
}
