/*
 * Runs after the dismiss call returns. It passes the popup to onWindowDismissed on every listener
 * held by the owning WindowDismissHooks, and it ignores the call's arguments.
 */
package com.apptimize;

/** Hook telling the DismissListeners that a popup window is dismissed. */
class PopupDismissHook extends MethodHook {
    private final WindowDismissHooks owner;

    PopupDismissHook(WindowDismissHooks owner) {
        this.owner = owner;
    }

    @Override
    void afterCall(Object thisObject, Object[] args) {
        for (DismissListener listener : owner.listeners) {
            listener.onWindowDismissed(thisObject);
        }
    }
}
