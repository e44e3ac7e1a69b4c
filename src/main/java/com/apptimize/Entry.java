/*
 * The base of event-log entries. The constructor copies the name, times and params from an event
 * builder, and value turns them into JSON before letting a subclass add its own fields through
 * write.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/** What an event builder builds: one entry of the event log, as it is uploaded. */
abstract class Entry extends BuildFlags {
    private final String kind;
    private final String name;
    private final long timestamp;
    private final long startTime;
    private final long endTime;
    private final long duration;
    private final Map<String, Object> params;

    Entry(String kind, AbstractEventBuilder<?, ?> builder) {
        this.kind = kind;
        this.name = builder.getName();
        this.timestamp = builder.getTimestamp();
        this.startTime = builder.getStartTime();
        this.endTime = builder.getEndTime();
        this.duration = builder.getDuration();
        this.params = builder.getParams();
    }

    /** The entry as JSON. */
    JSONObject value() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("kind", kind);
        json.put("name", name);
        json.put("time", timestamp);
        // Timing keys are written only when duration or start time is non-zero. An entry with
        // start 0 and duration 0 carries just its time, even if endTime was set.
        if (duration != 0 || startTime != 0) {
            json.put("start", startTime);
            json.put("end", endTime);
            json.put("duration", duration);
        }
        if (params != null) {
            json.put("params", new JSONObject(params));
        }
        // write runs after the common keys are in place, so a subclass that puts the same key
        // again overrides it.
        write(json);
        return json;
    }

    /** Adds what this kind of entry carries besides the common fields. */
    void write(JSONObject json) throws JSONException {
    }
}
