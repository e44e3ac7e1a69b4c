/*
 * Has no members and a private constructor, so it is never instantiated and serves only as a class
 * reference.
 */
package com.apptimize;

/**
 * Stand-in for the hooking engine's entry class (no package serves the engine): frames under this name on a
 * call stack belong to the engine, not to the app, so CallStackChecker passes over them.
 */
final class EntryPoint {
    private EntryPoint() {
    }
}
