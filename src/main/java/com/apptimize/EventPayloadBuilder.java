/*
 * Holds a diagnostics entry and two JSON arrays and turns them into the uploaded object through
 * ApptimizeJsonPayload. EventLog.takePending builds it with the event sink's events as content and
 * the drained log lines as extras.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Gathers the SDK's diagnostics for one upload: the entry they travel as, the sink's events and the log lines. */
final class EventPayloadBuilder {
    final Entry source;
    final JSONArray content;
    final JSONArray extras;

    EventPayloadBuilder(Entry source, JSONArray content, JSONArray extras) {
        this.source = source;
        this.content = content;
        this.extras = extras;
    }

    JSONObject build() throws JSONException {
        return new ApptimizeJsonPayload(this);
    }
}
