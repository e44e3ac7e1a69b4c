/*
 * Decorates a JSON converter so that extra fields survive a round trip. toSource writes the
 * value's stored extras into the wrapped converter's output, and toTarget reads extras from the
 * JSON into the holder the wrapped converter returns.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonConverter<E extends JsonExtrasHolder> implements Converter<JSONObject, E> {
    private Converter<JSONObject, E> converter;

    /**
     * Returns a raw JsonConverter, so callers must cast it to the parameterized type.
     */
    public static <E extends JsonExtrasHolder> JsonConverter wrap(Converter<JSONObject, E> converter) {
        return new JsonConverter(converter);
    }

    private JsonConverter(Converter<JSONObject, E> converter) {
        this.converter = converter;
    }

    @Override
    public JSONObject toSource(E value) {
        JSONObject json = this.converter.toSource(value);
        value.writeExtras(json);
        return json;
    }

    @Override
    public E toTarget(JSONObject json) throws JSONException {
        // The wrapped converter must return a non-null holder, or setExtras throws a
        // NullPointerException.
        JsonExtrasHolder holder = this.converter.toTarget(json);
        holder.setExtras(JsonExtras.read(json));
        return (E) holder;
    }

    @Override
    public Class<JSONObject> getSourceType() {
        return JSONObject.class;
    }

    @Override
    public Class<? extends E> getTargetType() {
        return this.converter.getTargetType();
    }
}
