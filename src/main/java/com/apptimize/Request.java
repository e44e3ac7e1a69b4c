/*
 * An Entry of kind "event", built from the data of a RequestBuilder.
 */
package com.apptimize;

/** An entry for a named event with its data (built by a RequestBuilder). */
class Request extends Entry {
    Request(RequestBuilder<?> builder) {
        super("event", builder);
    }
}
