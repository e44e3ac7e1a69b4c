/*
 * Holds an unmodifiable list of TargetingConditions parsed from the JSON array under "anyOf" and
 * writes it back under the same key. fromJson builds each rule with TargetingCondition.fromJson,
 * and toJson writes them with TargetingCondition.toJsonArray.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The primary targeting rules of a meta-data entry (any one holding is enough), under key "anyOf". */
public class Metadata {
    private final List<TargetingCondition> rules;

    private Metadata(List<TargetingCondition> rules) {
        // The list is wrapped, not copied, so callers of getAll cannot change it, and fromJson
        // keeps no other reference to the backing list.
        this.rules = Collections.unmodifiableList(rules);
    }

    static Metadata fromJson(JSONObject json, Config config) throws JSONException {
        List<TargetingCondition> rules = new ArrayList<TargetingCondition>();
        JSONArray array = json.optJSONArray("anyOf");
        // A missing or non-array "anyOf" gives an empty rule list.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws if an element is not an object, so one bad element fails
                // the whole parse.
                rules.add(TargetingCondition.fromJson(array.getJSONObject(i), config));
            }
        }
        return new Metadata(rules);
    }

    void toJson(JSONObject dst) throws JSONException {
        // An empty list writes no key, so {"anyOf": []} comes back out with no "anyOf" at all.
        if (!rules.isEmpty()) {
            dst.put("anyOf", TargetingCondition.toJsonArray(rules));
        }
    }

    List<TargetingCondition> getAll() {
        return rules;
    }
}
