package com.apptimize;

import android.annotation.SuppressLint;
import android.os.StrictMode;

/**
 * Collection of Strict Mode policies.
 */
class StrictModePolicies {
    /**
     * Returns a thread policy that permits unbuffered I/O.
     * @return the thread policy
     */
    @SuppressLint("NewApi")
    public static StrictMode.ThreadPolicy createThreadPolicy() {
        return new StrictMode.ThreadPolicy.Builder().permitUnbufferedIo().build();
    }
}
