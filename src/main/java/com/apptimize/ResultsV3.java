/*
 * An immutable snapshot of results: the constructor copies both containers and wraps the copies as
 * unmodifiable, so changes made later in the ResultsStore do not alter a snapshot already handed
 * out, though the ExperimentResult objects inside are shared. toJson writes one object holding the
 * sequence and two arrays of results.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The results the SDK keeps to upload: those of the experiments of the current meta data by experiment id, and
 * the others still to be sent, with the sequence number of the last upload they follow.
 */
public class ResultsV3 {
    private final Map<Long, ExperimentResult> entries;
    private final List<ExperimentResult> values;
    private final long sequence;

    public ResultsV3(Map<Long, ExperimentResult> entries, List<ExperimentResult> values, long sequence) {
        // Copying before wrapping matters: an unmodifiable view of the caller's map alone would
        // still show that map's later changes.
        this.entries = Collections.unmodifiableMap(new HashMap<Long, ExperimentResult>(entries));
        this.values = Collections.unmodifiableList(new ArrayList<ExperimentResult>(values));
        this.sequence = sequence;
    }

    /** Results of the current experiments, by experiment id. */
    public Map<Long, ExperimentResult> getEntries() {
        return entries;
    }

    /** Results of experiments no longer current, still to be uploaded. */
    public Collection<ExperimentResult> getValues() {
        return values;
    }

    public long getSequence() {
        return sequence;
    }

    public JSONObject toJson() throws JSONException {
        JSONArray current = new JSONArray();
        // The current results are written without their experiment ids as keys, in the HashMap's
        // unspecified order.
        for (ExperimentResult result : entries.values()) {
            current.put(result.toJson());
        }
        JSONArray previous = new JSONArray();
        for (ExperimentResult result : values) {
            previous.put(result.toJson());
        }
        return new JSONObject().put("sequence", sequence).put("current", current).put("previous", previous);
    }
}
