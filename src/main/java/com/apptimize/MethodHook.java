/*
 * Base type for hooks that react once a hooked framework method has returned.
 */
package com.apptimize;

/** A hook on a framework method: the hooking engine calls it after the hooked method ran on thisObject. */
abstract class MethodHook {
    abstract void afterCall(Object thisObject, Object[] args);
}
