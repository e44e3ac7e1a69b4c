/*
 * Builds a flag from JSON, including its targeting conditions. Evaluation first looks for a kept
 * value in the caller's overrides map, then checks the conditions against the session state.
 * shouldOverride tells the caller which results to put into that map.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A feature flag of the meta data: on for a session that meets all its conditions. A sticky flag, once on, stays
 * on (FeatureFlagManager keeps it among its overrides).
 */
public class FeatureFlag {
    private final String name;
    private final List<TargetingCondition> conditions;
    private final boolean sticky;

    FeatureFlag(String name, List<TargetingCondition> conditions, boolean sticky) {
        this.name = name;
        // Wrapped so getConditions cannot be used to change the flag's conditions.
        this.conditions = Collections.unmodifiableList(conditions);
        this.sticky = sticky;
    }

    public static FeatureFlag fromJson(JSONObject json, Config config) throws JSONException {
        List<TargetingCondition> conditions = new ArrayList<TargetingCondition>();
        JSONArray array = json.optJSONArray("conditions");
        // A missing "conditions" array leaves the list empty.
        for (int i = 0; array != null && i < array.length(); i++) {
            conditions.add(TargetingCondition.fromJson(array.getJSONObject(i), config));
        }
        // "name" is required (getString throws JSONException without it); "sticky" defaults to
        // false.
        return new FeatureFlag(json.getString("name"), conditions, json.optBoolean("sticky", false));
    }

    List<TargetingCondition> getConditions() {
        return conditions;
    }

    public String getName() {
        return name;
    }

    /** The flag's value for the session: its sticky value when it has one, else whether all conditions hold. */
    public Boolean evaluate(SessionState state, Map<String, Boolean> overrides) {
        // A kept value wins even when the conditions no longer hold for this session.
        Boolean kept = overrides.get(name);
        if (kept != null) {
            return kept;
        }
        return SyncManager.allMatch(conditions, state);
    }

    /** Whether the value must be kept for later evaluations. */
    public boolean shouldOverride(Boolean value) {
        // Only a true result of a sticky flag is kept; false, null or a non-sticky flag gives
        // false.
        return sticky && Boolean.TRUE.equals(value);
    }
}
