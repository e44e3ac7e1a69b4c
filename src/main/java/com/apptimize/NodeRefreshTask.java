/*
 * Task that, when run, calls refresh on the one ViewNode it was built with.
 */
package com.apptimize;

class NodeRefreshTask extends Task {
    final ViewNode node;
    final NodeRefresher outer;

    NodeRefreshTask(NodeRefresher outer, ViewNode node) {
        this.outer = outer;
        this.node = node;
    }

    @Override
    public void run() {
        node.refresh();
    }
}
