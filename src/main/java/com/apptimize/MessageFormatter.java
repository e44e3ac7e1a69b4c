/*
 * Two static string helpers: one joins pattern, argument and name into a store key, and the other
 * wraps a key in single quotes.
 */
package com.apptimize;

/** Builds store keys for test and variable names, and their display form in log lines. */
final class MessageFormatter {
    private MessageFormatter() {
    }

    /** The key under which the store keeps a name: the pattern, the optional argument, then the name. */
    static String format(String pattern, Object arg, String name) {
        // A null pattern or argument adds nothing, so format(null, 3, "x") gives "3x" and
        // format("p_", null, "x") gives "p_x", while a null name appends "null".
        return (pattern == null ? "" : pattern) + (arg == null ? "" : String.valueOf(arg)) + name;
    }

    /** A key as it is shown in log lines. */
    static String format(String key) {
        return "'" + key + "'";
    }
}
