/*
 * Sends an Android message to the experiment handler's owner by its what code. Code 1 syncs device
 * config, 2 resets connection failures, 4 updates the background state, 3 tells the listener about
 * foreground or background, and 5 disables Apptimize. Any other code goes to the handler's
 * default.
 */
package com.apptimize;

import android.os.Message;

class HandlerMessageTask extends Task {

    final Message msg;
    final ExperimentHandler handler;

    HandlerMessageTask(ExperimentHandler handler, Message msg) {
        this.handler = handler;
        this.msg = msg;
    }

    @Override
    public void run() {
        // A non-zero mode lets each case fall through into the next one.
        int mode = ProcessHub.mode;
        // Case 4 sits before case 3. With a non-zero mode, code 1 therefore runs every step from
        // the sync through the disable and then the default handler.
        switch (msg.what) {

            case 1: {
                handler.owner.syncDeviceConfig(msg);
                if (mode == 0) {
                    break;
                }
            }
            case 2: {
                handler.owner.resetConnectionFailures(msg);
                if (mode == 0) {
                    break;
                }
            }
            case 4: {
                handler.owner.updateAppBackground();
                if (mode == 0) {
                    break;
                }
            }
            case 3: {
                // When there is no listener, the task returns at once. This skips the disable step
                // and the default handler, even when earlier cases fell through.
                if (handler.owner.listener == null) {
                    return;
                }
                // A non-zero arg1 calls onForeground. With mode zero that is the only call;
                // otherwise onBackground follows right after it.
                if (msg.arg1 != 0) {
                    handler.owner.listener.onForeground();
                    if (mode == 0) {
                        break;
                    }
                }
                handler.owner.listener.onBackground();
                if (mode == 0) {
                    break;
                }
            }
            case 5: {
                // The owner's disabled flag is set before the global disable call.
                handler.owner.disabled = true;
                Apptimize.disable();
                if (mode == 0) {
                    break;
                }
            }
            default:
                handler.handleDefault(msg);
        }
    }

}
