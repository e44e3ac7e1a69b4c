package com.apptimize;

import java.util.Map;

/** A named record that the Store hands to its event log as a batch. */
final class f6 {
    final String name;
    final Map<String, Object> data;

    f6(String name, Map<String, Object> data) {
        this.name = name;
        this.data = data;
    }
}
