/*
 * Parses a JSON array into an immutable list of Conditions and writes it back out through
 * Condition's array helpers.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/** One targeting entry of an experiment definition: a path of Condition patterns, given as a JSON array. */
public class Item {
    private final List<Condition> path;

    private Item(List<Condition> path) {
        // Read-only so the parsed path cannot change after construction.
        this.path = Collections.unmodifiableList(path);
    }

    public static Item fromJson(JSONArray json) throws JSONException {
        return new Item(Condition.fromJsonArray(json));
    }

    public JSONArray toJson() {
        // Serialises through Condition's array helper, the counterpart of fromJson.
        return Condition.toJsonArray(path);
    }
}
