/*
 * Builds one JSON object per experiment holding its id, the record's name and the session's
 * attributes copied into a nested object. Any JSONException from put is passed on to the caller.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** One experiment in the assignments message to the dashboard: its id and name, with the attributes it was assigned for. */
class SyncItem extends JSONObject {
    SyncItem(Tracker tracker, Long id, ExperimentRecord record, SessionState state) throws JSONException {
        put("id", id);
        put("name", record.getName());
        put("attributes", new JSONObject(state.getAttributes()));
    }
}
