/*
 * Holds the value and type served for one dynamic variable, plus optional default text, and writes
 * them as JSON with kind "variable" so VariantInfo.fromJson can read them back.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A dynamic-variable alteration: the value and type of the variable named by the key. */
public class VariableValueRecord extends VariantInfo {
    static final String KIND = "variable";

    private final String type;
    private final Object value;
    private final String valueString;

    /**
     * @param valueString the default the variable is declared with in the app, as text (null when any default
     *                    fits); ApptimizeImpl refuses the value for a variable declared with another default
     */
    public VariableValueRecord(String key, String type, Object value, String valueString, boolean overridden,
                               Long experimentId, Long variantId) {
        super(key, overridden, experimentId, variantId);
        this.type = type;
        this.value = value;
        this.valueString = valueString;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public Object getValue() {
        // The value as stored; writeFields converts it with JsonMaps.toJsonValue and fromJson
        // converts it back with JsonMaps.toJava.
        return value;
    }

    public String getValueString() {
        return valueString;
    }

    @Override
    void writeFields(JSONObject json) throws JSONException {
        json.put("kind", KIND).put("type", type).put("value", JsonMaps.toJsonValue(value));
        // Omitted when null; fromJson then reads "default" as null again, so the round trip keeps
        // the null.
        if (valueString != null) {
            json.put("default", valueString);
        }
    }

    @Override
    public boolean accept(AcceptFilter filter) {
        // Double dispatch: calls the filter's VariableValueRecord overload.
        return filter.accept(this);
    }
}
