/*
 * Never instantiated, because its only constructor is private.
 */
package com.apptimize;

/** Marks the package-visible constructors that stand for an outer class creating its former inner class. */
final class AccessMarker {
    private AccessMarker() {
    }
}
