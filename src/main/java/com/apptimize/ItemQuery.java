/*
 * Wraps an ItemQueryBuilder's condition list as an Entry named "items" and writes it into JSON as
 * an array holding each condition's string form.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** An entry about a list of conditions (built by an ItemQueryBuilder). */
class ItemQuery extends Entry {
    private final List<Condition> items;

    @SuppressWarnings("unchecked")
    ItemQuery(ItemQueryBuilder<?> builder) {
        super("items", builder);
        this.items = ItemQueryBuilder.accessItems(builder);
    }

    @Override
    void write(JSONObject json) throws JSONException {
        // A null list writes nothing, so the JSON gets no "items" key at all, while an empty list
        // writes an empty array.
        if (items != null) {
            JSONArray array = new JSONArray();
            for (Condition item : items) {
                // String.valueOf turns a null condition into the text "null" rather than throwing.
                array.put(String.valueOf(item));
            }
            json.put("items", array);
        }
    }
}
