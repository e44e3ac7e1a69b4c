/*
 * Works around one view in three ways: lookup reads a named property through the PropertyReader
 * and gives null when the property is unknown or reading throws; remember saves the view's value
 * of a property once in a static weak map shared by every request; restoreAllBut drops from the
 * values map each property that no kept binding names and writes the saved value back. Every
 * access to the shared map locks the map itself.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** Answers a snapshot's property lookups for one view, and collects the experiment values set on it. */
class SnapshotRequest implements ValueProvider {
    /** The values the views had before an experiment value replaced them. */
    private static final Map<View, Map<PropertyKey<?, ?, ?>, Object>> originals =
            new WeakHashMap<View, Map<PropertyKey<?, ?, ?>, Object>>();

    final PropertyReader reader;
    final View view;
    /**
     * Not copied: restoreAllBut removes entries from it, so the caller's map changes too.
     */
    final Map<PropertyKey<?, ?, ?>, Object> values;

    SnapshotRequest(PropertyReader reader, View view, Map<PropertyKey<?, ?, ?>, Object> values) {
        this.reader = reader;
        this.view = view;
        this.values = values;
    }

    @Override
    public Object lookup(String key) {
        PropertyKey<?, ?, ?> property = reader.getProperty(view, key);
        if (property == null) {
            return null;
        }
        try {
            return property.getValue(view);
        } catch (Exception e) {
            Logger.warningWithThrowable(ViewBinder.TAG, "Cannot read " + key, e);
            return null;
        }
    }

    /** Keeps the view's own value of the property, before the first experiment value replaces it. */
    void remember(PropertyKey<?, ?, ?> key) throws JSONException {
        // The map's weak keys let a discarded view and its saved values be collected.
        synchronized (originals) {
            Map<PropertyKey<?, ?, ?>, Object> own = originals.get(view);
            if (own == null) {
                own = new HashMap<PropertyKey<?, ?, ?>, Object>();
                originals.put(view, own);
            }
            // Only the first call per view and property stores a value; if remember runs before
            // each change, from text A to B to C the saved value stays A.
            if (!own.containsKey(key)) {
                own.put(key, key.getValue(view));
            }
        }
    }

    /** Gives the view back its own value of every property that no longer has an experiment value. */
    void restoreAllBut(java.util.List<Binding> kept) {
        if (view == null) {
            return;
        }
        Set<String> keptTypes = new HashSet<String>();
        for (Binding binding : kept) {
            keptTypes.add(binding.getType());
        }
        for (Iterator<PropertyKey<?, ?, ?>> it = values.keySet().iterator(); it.hasNext(); ) {
            PropertyKey<?, ?, ?> key = it.next();
            // A binding is matched to a property by comparing the binding type with the property
            // name.
            if (keptTypes.contains(key.getName())) {
                continue;
            }
            // Removed through the iterator, as the key set is being walked.
            it.remove();
            synchronized (originals) {
                Map<PropertyKey<?, ?, ?>, Object> own = originals.get(view);
                if (own != null && own.containsKey(key)) {
                    // The saved value is taken out as it is written back, so a later experiment
                    // value saves the view's value afresh; a property with no saved value keeps
                    // what it shows now.
                    key.setValue(view, own.remove(key));
                }
            }
        }
    }
}
