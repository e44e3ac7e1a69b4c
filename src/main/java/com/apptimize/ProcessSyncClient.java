/*
 * The client half of the cross-process link in a secondary process. bind starts the service
 * connection. onServiceConnected then sends a registration (code 4) carrying this pid, and every
 * outgoing message is queued in pending until the main process confirms with code 4. Incoming
 * messages are handled by an ExperimentHandler on the looper from BackgroundLooper.create(). Every
 * sent message carries this client's messenger as replyTo, so the main process knows where to
 * answer.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/** A secondary process's link to the main process's ApptimizeService: registers, sends its calls, applies the main's. */
class ProcessSyncClient extends MessengerHost implements ServiceConnection {
    static final String TAG = ProcessSyncClient.class.getSimpleName();

    /** Told whether this process got the lock it asked for. */
    interface Listener {
        void onForeground();

        void onBackground();
    }

    final ProcessHub hub;
    private final Context context;
    private final HttpConfig events;
    private final Messenger messenger;
    /**
     * Messages sent before registration is confirmed. The list is guarded by this object's monitor
     * and flushed in order by updateAppBackground.
     */
    private final List<Message> pending = new ArrayList<Message>();
    /**
     * Null until the service connects, and null again after a disconnect.
     */
    private Messenger server;
    /**
     * Becomes true only when the main process confirms registration. It is reset on disconnect, so
     * later sends queue again until the next confirmation.
     */
    private boolean registered;
    /**
     * Holds only the latest listener, so a second acquire replaces the first one's listener.
     */
    Listener listener;
    boolean disabled;

    ProcessSyncClient(ProcessHub hub, Context context, HttpConfig events) {
        this.hub = hub;
        this.context = context;
        this.events = events;
        this.messenger = new Messenger(new ExperimentHandler(this, BackgroundLooper.create().getLooper()));
    }

    void bind() {
        // BIND_AUTO_CREATE creates the service if it is not already running. The connection
        // callbacks arrive later, so nothing is sent here.
        context.bindService(new Intent(context, ApptimizeService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
        server = new Messenger(binder);
        // The registration goes out through sendNow rather than send. send would queue it until a
        // registration that could then never happen.
        register();
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        server = null;
        // With registered false, later sends queue in pending and go out after the next confirmed
        // registration.
        registered = false;
    }

    private void register() {
        Bundle data = new Bundle();
        data.putInt(ProcessSyncHandler.strings[7], android.os.Process.myPid());
        Message message = Message.obtain();
        message.what = 4;
        message.setData(data);
        sendNow(message);
    }

    /** Sends a message to the main process once registered; until then it waits. */
    synchronized void send(Message message) {
        // Synchronized together with updateAppBackground, so a message cannot be queued after the
        // flush and then be left behind.
        if (registered) {
            sendNow(message);
        } else {
            pending.add(message);
        }
    }

    // A call of this process's proxies: the main process applies it (code 1).
    @Override
    void handleRequest(Message message) {
        // Overwrites the message's what code before sending or queueing. The bundle built by
        // ProcessHub.send is kept as it is.
        message.what = 1;
        send(message);
    }

    // A message for every process: the main process relays it (code 2).
    @Override
    void handleBroadcast(Message message) {
        message.what = 2;
        send(message);
    }

    // The main process pushes its changes; a client has no other process to tell.
    @Override
    void notifyChange(String key, long checksum) {
    }

    @Override
    Messenger getMessenger() {
        return messenger;
    }

    /** Asks the main process for the lock {@code token}; the listener hears whether it was granted. */
    void acquire(int token, Listener listener) {
        // The listener is stored before the request leaves, so even a quick answer finds it.
        this.listener = listener;
        Message message = Message.obtain();
        message.what = 3;
        message.arg1 = token;
        send(message);
    }

    void release(int token) {
        Message message = Message.obtain();
        // Code 5 tells the main process to let go of the token. No listener is involved.
        message.what = 5;
        message.arg1 = token;
        send(message);
    }

    private void sendNow(Message message) {
        // Every outgoing message names this client's messenger as replyTo, which is where the main
        // process sends its answers.
        message.replyTo = messenger;
        try {
            server.send(message);
        } catch (RemoteException e) {
            // A failed send is logged with its code and dropped. It is not queued again.
            Logger.errorForcedWithThrowable(TAG, String.valueOf(message.what), e);
        }
    }

    // Code 4: the main process took the registration; what waited goes out now.
    synchronized void updateAppBackground() {
        // Sets registered first, under the same lock as send, then flushes in arrival order and
        // clears. No message is sent twice or lost in between.
        registered = true;
        for (Message message : pending) {
            sendNow(message);
        }
        pending.clear();
    }

    // Code 1: a component changed in the main process; when this process's copy differs, ask for the state again.
    void syncDeviceConfig(Message message) {
        Bundle data = message.getData();
        ProxyInstance proxy = hub.getProxy(data.getString(ProcessSyncHandler.strings[9]));
        // An unknown key is ignored. Otherwise the local component's checksum is compared with the
        // main process's, and only a difference triggers a new registration, which is how this
        // process asks for fresh state.
        if (proxy != null && proxy.getTarget().checksum() != data.getLong(ProcessSyncHandler.strings[8])) {
            synchronized (this) {
                register();
            }
        }
    }

    // Code 2: a call relayed from the main process; apply it here and report when the result differs from there.
    void resetConnectionFailures(Message message) {
        Bundle data = message.getData();
        // Unpacks the entries that ProcessHub.send packed, under the same keys.
        String key = data.getString(ProcessSyncHandler.strings[3]);
        String method = data.getString(ProcessSyncHandler.strings[5]);
        long checksum = data.getLong(ProcessSyncHandler.strings[0]);
        Object[] args = (Object[]) data.getSerializable(ProcessSyncHandler.strings[2]);
        ProxyInstance proxy = hub.getProxy(key);
        if (proxy == null) {
            Logger.warning(TAG, "no proxy " + key);
            return;
        }
        // applyRemote logs and skips an unknown method but still returns the local checksum, so
        // the comparison below runs either way.
        long mine = proxy.applyRemote(method, args);
        // Example: the main process sends checksum 42. If applying the call here leaves 41, a
        // CHECKSUM_MISMATCH event is reported with the call's details and this process's name.
        // Equal checksums report nothing.
        if (mine != checksum) {
            events.report(EventType.CHECKSUM_MISMATCH, new ProcessChecksumMap(
                    new MessageParams(null, key, method, args, checksum, mine), AppEnvironment.getProcessName(context)));
        }
    }
}
