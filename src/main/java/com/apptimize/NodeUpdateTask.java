package com.apptimize;

class NodeUpdateTask extends Task {
    final ViewBinding2 node;
    final NodeUpdater outer;

    NodeUpdateTask(NodeUpdater outer, ViewBinding2 node) {
        this.outer = outer;
        this.node = node;
    }

    @Override
    public void run() {
        node.reloadChildren();
    }
}
