/*
 * Converts numbers to floats by narrowing, and floats back to numbers unchanged.
 */
package com.apptimize;

/**
 * Converts between {@link Number} and {@link Float}.
 */
public class NumberFloatConverter implements Converter<Number, Float> {
    public Number toSource(Float f) {
        return f;
    }

    public Float toTarget(Number f) {
        // Null input throws; large longs or precise doubles lose precision as floats.
        return f.floatValue();
    }

    public Class<Number> getSourceType() {
        return Number.class;
    }

    public Class<Float> getTargetType() {
        return Float.class;
    }
}
