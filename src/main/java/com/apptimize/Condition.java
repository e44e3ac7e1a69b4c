/*
 * A map of named values used as a pattern. match checks each of its names against another
 * Condition, asks a ValueProvider for any name the other lacks, and returns how many matched.
 * Conditions convert to and from JSON, singly and as arrays. equals and hashCode follow the field
 * map, so equal conditions work as map keys.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A pattern of named values (e.g. one element of a view path) matched against another such node. */
public class Condition implements Serializable {
    /**
     * A private copy of the constructor's map, so later changes to the caller's map don't alter
     * the pattern.
     */
    private final HashMap<String, Object> fields;

    public Condition(Map<String, Object> fields) {
        this.fields = new HashMap<String, Object>(fields);
    }

    /**
     * Matches this pattern against a node: every value of the pattern must equal the node's value of that name
     * (or, when the node has none, the provider's).
     * @return the number of values matched (the specificity), or -1 when the node does not match
     */
    public int match(Condition other, ValueProvider provider) {
        int matched = 0;
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            // containsKey, not a null check, picks the source: a name the other holds as null is
            // compared as null, and the provider is not asked.
            Object value = other.fields.containsKey(entry.getKey()) ? other.fields.get(entry.getKey())
                    : provider.lookup(entry.getKey());
            Object wanted = entry.getValue();
            // A String pattern is compared with the value's text, so "3" matches the integer 3;
            // other patterns, and null values, go to ValueComparator.deepEquals.
            boolean equal = wanted instanceof String && value != null
                    ? wanted.equals(String.valueOf(value)) : ValueComparator.deepEquals(wanted, value);
            if (!equal) {
                // One mismatch ends the match at once; an empty pattern matches any node with
                // specificity 0.
                return -1;
            }
            matched++;
        }
        return matched;
    }

    public JSONObject toJson() {
        return new JSONObject(fields);
    }

    public static List<Condition> fromJsonArray(JSONArray array) throws JSONException {
        List<Condition> conditions = new ArrayList<Condition>();
        for (int i = 0; i < array.length(); i++) {
            // castValues with Object.class keeps every non-null value, drops null ones and turns
            // every key into a string.
            conditions.add(new Condition(Cache.castValues(JsonMaps.toMap(array.getJSONObject(i)), Object.class)));
        }
        return conditions;
    }

    public static JSONArray toJsonArray(List<Condition> conditions) {
        JSONArray array = new JSONArray();
        for (Condition condition : conditions) {
            array.put(condition.toJson());
        }
        return array;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality depends only on the field map, and hashCode matches it, which is what lets
        // Conditions sit in sets or serve as map keys.
        return obj instanceof Condition && fields.equals(((Condition) obj).fields);
    }

    @Override
    public int hashCode() {
        return fields.hashCode();
    }
}
