/*
 * A HashMap preloaded with one entry that also keeps a reference to a Store; the field plays no
 * part in HashMap's equals or hashCode.
 */
package com.apptimize;

import java.util.HashMap;

/** A one-attribute map, the form in which the Store sets a single attribute. */
final class SingleAttributeMap extends HashMap<String, Object> {
    final Store store;

    SingleAttributeMap(Store store, String name, Object value) {
        this.store = store;
        put(name, value);
    }
}
