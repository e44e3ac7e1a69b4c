/*
 * Single-method contract for registering an EventCallback.
 */
package com.apptimize;

/** A source of events that an EventCallback registers with to be told of them. */
interface ListenerRegistry {
    void register(EventCallback callback);
}
