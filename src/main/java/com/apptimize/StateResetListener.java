package com.apptimize;

class StateResetListener implements ResetHandler {

    final StateManager stateManager;

    private StateResetListener(StateManager stateManager) {
        this.stateManager = stateManager;
    }

    @Override
    public void onReset() {
        StateManager.access$4000(stateManager, false);
    }

    StateResetListener(StateManager stateManager, AccessMarker marker) {
        this(stateManager);
    }
}
