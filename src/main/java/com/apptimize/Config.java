/*
 * Holds the objects one process of the SDK shares. The event sink and the request and response
 * helpers are passed in. A hub, a clock, an executor driven by that clock, and a session keyed by
 * this process's id are created together with the Config. It also keeps the stack-caching switch,
 * whose listeners run whenever caching is turned off.
 */
package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The SDK's context: its event sink, server settings, cross-process hub and clock. */
public class Config {
    private final HttpConfig events;
    private final ConfigRequest request;
    private final ConfigResponse response;
    private final ProcessHub settings = new ProcessHub();
    private final Clock clock = new Clock();
    private final Executor executor = new Executor("SdkExecutor", clock);
    private final SdkSession session = new SdkSession(android.os.Process.myPid());
    // Told when call-stack caching ends, so that cached stacks are dropped.
    private final List<Runnable> stackCacheListeners = new CopyOnWriteArrayList<Runnable>();
    /**
     * Volatile, so a change made on one thread is seen by checks on other threads without locking.
     */
    private volatile boolean cacheStack = false;

    Config(HttpConfig events, ConfigRequest request, ConfigResponse response) {
        this.events = events;
        this.request = request;
        this.response = response;
    }

    HttpConfig getEvents() {
        return events;
    }

    ConfigRequest getRequest() {
        return request;
    }

    ConfigResponse getResponse() {
        return response;
    }

    ProcessHub getHub() {
        return settings;
    }

    Clock getClock() {
        return clock;
    }

    Executor getExecutor() {
        return executor;
    }

    SdkSession getSession() {
        return session;
    }

    void addListener(Runnable stackCacheListener) {
        stackCacheListeners.add(stackCacheListener);
    }

    /** Whether CallStackChecker may reuse a thread's stack trace between checks. */
    boolean shouldCacheStack() {
        return cacheStack;
    }

    void setCacheStack(boolean cacheStack) {
        this.cacheStack = cacheStack;
        // Listeners run on every call that sets false, even if caching was already off, and
        // setting true notifies no one. The copy-on-write list lets a listener be added while this
        // loop is iterating.
        if (!cacheStack) {
            for (Runnable listener : stackCacheListeners) {
                listener.run();
            }
        }
    }
}
