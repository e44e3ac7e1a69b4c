/*
 * Contract for nodes of the visual-binding tree: each exposes its resolved snapshot, its condition
 * path and its JSON form. collectInto and the skip set of apply fit together, so a set gathered
 * from one subtree can be passed to apply as skip.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** A node of the visual-binding tree: its resolved snapshot, its condition path, its dashboard JSON. */
interface BindingNode {
    BindingSnapshot getSnapshot();

    /** The condition path from the root to this node, in a new list the caller may extend. */
    List<Condition> getConditions();

    JSONObject toJson() throws JSONException;

    /** Adds every node beneath this one to the set. */
    void collectInto(Set<BindingNode> out);

    /** Writes the experiment values to the views beneath this node, except to the nodes in skip. */
    void apply(boolean force, Set<BindingNode> skip);
}
