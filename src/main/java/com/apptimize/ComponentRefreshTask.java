/*
 * Refreshes a component host by calling its setup and state steps in one fixed order, from
 * prepareHost through finishRefresh.
 */
package com.apptimize;

class ComponentRefreshTask extends Task {

    final ComponentHost host;

    ComponentRefreshTask(ComponentHost host) {
        this.host = host;
    }

    @Override
    public void run() {
        // The host flag is read before any step runs, so a later flip is based on its value at the
        // start.
        boolean flag = ComponentHost.flag;
        host.prepareHost();
        host.loadSettings();
        host.loadResources();
        host.bindComponents();
        host.registerHooks();
        host.registerListeners();
        host.restoreState();
        host.refreshState();
        host.applyState();
        host.finishRefresh();
        if (Task.flag) {
            ComponentHost.flag = !flag;
        }
    }

}
