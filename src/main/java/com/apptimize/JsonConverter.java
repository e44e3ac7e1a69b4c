package com.apptimize;

import org.json.JSONObject;

public class JsonConverter<E extends JsonExtrasHolder> implements Converter<JSONObject, E> {
    private Converter<JSONObject, E> converter;

    public static <E extends JsonExtrasHolder> JsonConverter wrap(Converter<JSONObject, E> converter) {
        return new JsonConverter(converter);
    }

    private JsonConverter(Converter<JSONObject, E> converter) {
        this.converter = converter;
    }

    @Override
    public JSONObject serialize(E value) {
        JSONObject json = this.converter.serialize(value);
        value.writeExtras(json);
        return json;
    }

    @Override
    public E deserialize(JSONObject json) {
        JsonExtrasHolder holder = this.converter.deserialize(json);
        holder.setExtras(JsonExtras.read(json));
        return (E) holder;
    }

    @Override
    public Class<JSONObject> getSerializedType() {
        return JSONObject.class;
    }

    @Override
    public Class<? extends E> getDeserializedType() {
        return this.converter.getDeserializedType();
    }
}
