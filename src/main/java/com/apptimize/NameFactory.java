/*
 * Maps an object to its class's simple name, or to "null" when the object is null.
 */
package com.apptimize;

/** Gives SDK objects a readable name for logs and tags. */
final class NameFactory {
    private NameFactory() {
    }

    static String nameOf(Object object) {
        return object == null ? "null" : object.getClass().getSimpleName();
    }
}
