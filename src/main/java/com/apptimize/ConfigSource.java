/*
 * Immutable record of received meta data that can be written to JSON and read back. The public
 * constructor stamps the current run's origin. The with* copies and fromJson keep the stored
 * origin instead. fromJson is the inverse of getJson: time, meta, forced, timestamp and applied
 * are required, while session, key, tag and origin are optional.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meta data as it was received and kept: the document with the URL hash and etag it came under, when it
 * arrived, the variants forced on this device, and the process run (origin) that made the record.
 */
public class ConfigSource {
    private final String sessionId;
    private final String key;
    private final String tag;
    private final long time;
    private final ExperimentAssignment node;
    private final Set<Long> forcedVariants;
    private final long timestamp;
    private final boolean applied;
    private final String origin;

    public ConfigSource(String sessionId, String key, String tag, long time, ExperimentAssignment node,
                        Set<Long> forcedVariants, long timestamp, boolean applied) {
        this(sessionId, key, tag, time, node, forcedVariants, timestamp, applied, Cache.currentOrigin());
    }

    private ConfigSource(String sessionId, String key, String tag, long time, ExperimentAssignment node,
                         Set<Long> forcedVariants, long timestamp, boolean applied, String origin) {
        this.sessionId = sessionId;
        this.key = key;
        this.tag = tag;
        this.time = time;
        this.node = node;
        // Copied, so later changes to the caller's set don't alter this record.
        this.forcedVariants = new HashSet<Long>(forcedVariants);
        this.timestamp = timestamp;
        this.applied = applied;
        this.origin = origin;
    }

    public ConfigNode getNode() {
        return node;
    }

    /** The hash of the URL the meta data came from. */
    public String getKey() {
        return key;
    }

    /** The etag the meta data came with. */
    public String getTag() {
        return tag;
    }

    /**
     * Boxed from a primitive field, so the result is never null.
     */
    public Long getTime() {
        return time;
    }

    /** The variants forced on this device (a copy the caller may change). */
    public Set<Long> getForcedVariants() {
        return new HashSet<Long>(forcedVariants);
    }

    public ConfigSource withForcedVariants(Set<Long> forced) {
        // Keeps the stored origin rather than taking the current one, so a copy still names the
        // run that first made the record.
        return new ConfigSource(sessionId, key, tag, time, node, forced, timestamp, applied, origin);
    }

    public ConfigSource withTime(long newTime) {
        return new ConfigSource(sessionId, key, tag, newTime, node, forcedVariants, timestamp, applied, origin);
    }

    /** The process run (Cache.currentOrigin()) that made this record. */
    public String getOrigin() {
        return origin;
    }

    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject().put("time", time).put("meta", node.getJson())
                .put("forced", new JSONArray(forcedVariants)).put("timestamp", timestamp).put("applied", applied);
        // putOpt skips null values, so a null session, key, tag or origin leaves its key out.
        // fromJson's optString with a null fallback then gives null back.
        json.putOpt("session", sessionId).putOpt("key", key).putOpt("tag", tag).putOpt("origin", origin);
        return json;
    }

    public static ConfigSource fromJson(JSONObject json, Config config) throws JSONException {
        Set<Long> forced = new HashSet<Long>();
        // The forced array is required: a missing one throws JSONException, while an empty one
        // gives an empty set.
        JSONArray array = json.getJSONArray("forced");
        for (int i = 0; i < array.length(); i++) {
            forced.add(array.getLong(i));
        }
        // Uses the private constructor so the stored origin is kept, not replaced by the current
        // run's. JSON without an origin yields a null origin.
        return new ConfigSource(json.optString("session", null), json.optString("key", null),
                json.optString("tag", null), json.getLong("time"),
                ExperimentAssignment.fromJson(json.getJSONObject("meta"), config), forced,
                json.getLong("timestamp"), json.getBoolean("applied"), json.optString("origin", null));
    }
}
