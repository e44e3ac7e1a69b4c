/*
 * Holds a single static boolean that is false unless assigned elsewhere.
 */
package com.apptimize;

/** Flow guard of the SDK's control flow; it stays false. */
class LoopGuard {
    static boolean active = false;
}
