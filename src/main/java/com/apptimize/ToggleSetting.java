/*
 * Plain two-value enum with no fields or behaviour of its own.
 */
package com.apptimize;

/** A two-state setting of StateFlags. */
enum ToggleSetting {
    ENABLED,
    DISABLED
}
