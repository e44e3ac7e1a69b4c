/*
 * Takes messages on the given looper and moves each one off that thread into a MessageDispatchTask
 * on TaskScheduler. The task can call back into handleDefault for plain Handler behaviour.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** The Handler behind ProcessSyncHandler's Messenger: runs each message from a process as a MessageDispatchTask. */
class ThreadMessageHandler extends Handler {
    final ProcessSyncHandler owner;

    ThreadMessageHandler(ProcessSyncHandler owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        TaskScheduler.execute(new MessageDispatchTask(this, msg));
    }

    void handleDefault(Message msg) {
        // Exposes Handler's default handling to the dispatch task, since super cannot be called
        // from outside.
        super.handleMessage(msg);
    }
}
