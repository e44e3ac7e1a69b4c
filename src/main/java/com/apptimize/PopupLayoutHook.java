/*
 * Runs after the layout call returns. It passes the popup to onWindowShown on every listener held
 * by the owning WindowDismissHooks, and it ignores the call's arguments.
 */
package com.apptimize;

/** Hook telling the DismissListeners that a popup window is laid out (shown or updated). */
class PopupLayoutHook extends MethodHook {
    private final WindowDismissHooks owner;

    PopupLayoutHook(WindowDismissHooks owner) {
        this.owner = owner;
    }

    @Override
    void afterCall(Object thisObject, Object[] args) {
        for (DismissListener listener : owner.listeners) {
            listener.onWindowShown(thisObject);
        }
    }
}
