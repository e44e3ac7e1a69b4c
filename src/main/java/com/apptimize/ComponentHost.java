/*
 * Declares ten no-argument steps, from prepareHost to finishRefresh, for subclasses to implement;
 * the static flag is one value shared by every host.
 */
package com.apptimize;

/** A host whose parts ComponentRefreshTask sets up again, step by step. */
abstract class ComponentHost {
    static boolean flag;

    abstract void prepareHost();

    abstract void loadSettings();

    abstract void loadResources();

    abstract void bindComponents();

    abstract void registerHooks();

    abstract void registerListeners();

    abstract void restoreState();

    abstract void refreshState();

    abstract void applyState();

    abstract void finishRefresh();
}
