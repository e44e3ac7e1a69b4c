/*
 * Keys of AttributeStore's per-scope maps; targeting there treats SESSION and DEFAULT specially
 * and merges the rest in declaration order.
 */
package com.apptimize;

/** The scopes that the Store keeps attributes under. */
public enum AttributeScope {
    /** Attributes the app sets on the user. */
    DEFAULT,
    /** Feature values given at start. */
    FEATURES,
    /** Attributes of the SDK session's configuration. */
    SESSION,
    /** The SDK's own participation counters; changing them does not re-evaluate. */
    PARTICIPATION,
    CUSTOM,
    PREDEFINED,
    EXTERNAL,
    SEGMENT
}
