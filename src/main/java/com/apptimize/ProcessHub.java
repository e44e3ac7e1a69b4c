/*
 * Per-process hub of the cross-process sync. It holds the on/off flag, a registry of proxies by
 * key, and the current MessengerHost. Outgoing proxy calls are packed into a Bundle. A secondary
 * process hands them to the host as a request. In the main process they reach the host's
 * handleBroadcast through the TaskScheduler. Until setHost runs, the host is a no-op and the
 * process counts as the main one.
 */
package com.apptimize;

import android.os.Bundle;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/** The SDK's cross-process hub: whether the SDK is on in this process, its proxies by key, and the link to the other processes. */
class ProcessHub {
    // Flow guards of the SDK's control flow; they stay 0.
    static int mode = 0;
    static int apptimizeTest = 0;

    /**
     * Volatile, so a flag set on one thread is seen by readers on other threads without locking.
     */
    private volatile boolean enabled = false;
    /**
     * Guarded by this object's monitor through addProxy and getProxy. A second proxy with the same
     * key replaces the first.
     */
    private final Map<String, ProxyInstance> proxies = new HashMap<String, ProxyInstance>();
    // ProcessSyncHandler in the main process, ProcessSyncClient in another, NoOpMessengerHost for a one-process app.
    private MessengerHost host = new NoOpMessengerHost();
    /**
     * Defaults to true, so before setHost the process acts as the main one.
     */
    private boolean mainProcess = true;

    boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Runs SDK work that must be done before the caller goes on (inline, on the caller's thread). */
    void execute(Runnable task) {
        // Runs synchronously, so any exception from the task reaches the caller.
        task.run();
    }

    /** Sets the link to the other processes; ApptimizeService.start picks it. */
    void setHost(MessengerHost host, boolean mainProcess) {
        this.host = host;
        this.mainProcess = mainProcess;
    }

    MessengerHost getHost() {
        return host;
    }

    /** Outside the main process images are not downloaded here: they come from the main process. */
    boolean isSimulated() {
        return !mainProcess;
    }

    /** The main process keeps every image the dashboard sends, for the other processes. */
    boolean storesAllResponses() {
        return mainProcess;
    }

    /** Work that only the main process may do calls this first. */
    void verify() {
        if (!mainProcess) {
            throw new IllegalStateException(ProcessHub.class.getSimpleName());
        }
    }

    synchronized void addProxy(ProxyInstance proxy) {
        proxies.put(proxy.getKey(), proxy);
    }

    synchronized ProxyInstance getProxy(String key) {
        return proxies.get(key);
    }

    /**
     * Sends a proxy call under ProcessSyncHandler's keys: the main process relays it to every other process,
     * another process sends it to the main process as a request.
     */
    void send(String key, String method, long checksum, Object[] args) {
        // Packs the key, method, checksum, arguments (as a serializable array) and the sender's
        // pid under ProcessSyncHandler's shared keys, so both sides read the same entries.
        Bundle data = new Bundle();
        data.putString(ProcessSyncHandler.strings[3], key);
        data.putString(ProcessSyncHandler.strings[5], method);
        data.putLong(ProcessSyncHandler.strings[0], checksum);
        data.putSerializable(ProcessSyncHandler.strings[2], args);
        data.putInt(ProcessSyncHandler.strings[4], android.os.Process.myPid());
        final Message message = Message.obtain();
        message.setData(data);
        // In a secondary process, the host's handleRequest runs immediately on the caller's
        // thread.
        if (!mainProcess) {
            host.handleRequest(message);
            return;
        }
        // Under the scheduler's exclusion, like the messages the host's own thread handles.
        TaskScheduler.execute(new Task() {
            @Override
            public void run() {
                host.handleBroadcast(message);
            }
        });
    }

    void notifyChange(final String key, final long checksum) {
        // Goes through the TaskScheduler in both kinds of process. In a secondary process the host
        // is the client, whose notifyChange does nothing.
        TaskScheduler.execute(new Task() {
            @Override
            public void run() {
                host.notifyChange(key, checksum);
            }
        });
    }
}
