/*
 * Two-way mapping between the stored form and the in-app form. Only toTarget declares
 * JSONException.
 */
package com.apptimize;

import org.json.JSONException;

/** Converts values between a source type (as served and stored) and a target type (as the app uses it). */
public interface Converter<S, T> {
    Class<S> getSourceType();

    Class<? extends T> getTargetType();

    S toSource(T value);

    T toTarget(S value) throws JSONException;
}
