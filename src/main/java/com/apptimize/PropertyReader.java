/*
 * A registry of settable view properties kept as two parallel lists, with the owner class at index
 * i belonging to the property at index i. Lookup and description scan the lists in order and match
 * with isInstance, so a view also matches properties registered for its superclasses. Only
 * TextView's text is registered, converted between String and CharSequence.
 */
package com.apptimize;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The view properties a visual change can set, by view class and name. */
class PropertyReader {
    private final List<Class<?>> owners = new ArrayList<Class<?>>();
    private final List<PropertyKey<?, ?, ?>> properties = new ArrayList<PropertyKey<?, ?, ?>>();

    PropertyReader() {
        try {
            // If getMethod fails, the constructor throws IllegalStateException rather than leaving
            // a partial registry.
            add(TextView.class, new PropertyKey<TextView, String, CharSequence>("text",
                    TextView.class.getMethod("getText"), TextView.class.getMethod("setText", CharSequence.class),
                    new StringCharSequenceConverter()));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    private void add(Class<?> owner, PropertyKey<?, ?, ?> property) {
        // add is the only writer, and it grows both lists together, which keeps their indices
        // aligned.
        owners.add(owner);
        properties.add(property);
    }

    PropertyKey<?, ?, ?> getProperty(View view, String name) {
        for (int i = 0; i < properties.size(); i++) {
            // The first match in registration order wins. The result is null when no owner class
            // fits the view or no name matches.
            if (owners.get(i).isInstance(view) && properties.get(i).getName().equals(name)) {
                return properties.get(i);
            }
        }
        return null;
    }

    /** The view's properties with their current (served-form) values, under ViewBinder's name and value keys. */
    JSONArray describeProperties(View view) throws JSONException {
        JSONArray described = new JSONArray();
        for (int i = 0; i < properties.size(); i++) {
            if (owners.get(i).isInstance(view)) {
                PropertyKey<?, ?, ?> property = properties.get(i);
                Object value;
                try {
                    value = property.getValue(view);
                } catch (BindingException e) {
                    value = JSONObject.NULL;
                }
                // Example: a TextView showing Hi yields one entry, with the name text and the
                // value Hi.
                described.put(new JSONObject().put(ViewBinder.strings[1], property.getName())
                        .put(ViewBinder.strings[2], value));
            }
        }
        return described;
    }
}
