package com.apptimize;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for the method-hooking engine that the SDK runs inside (no package serves one). The SDK takes
 * the engine's controller around reflection and hook installation, so that no hook runs in between.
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
        if (controller.isHeldByCurrentThread()) {
            controller.unlock();
        }
    }

    /** Whether some thread holds the controller, with work of the engine still pending. */
    static boolean hasPendingTasks() {
        return controller.isLocked();
    }
}
