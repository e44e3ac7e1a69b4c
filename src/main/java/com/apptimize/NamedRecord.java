/*
 * Holds a record name and its data map. The map is kept by reference and is not copied.
 */
package com.apptimize;

import java.util.Map;

/** A named record that the Store hands to its event log as a batch. */
final class NamedRecord {
    final String name;
    final Map<String, Object> data;

    NamedRecord(String name, Map<String, Object> data) {
        this.name = name;
        this.data = data;
    }
}
