/*
 * Decides at startup how a process joins cross-process sync and, in the main process, answers
 * bound clients through Android's service binding. start must run first: in the main process it
 * installs a ProcessSyncHandler as the hub's host and then stores the hub in the static field,
 * which onCreate and onBind read to get the host's Messenger. Other processes get a
 * ProcessSyncClient that binds itself, and when there is no activity in another process every
 * process gets a no-op host.
 */
package com.apptimize;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

/** The main process's service that the app's other processes bind to reach its ProcessSyncHandler. */
public class ApptimizeService extends Service {
    // The main process's hub, whose host answers the bound processes.
    private static volatile ProcessHub hub;

    Messenger messenger;

    /** Picks how this process takes part: the server in the main process, a bound client elsewhere, none alone. */
    static void start(ProcessHub settings, Context context, HttpConfig events, boolean mainProcess) {
        // Checked first, so with no activity in another process even the main process gets the
        // no-op host, hub stays unset and onBind returns null.
        if (!AppEnvironment.hasActivityInOtherProcess(context)) {
            settings.setHost(new NoOpMessengerHost(), mainProcess);
        } else if (mainProcess) {
            settings.setHost(new ProcessSyncHandler(settings, context, events), true);
            // Written after setHost; because hub is volatile, a thread that sees it non-null also
            // sees the host already installed.
            hub = settings;
        } else {
            ProcessSyncClient client = new ProcessSyncClient(settings, context, events);
            settings.setHost(client, false);
            client.bind();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Android may create and bind the service before this process's setup has set the hub: no answer until then
        if (hub != null) {
            messenger = hub.getHost().getMessenger();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (hub == null) {
            return null;
        }
        // Read again on every bind, since hub may have been set after onCreate ran and left
        // messenger null.
        messenger = hub.getHost().getMessenger();
        return new MessengerBinderProvider(this).get();
    }
}
