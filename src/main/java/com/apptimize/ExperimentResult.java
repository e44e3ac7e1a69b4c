/*
 * Accumulates one variant's participation count and named numeric totals under the instance lock,
 * then serialises them to JSON for upload. The identity fields are fixed at construction.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The results of one experiment variant to upload: participations and the tracked totals. */
public class ExperimentResult {
    private final long experimentId;
    private final long variantId;
    private final int cycle;
    private int participations;
    /**
     * Value name to running total; add accumulates into it and set overwrites it.
     */
    private final Map<String, Double> values = new HashMap<String, Double>();

    public ExperimentResult(long experimentId, long variantId, int cycle) {
        this.experimentId = experimentId;
        this.variantId = variantId;
        this.cycle = cycle;
    }

    public long getExperimentId() {
        return experimentId;
    }

    public long getVariantId() {
        return variantId;
    }

    public int getCycle() {
        return cycle;
    }

    /** Adds to the total of a tracked value. */
    public synchronized void add(String name, double value) {
        Double total = values.get(name);
        // A missing total starts at the value. For example, add("x", 2) then add("x", 3.5) leaves
        // 5.5.
        values.put(name, total == null ? value : total + value);
    }

    /** Sets a tracked value. */
    public synchronized void set(String name, double value) {
        // Replaces any total built up by add; a later add continues from this value.
        values.put(name, value);
    }

    /** Counts one participation of the user. */
    public synchronized void participate() {
        participations++;
    }

    /**
     * Synchronized so the counters are not changed halfway through serialisation; the totals are
     * nested under "values".
     */
    public synchronized JSONObject toJson() throws JSONException {
        return new JSONObject().put("experimentId", experimentId).put("variantId", variantId).put("cycle", cycle)
                .put("participations", participations).put("values", new JSONObject(values));
    }
}
