/*
 * Holds the attributes of one applied action and the Condition path they apply to. Both lists are
 * copied and made unmodifiable on construction. fromJson and toJson convert single lists, the
 * array helpers convert sequences in order, and collectEntries flattens the attributes of many
 * lists for binding.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** An action of the applied meta data: the attributes to set on what the Condition path selects. */
public class ActionList {
    private final List<Attribute> attributes;
    private final List<Condition> path;

    public ActionList(List<Attribute> attributes, List<Condition> path) {
        // A null attribute list fails here, because the ArrayList copy constructor throws
        // NullPointerException; a null path becomes empty.
        this.attributes = Collections.unmodifiableList(new ArrayList<Attribute>(attributes));
        this.path = Collections.unmodifiableList(new ArrayList<Condition>(path == null ? Collections.<Condition>emptyList() : path));
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public List<Condition> getPath() {
        return path;
    }

    /** The entries of all the lists, in order. */
    static List<BindingEntry> collectEntries(List<ActionList> lists) {
        List<BindingEntry> entries = new ArrayList<BindingEntry>();
        for (ActionList list : lists) {
            // Only the attributes are taken; each list's path is dropped here.
            entries.addAll(list.attributes);
        }
        return entries;
    }

    public JSONObject toJson() throws JSONException {
        JSONArray attributesJson = new JSONArray();
        for (Attribute attribute : attributes) {
            attributesJson.put(attribute.toJson());
        }
        return new JSONObject().put("attributes", attributesJson).put("path", Condition.toJsonArray(path));
    }

    public static ActionList fromJson(JSONObject json) throws JSONException {
        List<Attribute> attributes = new ArrayList<Attribute>();
        // Both "attributes" and "path" are required; getJSONArray throws JSONException when either
        // is missing.
        JSONArray attributesJson = json.getJSONArray("attributes");
        for (int i = 0; i < attributesJson.length(); i++) {
            attributes.add(Attribute.fromJson(attributesJson.getJSONObject(i)));
        }
        return new ActionList(attributes, Condition.fromJsonArray(json.getJSONArray("path")));
    }

    public static List<ActionList> fromJsonArray(JSONArray array) throws JSONException {
        List<ActionList> lists = new ArrayList<ActionList>();
        for (int i = 0; i < array.length(); i++) {
            lists.add(fromJson(array.getJSONObject(i)));
        }
        return lists;
    }

    public static JSONArray toJsonArray(List<ActionList> lists) throws JSONException {
        JSONArray array = new JSONArray();
        for (ActionList list : lists) {
            array.put(list.toJson());
        }
        return array;
    }
}
