/*
 * Turns values into canonical text and bytes, so equal maps and sets give the same checksum
 * whatever their iteration order, and Base64-encodes strings for events.
 */
package com.apptimize;

import android.util.Base64;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Adler32;

/** Bytes of values for checksums (independent of the order of sets and maps), and values encoded for events. */
class ChecksumUtils {
    private ChecksumUtils() {
    }

    /** A value as it is sent in events: its UTF-8 bytes in Base64. */
    static String encode(String value) {
        // NO_WRAP keeps the output on one line; for example, "hi" encodes to "aGk=".
        return Base64.encodeToString(value.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }

    static void update(Adler32 checksum, byte[] bytes) {
        checksum.update(bytes);
    }

    /** The bytes of a value; sets and maps are written in sorted order. */
    static byte[] toBytes(Object value) {
        return canonical(value).getBytes(Charset.forName("UTF-8"));
    }

    private static String canonical(Object value) {
        if (value instanceof Map) {
            // Keys become strings in a TreeMap, so {b=1, a=2} prints as {a=2, b=1}; values are
            // canonicalized recursively, so nested maps are sorted too.
            Map<String, String> sorted = new TreeMap<String, String>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                sorted.put(String.valueOf(entry.getKey()), canonical(entry.getValue()));
            }
            return sorted.toString();
        }
        // Lists keep their order because it matters; other collections, such as sets, are sorted
        // by the canonical text of their items.
        if (value instanceof Collection && !(value instanceof List)) {
            List<String> sorted = new ArrayList<String>();
            for (Object item : (Collection<?>) value) {
                sorted.add(canonical(item));
            }
            Collections.sort(sorted);
            return sorted.toString();
        }
        // Everything else goes through String.valueOf, so null becomes "null".
        return String.valueOf(value);
    }
}
