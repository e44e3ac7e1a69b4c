/*
 * Sends an Android message to the thread message handler's owner by its what code. Codes 1 to 6 go
 * to request, broadcast, acquire, register, release and stop, and any other code goes to the
 * handler's default.
 */
package com.apptimize;

import android.os.Message;

class MessageDispatchTask extends Task {

    final Message msg;
    final ThreadMessageHandler handler;

    MessageDispatchTask(ThreadMessageHandler handler, Message msg) {
        this.handler = handler;
        this.msg = msg;
    }

    @Override
    public void run() {
        // A non-zero mode lets each case fall through into the next one.
        int mode = ProcessHub.mode;
        // With mode zero, each code runs one handler. With a non-zero mode, code 3 for example
        // runs acquire, register, release, stop and then the default handler.
        switch (msg.what) {
            case 1:
                handler.owner.handleRequest(msg);
                if (mode == 0) {
                    break;
                }
            case 2:
                handler.owner.handleBroadcast(msg);
                if (mode == 0) {
                    break;
                }
            case 3:
                handler.owner.handleAcquire(msg);
                if (mode == 0) {
                    break;
                }
            case 4:
                handler.owner.handleRegister(msg);
                if (mode == 0) {
                    break;
                }
            case 5:
                handler.owner.handleRelease(msg);
                if (mode == 0) {
                    break;
                }
            case 6:
                // Unlike the other owner calls, stop takes no message.
                handler.owner.stop();
                if (mode == 0) {
                    break;
                }
            default:
                handler.handleDefault(msg);
        }
    }

}
