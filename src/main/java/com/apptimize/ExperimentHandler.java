/*
 * Hands every message from the main process off the looper thread: each one is wrapped with this
 * handler in a HandlerMessageTask and given to TaskScheduler.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** The Handler behind a secondary process's Messenger: runs each message from the main process as a HandlerMessageTask. */
class ExperimentHandler extends Handler {
    final ProcessSyncClient owner;

    ExperimentHandler(ProcessSyncClient owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        TaskScheduler.execute(new HandlerMessageTask(this, msg));
    }

    /**
     * Lets HandlerMessageTask reach the base Handler behaviour, which the override above otherwise
     * hides.
     */
    void handleDefault(Message msg) {
        super.handleMessage(msg);
    }
}
