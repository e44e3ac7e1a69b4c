/*
 * A reflective accessor for one view property. It reads through the getter and writes through the
 * setter, converting with the converter so that callers deal only in the served form. Two keys are
 * equal when their setters are equal, which is what hashing uses too.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

import org.json.JSONException;

/** A property of a view class (V): its getter and setter, and the converter between its served (S) and view (T) forms. */
class PropertyKey<V extends View, S, T> {
    private final String name;
    private final Method getter;
    private final Method setter;
    private final Converter<S, T> converter;

    PropertyKey(String name, Method getter, Method setter, Converter<S, T> converter) {
        this.name = name;
        this.getter = getter;
        this.setter = setter;
        this.converter = converter;
    }

    String getName() {
        return name;
    }

    /** The view's current value, in served form. */
    @SuppressWarnings("unchecked")
    Object getValue(View view) throws BindingException, JSONException {
        try {
            // Any failure, whether from reflection, a view of the wrong class or the converter,
            // becomes a BindingException naming the property.
            return converter.toSource((T) getter.invoke(view));
        } catch (Exception e) {
            throw new BindingException("Cannot read " + name, e);
        }
    }

    @SuppressWarnings("unchecked")
    void setValue(View view, Object value) {
        try {
            // The cast to S is unchecked, so a value of the wrong type fails only later, in the
            // converter or the setter call, and then surfaces as a BindingException.
            setter.invoke(view, converter.toTarget((S) value));
        } catch (Exception e) {
            throw new BindingException("Cannot set " + name, e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Name, getter and converter are ignored, so two keys sharing a setter are equal.
        return o instanceof PropertyKey && ((PropertyKey<?, ?, ?>) o).setter.equals(setter);
    }

    @Override
    public int hashCode() {
        return setter.hashCode();
    }
}
