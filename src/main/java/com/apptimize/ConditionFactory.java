/*
 * Builds a Condition from a map of fields: the kind, the class name, an optional owner class name
 * and an optional position. Both names go through KeyPrefixMapper.replace. A null owner or
 * position leaves its key out of the map rather than storing null.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** Creates the root element of a view path: the screen object (activity, fragment, adapter item) owning the views. */
final class ConditionFactory {
    private ConditionFactory() {
    }

    static Condition create(String kind, Class<?> cls, Class<?> owner) {
        // Passes a null position, so the map gets no position key.
        return create(kind, cls, owner, null);
    }

    static Condition create(String kind, Class<?> cls, Class<?> owner, Integer position) {
        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("kind", kind);
        fields.put("class", KeyPrefixMapper.replace(cls.getName()));
        if (owner != null) {
            fields.put("owner", KeyPrefixMapper.replace(owner.getName()));
        }
        if (position != null) {
            fields.put("position", position);
        }
        return new Condition(fields);
    }
}
