package com.apptimize;

class NodeRefreshTask extends Task {
    final ViewBinding2 node;
    final NodeRefresher outer;

    NodeRefreshTask(NodeRefresher outer, ViewBinding2 node) {
        this.outer = outer;
        this.node = node;
    }

    @Override
    public void run() {
        node.refresh();
    }
}
