/*
 * A tree node in a visitor scheme: accept dispatches to the filter, and getChildren gives the
 * subtree to walk.
 */
package com.apptimize;

import java.util.List;

/** A node of the meta-data tree that the filters of the apply visit. */
public interface Node {
    /** Hands this node to the filter's overload for its type; the filter's answer. */
    boolean accept(AcceptFilter filter);

    List<Node> getChildren();
}
