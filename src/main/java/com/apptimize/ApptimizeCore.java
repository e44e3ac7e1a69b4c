/*
 * Keeps a reentrant controller lock and a table of method hooks keyed by the hooked Method.
 * isControllerReady blocks until the calling thread holds the controller and always returns true;
 * each call must be matched by a releaseController from the same thread, because a reentrant hold
 * is released one level at a time. hookIfAbsent keeps the first hook recorded for a method.
 * callHooks looks the hook up under the class monitor and runs it with the method's receiver and
 * arguments.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for the method-hooking engine that the SDK runs inside (no package serves one). The SDK takes
 * the engine's controller around reflection and hook installation, so that no hook runs in between.
 * This stand-in installs nothing: it records each hook by its method, and callHooks runs them as the
 * engine would after the hooked method ran.
 */
final class ApptimizeCore {
    private static final ReentrantLock controller = new ReentrantLock();

    private ApptimizeCore() {
    }

    /** Takes the engine's controller for the calling thread; release it with releaseController(). */
    static boolean isControllerReady() {
        controller.lock();
        return true;
    }

    static void releaseController() {
        // A thread that doesn't hold the controller is ignored, not failed with
        // IllegalMonitorStateException.
        if (controller.isHeldByCurrentThread()) {
            controller.unlock();
        }
    }

    private static final Map<Method, MethodHook> hooks = new HashMap<Method, MethodHook>();

    static synchronized void hookIfAbsent(Method target, MethodHook hook) {
        // A later hook for the same method is dropped, so the first one recorded stays in effect.
        if (!hooks.containsKey(target)) {
            hooks.put(target, hook);
        }
    }

    /** Runs the hook recorded for the method, as the engine does after the method ran on thisObject. */
    static void callHooks(Method target, Object thisObject, Object... args) {
        MethodHook hook;
        synchronized (ApptimizeCore.class) {
            hook = hooks.get(target);
        }
        // The hook runs outside the class monitor; a method without a hook is a no-op.
        if (hook != null) {
            hook.afterCall(thisObject, args);
        }
    }
}
