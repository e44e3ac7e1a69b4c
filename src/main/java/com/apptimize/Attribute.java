/*
 * One key/value pair of an action list, written to and read from JSON under the fields "key" and
 * "value"; its key is also the type that Binding looks up as a view property.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A named value an action list sets (e.g. a view property). */
public class Attribute extends ValueEntry {
    private final String value;
    private final String key;

    /**
     * Value comes before key in the arguments, and fromJson follows that order.
     */
    public Attribute(String value, String key) {
        this.value = value;
        this.key = key;
    }

    /** The property this attribute sets. */
    @Override
    public String getType() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("key", key).put("value", value);
    }

    static Attribute fromJson(JSONObject json) throws JSONException {
        // getString throws JSONException when either field is missing, so a partial object yields
        // no Attribute.
        return new Attribute(json.getString("value"), json.getString("key"));
    }
}
