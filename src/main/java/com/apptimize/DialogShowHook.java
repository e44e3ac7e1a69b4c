/*
 * Runs after the hooked call and passes the hooked object as shown to every DismissListener of the
 * owning WindowDismissHooks, the same list DialogDismissHook uses.
 */
package com.apptimize;

/** Hook telling the DismissListeners that a dialog is shown. */
class DialogShowHook extends MethodHook {
    private final WindowDismissHooks owner;

    DialogShowHook(WindowDismissHooks owner) {
        this.owner = owner;
    }

    @Override
    void afterCall(Object thisObject, Object[] args) {
        for (DismissListener listener : owner.listeners) {
            listener.onWindowShown(thisObject);
        }
    }
}
