/*
 * A targeting value read from the session's user attributes under a fixed key.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Value source: a user attribute of the session (SessionState.getAttributes()). */
class PropertyValueSource extends ValueSource {
    PropertyValueSource(String propertyKey) {
        super(propertyKey);
    }

    @Override
    Object getValue(SessionState state) {
        // get returns null both for a missing key and for a stored null. hasValue tells the two
        // apart with containsKey.
        return state.getAttributes().get(key);
    }

    @Override
    boolean hasValue(SessionState state) {
        return state.getAttributes().containsKey(key);
    }

    @Override
    void writeTo(JSONObject json) throws JSONException {
        // Serializes only the key. The value is read anew from each session.
        json.put(TargetingCondition.STRINGS[30], key);
    }

    @Override
    void logDescription() {
        Logger.info(TargetingCondition.TAG, "No user attribute " + key);
    }
}
