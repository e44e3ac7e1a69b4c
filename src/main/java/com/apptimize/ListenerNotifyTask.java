/*
 * Fires the listeners of the holder's owner in order. When the build flag is set, only the first
 * listener fires before run returns.
 */
package com.apptimize;

class ListenerNotifyTask extends Task {

    final ListenerHolder holder;

    ListenerNotifyTask(ListenerHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        boolean flag = BuildFlags.flag;
        for (Listener listener : holder.owner.listeners) {
            listener.fire();
            if (flag) {
                return;
            }
        }
    }

}
