package com.apptimize;

import android.os.IBinder;

class MessengerBinderProvider extends ValueProvider3<IBinder> {

    final ApptimizeService service;

    MessengerBinderProvider(ApptimizeService service) {
        this.service = service;
    }

    @Override
    public IBinder get() {
        return service.messenger.getBinder();
    }
}
