/*
 * Creates a JSON object pre-filled with two fixed keys set to 0 and 1. If a put fails, a warning
 * is logged and the object stays partly filled.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class PairJsonObject extends JSONObject {
    private static final String[] keys = new String[]{"".intern(), "".intern(), "".intern()};

    PairJsonObject() {
        try {
            put(keys[0], 0);
            put(keys[1], 1);
        } catch (JSONException e) {
            Logger.warningForcedWithThrowable(JsonDefaults.TAG, keys[2], e);
        }
    }
}
