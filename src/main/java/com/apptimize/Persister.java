/*
 * A component that keeps its state on disk and writes it out when flush is called.
 */
package com.apptimize;

/** Something that keeps its state on disk and writes it out when asked. */
interface Persister {
    void flush();
}
