/*
 * Computes the Adler-32 checksum of a byte array as a long, using a new Adler32 for each call so
 * calls share no state.
 */
package com.apptimize;

import java.util.zip.Adler32;

/** Checksum of bytes, as processes compare their state. */
class ChecksumCalculator {
    private ChecksumCalculator() {
    }

    static long calculate(byte[] bytes) {
        Adler32 checksum = new Adler32();
        checksum.update(bytes);
        return checksum.getValue();
    }
}
