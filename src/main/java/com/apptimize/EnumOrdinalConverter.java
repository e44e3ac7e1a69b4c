/*
 * Converts between an enum constant and its ordinal as a Number, using an ordinal-to-constant map
 * built from the enum's constants at construction. Null maps to Integer.MAX_VALUE and back, so
 * that value serves as the null marker; any other unknown ordinal raises a JSONException.
 */
package com.apptimize;

import java.util.HashMap;

import org.json.JSONException;

public class EnumOrdinalConverter<T extends Enum<?>> implements Converter<Number, T> {

    private HashMap<Integer, T> ordinalMap;
    private Class<T> enumClass;
    private static final String errorFormat = "".intern();

    public EnumOrdinalConverter(Class<T> enumClass) {
        boolean stop = FlowFlags.enabled;
        this.ordinalMap = new HashMap();
        this.enumClass = enumClass;
        Enum[] constants = enumClass.getEnumConstants();
        int length = constants.length;
        int i = 0;
        while (i < length) {
            Enum constant = constants[i];
            this.ordinalMap.put(Integer.valueOf(constant.ordinal()), (T) constant);
            ++i;
            if (stop) {
                break;
            }
        }
    }

    @Override
    public Number toSource(T value) {
        // Example: a constant with ordinal 2 gives 2, and null gives 2147483647.
        return value == null ? Integer.MAX_VALUE : Integer.valueOf(value.ordinal());
    }

    @Override
    public T toTarget(Number number) throws JSONException {
        // Number.equals also compares types, so only an Integer MAX_VALUE matches here; a Long
        // with the same value goes on to the intValue lookup instead.
        if (number.equals(Integer.MAX_VALUE)) {
            return null;
        } else if (this.ordinalMap.containsKey(Integer.valueOf(number.intValue()))) {
            return this.ordinalMap.get(Integer.valueOf(number.intValue()));
        } else {
            // The message is formatted with the enum class and the ordinal that was looked up.
            throw new JSONException(String.format(errorFormat, this.enumClass, Integer.valueOf(number.intValue())));
        }
    }

    @Override
    public Class<Number> getSourceType() {
        return Number.class;
    }

    @Override
    public Class<T> getTargetType() {
        return this.enumClass;
    }
}
