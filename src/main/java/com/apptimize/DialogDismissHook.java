/*
 * Runs after the hooked call and passes the hooked object (thisObject) as dismissed to every
 * DismissListener of the owning WindowDismissHooks.
 */
package com.apptimize;

/** Hook telling the DismissListeners that a dialog is dismissed. */
class DialogDismissHook extends MethodHook {
    private final WindowDismissHooks owner;

    DialogDismissHook(WindowDismissHooks owner) {
        this.owner = owner;
    }

    @Override
    void afterCall(Object thisObject, Object[] args) {
        for (DismissListener listener : owner.listeners) {
            listener.onWindowDismissed(thisObject);
        }
    }
}
