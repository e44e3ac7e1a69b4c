/*
 * An entry of kind experiments that writes the builder's experiment ids and time ranges on top of
 * Entry's common fields, each only when the builder set it.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Set;

/** An entry about experiments: their ids and the time ranges recorded for them (built by an EventQueryBuilder). */
class EventQuery extends Entry {
    private final Set<Long> ids;
    private final List<TimeRange> records;

    @SuppressWarnings("unchecked")
    EventQuery(EventQueryBuilder<?> builder) {
        super("experiments", builder);
        // Both are read through EventQueryBuilder's static accessors. Either may be null, and then
        // its key is left out of the JSON.
        this.ids = EventQueryBuilder.accessIds(builder);
        this.records = EventQueryBuilder.accessRecords(builder);
    }

    @Override
    void write(JSONObject json) throws JSONException {
        if (ids != null) {
            json.put("ids", new JSONArray(ids));
        }
        if (records != null) {
            // Each TimeRange becomes one JSON element, in list order.
            JSONArray ranges = new JSONArray();
            for (TimeRange range : records) {
                ranges.put(range.toJson());
            }
            json.put("records", ranges);
        }
    }
}
