/*
 * A fluent builder. It collects methods by key, lets the class name be overridden, and build then
 * creates the proxy and registers it with the hub. The class name becomes the proxy's key and
 * defaults to the target's runtime class name.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** Builds a ProxyInstance: the methods of a target that the app's other processes may call, by key. */
class ProxyBuilder {
    private final Object target;
    private String className;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    ProxyBuilder(Object target) {
        this.target = target;
        this.className = target.getClass().getName();
    }

    ProxyBuilder setClassName(String className) {
        this.className = className;
        return this;
    }

    ProxyBuilder register(String key, Method method) {
        // Made accessible here, so later reflective calls made for another process's request can
        // reach non-public methods.
        method.setAccessible(true);
        // A repeated key replaces the earlier method.
        methods.put(key, method);
        return this;
    }

    ProxyInstance build(ProcessHub hub) {
        // The proxy gets this builder's map itself, not a copy, so registering after build still
        // changes the built proxy.
        ProxyInstance proxy = new ProxyInstance(hub, className, target, methods);
        hub.addProxy(proxy);
        return proxy;
    }
}
