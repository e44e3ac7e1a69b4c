/*
 * Looks up a targeting value by key in the session state's metadata map. A key counts as present
 * whenever it exists, even if it maps to null.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Value source: a meta-data value of the session (SessionState.getMetadata(), e.g. versions), compared as a version. */
class ConfiguredValueSource extends ValueSource {
    ConfiguredValueSource(String key, Config config) {
        super(key);
    }

    @Override
    Object getValue(SessionState state) {
        return state.getMetadata().get(key);
    }

    @Override
    boolean hasValue(SessionState state) {
        return state.getMetadata().containsKey(key);
    }

    @Override
    boolean isDynamic(SessionState state) {
        // Only a String value is dynamic. A missing key gives null, which is not dynamic.
        return getValue(state) instanceof String;
    }

    @Override
    void writeTo(JSONObject json) throws JSONException {
        json.put(TargetingCondition.STRINGS[20], key);
    }

    @Override
    void logDescription() {
        Logger.info(TargetingCondition.TAG, "No meta-data value " + key);
    }
}
