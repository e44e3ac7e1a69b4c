/*
 * Turns text into a value of type T. Any failure handling is up to each implementation.
 */
package com.apptimize;

/** Parses a value from its text form. */
interface Parser<T> {
    T parse(String value);
}
