/*
 * Wraps one object, which must implement SyncComponent, and keeps its reflective methods by name.
 * Every SyncComponent call is passed straight through to that object.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/** The target of a ProxyFactory's proxy: runs the wrapped object's method named by another process. */
class MethodInvocationHandler implements SyncComponent {
    private final Object target;
    private final Map<String, Method> methods;

    MethodInvocationHandler(Object target, Map<String, Method> methods) {
        this.target = target;
        this.methods = methods;
    }

    // Registered on the proxy: the one method other processes call, naming the wrapped method.
    private void invoke(String name, Object[] args) throws IllegalAccessException, InvocationTargetException {
        // Looks the method up by its name and invokes it on the wrapped target with the given
        // arguments.
        methods.get(name).invoke(target, args);
    }

    @Override
    public long checksum() {
        // The target must implement SyncComponent, or this cast and the ones below throw
        // ClassCastException.
        return ((SyncComponent) target).checksum();
    }

    @Override
    public void onPause() {
        ((SyncComponent) target).onPause();
    }

    @Override
    public void onResume() {
        ((SyncComponent) target).onResume();
    }

    @Override
    public void sync() {
        ((SyncComponent) target).sync();
    }
}
