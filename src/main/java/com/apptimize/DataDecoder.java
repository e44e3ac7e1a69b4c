/*
 * Uses Android Base64 with DEFAULT flags. Malformed input throws IllegalArgumentException.
 */
package com.apptimize;

import android.util.Base64;

/** Decodes the Base64 payload of a data URI. */
final class DataDecoder {
    private DataDecoder() {
    }

    static byte[] decode(String payload) {
        return Base64.decode(payload, Base64.DEFAULT);
    }
}
