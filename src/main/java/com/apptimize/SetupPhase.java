/*
 * Single-constant enum naming the meta data timeout phase.
 */
package com.apptimize;

/** Phases of the SDK's setup that the facade arms timers for. */
enum SetupPhase {
    METADATA_TIMEOUT
}
