/*
 * Builds an event property map that carries a user attribute code and its encoded value under two
 * fixed keys, ready to report as one user-attribute event.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * Event properties holding a user attribute code and its encoded value.
 */
class AttributeMap extends HashMap<String, Object> {
    final AttributeReporter reporter;
    final String code;
    final String attr;

    /**
     * Index 1 holds the key for the code and index 0 the key for the encoded value.
     */
    private final static String[] keys = new String[]{"".intern(), "".intern()};
    AttributeMap(AttributeReporter reporter, String code, String attr) {
        int sequence = Logger.sequence;
        this.reporter = reporter;
        this.code = code;
        this.attr = attr;

        this.put(AttributeMap.keys[1], code);
        this.put(AttributeMap.keys[0], attr);
        if (sequence != 0) {
            Task.flowToggle = !Task.flowToggle;
        }

    }
}
