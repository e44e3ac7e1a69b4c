package com.apptimize;

/** Work handed to Environment2.runOnMainThread. */
interface MainThreadTask {
    void run();
}
