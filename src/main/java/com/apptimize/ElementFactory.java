/*
 * A static-only factory (its constructor is private) that wraps a ViewClassMap built from class,
 * position and key in a Condition.
 */
package com.apptimize;

/** Creates the path element of one view: its class and its position in the parent. */
final class ElementFactory {
    private ElementFactory() {
    }

    static Condition create(Class<?> viewClass, String key, Integer position) {
        // ViewClassMap takes position before key, the reverse of create's parameter order.
        return new Condition(new ViewClassMap(viewClass, position, key));
    }
}
