/*
 * Supplies the binder of the given service's messenger, read from the service on each call.
 */
package com.apptimize;

import android.os.IBinder;

class MessengerBinderProvider extends TaggedProvider<IBinder> {

    final ApptimizeService service;

    MessengerBinderProvider(ApptimizeService service) {
        this.service = service;
    }

    @Override
    public IBinder get() {
        return service.messenger.getBinder();
    }
}
