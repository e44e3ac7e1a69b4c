/*
 * Tags a snapshot with its source. The constants carry no data.
 */
package com.apptimize;

/** Where a snapshot came from: this process's apply, or a mirror of another process's. */
enum OtherProcessCallback {
    LOCAL,
    OTHER_PROCESS
}
