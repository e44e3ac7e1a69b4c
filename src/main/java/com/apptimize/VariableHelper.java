/*
 * Static accessors for an ApptimizeVar's name, type and declared default, plus four type-name
 * string constants.
 */
package com.apptimize;

/** Reads the parts of a dynamic variable for the SDK. */
final class VariableHelper {
    static final String STRING = "string";
    static final String BOOLEAN = "boolean";
    static final String INTEGER = "int";
    static final String DOUBLE = "double";

    private VariableHelper() {
    }

    static <T> T getDefaultValue(ApptimizeVar<T> var) {
        // getDefaultValue and getValue both return the declared default; one is typed, the other
        // returns Object.
        return var.defaultValue;
    }

    /** The store key of the variable: its name. */
    static String getKey(ApptimizeVar<?> var) {
        return MessageFormatter.format(null, null, var.name);
    }

    static String getName(ApptimizeVar<?> var) {
        return var.name;
    }

    static String getType(ApptimizeVar<?> var) {
        return var.type;
    }

    /** The default as text when the variable must match the served text exactly; null for typed values. */
    static String getStringDefault(ApptimizeVar<?> var) {
        // Always null in this code, so every variable is treated as typed.
        return null;
    }

    /** The value the app declared for the variable. */
    static Object getValue(ApptimizeVar<?> var) {
        return var.defaultValue;
    }
}
