/*
 * Final pair of a condition list and its ActionList, with both references stored as given, not
 * copied.
 */
package com.apptimize;

import java.util.List;

/** An action list narrowed to the part of its condition path that is still to match. */
class MatchCandidate {
    final List<Condition> path;
    final ActionList list;

    MatchCandidate(List<Condition> path, ActionList list) {
        this.path = path;
        this.list = list;
    }
}
