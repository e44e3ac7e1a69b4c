/*
 * Immutable holder of one int id, set at construction and read through getId.
 */
package com.apptimize;

/** One run of the SDK in this process; its id tells the file log's entries of different runs apart. */
final class SdkSession {
    private final int id;

    SdkSession(int id) {
        this.id = id;
    }

    int getId() {
        return id;
    }
}
