/*
 * Wraps the "extras" object read from one JSON value and writes a copy of it into another JSON
 * object under the same key.
 */
package com.apptimize;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** The "extras" object of a converted value's JSON, kept to be written back unchanged. */
class JsonExtras {
    private final JSONObject extras;

    private JsonExtras(JSONObject extras) {
        this.extras = extras;
    }

    static JsonExtras read(JSONObject json) {
        JSONObject extras = json.optJSONObject("extras");
        // A missing or non-object "extras" becomes an empty object, so writeTo always writes an
        // "extras" key, even if it is empty.
        return new JsonExtras(extras == null ? new JSONObject() : extras);
    }

    void writeTo(JSONObject json) throws JSONException {
        // The key-by-key copy is shallow: nested objects and arrays stay shared with the stored
        // extras.
        JSONObject copy = new JSONObject();
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            copy.put(key, extras.get(key));
        }
        json.put("extras", copy);
    }
}
