/*
 * Parses text into a Long; malformed or null input throws NumberFormatException.
 */
package com.apptimize;

final class LongParser implements Parser<Long> {

    @Override
    public Long parse(String value) {
        return Long.valueOf(value);
    }
}
