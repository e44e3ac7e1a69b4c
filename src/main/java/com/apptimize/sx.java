package com.apptimize;

/** A registry that adjusts the counters registered with it. */
interface sx {
    void a(f2 counter);
}
