/*
 * Wraps wall-clock and since-boot time readings; the realtime and monotonic methods return the
 * same elapsed-since-boot value.
 */
package com.apptimize;

import android.os.SystemClock;

public class Clock {
    public long wallTimeMillis() {
        return System.currentTimeMillis();
    }

    public long realtimeMillis() {
        return SystemClock.elapsedRealtime();
    }

    public long monotonicMillis() {
        return SystemClock.elapsedRealtime();
    }
}
