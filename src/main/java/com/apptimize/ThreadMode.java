/*
 * Plain three-value enum with no fields or behaviour of its own.
 */
package com.apptimize;

/** Where TaskScheduler runs posted work: on the caller, on its worker, or on the main thread. */
public enum ThreadMode {
    SYNC,
    ASYNC,
    MAIN_THREAD
}
