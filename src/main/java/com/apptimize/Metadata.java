package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The primary targeting rules of a meta-data entry (any one holding is enough), under key "anyOf". */
public class Metadata {
    private final List<Condition2> rules;

    private Metadata(List<Condition2> rules) {
        this.rules = Collections.unmodifiableList(rules);
    }

    static Metadata fromJson(JSONObject json, Config config) throws JSONException {
        List<Condition2> rules = new ArrayList<Condition2>();
        JSONArray array = json.optJSONArray("anyOf");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                rules.add(Condition2.fromJson(array.getJSONObject(i), config));
            }
        }
        return new Metadata(rules);
    }

    void toJson(JSONObject dst) throws JSONException {
        if (!rules.isEmpty()) {
            dst.put("anyOf", Condition2.toJsonArray(rules));
        }
    }

    List<Condition2> getAll() {
        return rules;
    }
}
