/*
 * Subclasses say how to find and read one value of the session state. Callers use resolve, which
 * checks hasValue before getValue so a missing value comes back as null, and invalidate, which
 * logs the missing value. writeTo and logDescription describe the source itself.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Where a targeting condition takes its value from in the session state. */
abstract class ValueSource {
    /** Name of the value in its part of the session state (null when the subclass keeps its own). */
    protected final String key;

    ValueSource(String key) {
        this.key = key;
    }

    abstract Object getValue(SessionState state);

    abstract boolean hasValue(SessionState state);

    /** Writes the key of this source into a condition's JSON. */
    abstract void writeTo(JSONObject json) throws JSONException;

    /** Logs which value this source stands for. */
    abstract void logDescription();

    /** The current value, or null when the session has none. */
    Object resolve(SessionState state) {
        // Also null when the value is present but is itself null.
        return hasValue(state) ? getValue(state) : null;
    }

    /** True when the value is a version-like string that is compared number group by number group. */
    boolean isDynamic(SessionState state) {
        return false;
    }

    /** Called when resolve() gave no value: logs the missing value. */
    void invalidate() {
        logDescription();
    }
}
