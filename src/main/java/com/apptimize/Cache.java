/*
 * Static holder of the SDK's cache directory, set by setup and read by directory under the class
 * lock, plus an id for this process run and two helpers for arrays and maps.
 */
package com.apptimize;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** The SDK's cache directory and small helpers of its stored data. */
class Cache {
    // this process run: records it makes carry it (ConfigSource.getOrigin())
    private static final String ORIGIN = UUID.randomUUID().toString();
    private static File directory;

    private Cache() {
    }

    static synchronized void setup(File cacheDir) {
        directory = cacheDir;
    }

    /** The cache directory given to setup, or null before. */
    static synchronized File directory() {
        return directory;
    }

    /** The id of this process run. */
    static String currentOrigin() {
        return ORIGIN;
    }

    /**
     * Counts the non-null arguments: (a, null, b) gives 2, and no arguments give 0.
     */
    static int countNonNull(Object... values) {
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }

    /** The entries whose values are of the type; to String, every non-null value is turned into its text. */
    static Map<String, Object> castValues(Map<?, ?> map, Class<?> valueType) {
        Map<String, Object> result = new HashMap<String, Object>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object value = entry.getValue();
            // For String, any non-null value is converted with String.valueOf, so 3 becomes "3",
            // while null values are dropped.
            if (valueType == String.class && value != null) {
                result.put(String.valueOf(entry.getKey()), String.valueOf(value));
            } else if (valueType.isInstance(value)) {
                result.put(String.valueOf(entry.getKey()), value);
            }
        }
        return result;
    }
}
