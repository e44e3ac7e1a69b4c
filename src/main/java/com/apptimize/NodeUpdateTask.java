/*
 * Task that, when run, makes the one ViewNode it was built with reload its children.
 */
package com.apptimize;

class NodeUpdateTask extends Task {
    final ViewNode node;
    final NodeUpdater outer;

    NodeUpdateTask(NodeUpdater outer, ViewNode node) {
        this.outer = outer;
        this.node = node;
    }

    @Override
    public void run() {
        node.reloadChildren();
    }
}
