/*
 * Writes a payload's sections, label and revision into this object while it is being constructed.
 * A JSONException is logged as a forced warning, and the object keeps whatever keys were put
 * before the failure.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** The JSON of a ConfigPayload, under the keys ConfigPayload.fromJson reads. */
class ConfigPayloadJson extends JSONObject {
    ConfigPayloadJson(ConfigPayload payload) {
        try {
            put(ConfigPayload.strings[2], ActionList.toJsonArray(payload.sections));
            put(ConfigPayload.strings[0], payload.label);
            put(ConfigPayload.strings[1], payload.revision);
        } catch (JSONException e) {
            Logger.warningForcedWithThrowable(JsonDefaults.TAG, "Could not write a payload", e);
        }
    }
}
