/*
 * Wraps a list of attribute maps; the constructor copies the outer list, so later changes to the
 * caller's list don't show here, while the maps themselves are shared.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The attribute records that the SDK was set up with, handed to every targeting evaluation. */
final class AttributeRecords {
    private final List<Map<String, Object>> records;

    AttributeRecords(List<Map<String, Object>> records) {
        this.records = new ArrayList<Map<String, Object>>(records);
    }

    List<Map<String, Object>> getRecords() {
        return records;
    }
}
