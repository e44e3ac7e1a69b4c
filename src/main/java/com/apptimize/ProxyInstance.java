/*
 * The per-component endpoint of the cross-process mirror. Outgoing calls and checksums go through
 * the ProcessHub under this component's key. Incoming calls are run reflectively on the target,
 * using the registered method map. The target must implement SyncComponent, whose checksum lets
 * both sides compare state after each call.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/** One component's mirror across the app's processes: sends its state changes there and applies theirs here. */
class ProxyInstance {
    static final String TAG = ProxyInstance.class.getSimpleName();

    private final ProcessHub hub;
    private final String key;
    private final Object target;
    private final Map<String, Method> methods;

    ProxyInstance(ProcessHub hub, String key, Object target, Map<String, Method> methods) {
        this.hub = hub;
        this.key = key;
        this.target = target;
        this.methods = methods;
    }

    String getKey() {
        return key;
    }

    /** Sends a call of the registered method to the other processes, with the checksum of the state it leaves here. */
    void call(String method, long checksum, Object... args) {
        // Only sends. Nothing is invoked locally here, so the local change must already be applied
        // when the checksum is taken.
        hub.send(key, method, checksum, args);
    }

    /** Tells the other processes the checksum of this component's state. */
    void syncChecksum(long checksum) {
        hub.notifyChange(key, checksum);
    }

    /** Applies a call that another process sent; returns the checksum of the state it leaves here. */
    long applyRemote(String method, Object[] args) {
        Method m = methods.get(method);
        // An unknown method name is logged and skipped, not thrown.
        if (m == null) {
            Logger.warning(TAG, "no method " + method + " on " + key);
        } else {
            try {
                m.invoke(target, args);
            } catch (IllegalAccessException e) {
                Logger.errorForcedWithThrowable(TAG, method, e);
            } catch (InvocationTargetException e) {
                // Exceptions thrown by the target are unwrapped so the log shows their cause.
                // Neither kind of exception escapes.
                Logger.errorForcedWithThrowable(TAG, method, e.getCause());
            }
        }
        // Reached on every path, so the caller always gets the current checksum to compare, even
        // when the call failed.
        return getTarget().checksum();
    }

    SyncComponent getTarget() {
        // Cast on every call, so a target that is not a SyncComponent throws ClassCastException
        // here.
        return (SyncComponent) target;
    }
}
