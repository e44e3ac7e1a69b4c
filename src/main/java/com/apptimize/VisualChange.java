/*
 * Wraps one ActionList read from a definition's JSON; toJson delegates to it, and toPayload hands
 * out the same list rather than a copy. As a Node it is a leaf and dispatches to the filter's
 * VisualChange overload.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A visual change of an experiment definition: attributes set on the views a Condition path selects. */
public class VisualChange implements Node {
    private final ActionList action;

    private VisualChange(ActionList action) {
        this.action = action;
    }

    public static VisualChange fromJson(JSONObject json, Config config) throws JSONException {
        return new VisualChange(ActionList.fromJson(json));
    }

    public JSONObject toJson() throws JSONException {
        return action.toJson();
    }

    /** The action list this change adds to a snapshot. */
    public ActionList toPayload() {
        return action;
    }

    @Override
    public boolean accept(AcceptFilter filter) {
        return filter.accept(this);
    }

    @Override
    public List<Node> getChildren() {
        return Collections.emptyList();
    }
}
