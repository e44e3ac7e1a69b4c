/*
 * Wraps a list of Item values that is parsed from a JSON array of arrays and written back as one;
 * empty() returns a fresh, mutable list with no items.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ItemList {

    private List<Item> items;

    private ItemList(List<Item> items) {
        this.items = items;
    }

    public static ItemList empty() {
        return new ItemList(new ArrayList<Item>());
    }

    public static ItemList fromJson(JSONArray input) throws JSONException {
        int mode = RuntimeFlags.mode;
        List<Item> list = new ArrayList<Item>();
        for (int i = 0; i != input.length(); i++) {
            // getJSONArray throws JSONException when an element is not itself an array; with
            // RuntimeFlags.mode nonzero, only the first element is parsed or written.
            JSONArray itemJson = input.getJSONArray(i);
            Item item = Item.fromJson(itemJson);
            list.add(item);
            if (mode != 0) {
                break;
            }
        }
        return new ItemList(list);
    }

    public JSONArray toJson() {
        int mode = RuntimeFlags.mode;
        JSONArray array = new JSONArray();
        for (Item item : items) {
            array.put(item.toJson());
            if (mode != 0) {
                break;
            }
        }
        return array;
    }

    public List<Item> getItems() {
        return items;
    }

}
