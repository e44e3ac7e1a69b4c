/*
 * Factory for a HandlerThread named after this class; create returns it already started, so its
 * Looper can be asked for right away.
 */
package com.apptimize;

import android.os.HandlerThread;

/** A started thread with its own Looper, for the handlers of the cross-process Messengers. */
class BackgroundLooper extends HandlerThread {
    private BackgroundLooper() {
        super(BackgroundLooper.class.getSimpleName());
    }

    static BackgroundLooper create() {
        BackgroundLooper looper = new BackgroundLooper();
        looper.start();
        return looper;
    }
}
