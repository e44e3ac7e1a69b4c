package com.apptimize;

/**
 * Converts between {@link Number} and {@link Float}.
 */
public class NumberFloatConverter implements Converter<Number, Float> {
    public Number toNumber(Float f) {
        return f;
    }

    public Float toFloat(Number f) {
        return f.floatValue();
    }

    public Class<Number> getNumberType() {
        return Number.class;
    }

    public Class<Float> getFloatType() {
        return Float.class;
    }
}
