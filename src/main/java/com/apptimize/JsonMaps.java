/*
 * Converts org.json trees to plain HashMap and ArrayList trees and back, recursing through nested
 * objects and arrays. toMap and toList walk a container and hand each element to toJava. toJson
 * and toJsonArray do the reverse through toJsonValue. JSONObject.NULL and Java null map onto each
 * other, so null entries survive a round trip. Map keys become strings on the way back.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Converts JSON to plain maps and lists (and back), the form meta data crosses processes in. */
class JsonMaps {
    private JsonMaps() {
    }

    static Map<Object, Object> toMap(JSONObject json) throws JSONException {
        Map<Object, Object> map = new HashMap<Object, Object>();
        // The result is a HashMap, so the key order of the JSON object is not kept.
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toJava(json.get(key)));
        }
        return map;
    }

    static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            list.add(toJava(array.get(i)));
        }
        return list;
    }

    static JSONObject toJson(Map<Object, Object> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<Object, Object> entry : map.entrySet()) {
            // A null key becomes "null". Keys with the same string form, such as the Integer 1 and
            // the String "1", overwrite each other, and the later one in the map's iteration order
            // wins.
            json.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
        }
        return json;
    }

    static JSONArray toJsonArray(List<Object> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Object value : list) {
            array.put(toJsonValue(value));
        }
        return array;
    }

    /** A JSON value as a plain value: JSONObject to Map, JSONArray to List, JSONObject.NULL to null. */
    static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        // Strings, numbers and booleans pass through unchanged.
        return value == JSONObject.NULL ? null : value;
    }

    /** A plain value as a JSON value (the reverse of toJava). */
    @SuppressWarnings("unchecked")
    static Object toJsonValue(Object value) throws JSONException {
        if (value instanceof Map) {
            return toJson((Map<Object, Object>) value);
        }
        if (value instanceof List) {
            return toJsonArray((List<Object>) value);
        }
        // Values other than Map, List and null pass through unchanged, so a Set, for example, is
        // not converted by this method.
        return value == null ? JSONObject.NULL : value;
    }
}
