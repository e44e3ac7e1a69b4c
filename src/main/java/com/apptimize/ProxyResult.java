/*
 * Pairs a wrapped object's handler with its cross-process proxy.
 */
package com.apptimize;

/** What ProxyFactory builds: the wrapped object's handler and the proxy that sends its calls to the other processes. */
class ProxyResult {
    static final String TAG = ProxyResult.class.getSimpleName();

    private final MethodInvocationHandler handler;
    private final ProxyInstance proxy;

    ProxyResult(MethodInvocationHandler handler, ProxyInstance proxy) {
        this.handler = handler;
        this.proxy = proxy;
    }

    /** Asks the other processes to run the wrapped object's method {@code name} with {@code value}. */
    void put(String name, Object value) {
        // Sends ProcessFactory-named method ProxyFactory.names[0], the handler's current checksum,
        // and as arguments the name followed by a one-element array holding value.
        proxy.call(ProxyFactory.names[0], handler.checksum(), name, new Object[]{value});
    }
}
