/*
 * Builds a property map that describes a view class. The class name, rewritten by KeyPrefixMapper,
 * goes under a fixed key, and one caller-named entry is added when extraValue is non-null.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * Properties describing a view class, with an optional extra entry.
 */
final class ViewClassMap extends HashMap<String, Object> {
    final Class viewClass;
    final Integer extraValue;
    final String extraKey;

    private final static String classNameKey = "".intern();
    ViewClassMap(Class viewClass, Integer extraValue, String extraKey) {
        this.viewClass = viewClass;
        this.extraValue = extraValue;
        this.extraKey = extraKey;

        String viewClassName = this.viewClass.getName();
        // Stores the rewritten form, not the raw getName output.
        viewClassName = KeyPrefixMapper.replace(viewClassName);

        this.put(classNameKey, viewClassName);
        // A null extraValue adds nothing even if extraKey is set; a non-null value with a null
        // extraKey is stored under HashMap's null key.
        if (this.extraValue != null) {
            this.put(this.extraKey, this.extraValue);
        }
    }
}
