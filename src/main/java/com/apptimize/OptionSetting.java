/*
 * A two-valued flag type whose constants carry no data.
 */
package com.apptimize;

/** A two-state setting of StateFlags. */
enum OptionSetting {
    ENABLED,
    DISABLED
}
