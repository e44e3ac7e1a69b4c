/*
 * Turns reporting off on the state manager whenever a reset is signalled.
 */
package com.apptimize;

class StateResetListener implements ResetHandler {

    final StateManager stateManager;

    private StateResetListener(StateManager stateManager) {
        this.stateManager = stateManager;
    }

    @Override
    public void onReset() {
        stateManager.setReporting(false);
    }

    StateResetListener(StateManager stateManager, AccessMarker marker) {
        this(stateManager);
    }
}
