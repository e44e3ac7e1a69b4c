/*
 * Value source keyed by an entity name that reads from the session state's flag map and writes
 * that key into JSON under one of TargetingCondition's string keys.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Value source: a feature flag of the session (SessionState.getFlags()), evaluated before the experiments. */
class KeyValueSource extends ValueSource {
    KeyValueSource(String entity) {
        super(entity);
    }

    @Override
    Object getValue(SessionState state) {
        return state.getFlags().get(key);
    }

    @Override
    boolean hasValue(SessionState state) {
        // Uses containsKey, so it tells a flag mapped to null apart from an absent flag, which
        // getValue alone cannot do.
        return state.getFlags().containsKey(key);
    }

    @Override
    void writeTo(JSONObject json) throws JSONException {
        json.put(TargetingCondition.STRINGS[23], key);
    }

    @Override
    void logDescription() {
        // Logs at info level that the flag is absent.
        Logger.info(TargetingCondition.TAG, "No feature flag " + key);
    }
}
