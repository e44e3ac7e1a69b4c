/*
 * Orders match candidates by the integer specificity each has in a supplied map, lowest first.
 */
package com.apptimize;

import java.util.Comparator;
import java.util.Map;

class MatchSpecificityComparator implements Comparator<MatchCandidate> {

    final BindingSnapshot snapshot;
    final Map matchSpecificities;

    public int compare(MatchCandidate x, MatchCandidate y) {
        Integer xIntVal = (Integer) matchSpecificities.get(x);
        Integer yIntVal = (Integer) matchSpecificities.get(y);

        // If either candidate is missing from the map, this throws NullPointerException.
        return xIntVal.compareTo(yIntVal);
    }

    MatchSpecificityComparator(final BindingSnapshot snapshot, final Map specificities) {
        this.snapshot = snapshot;
        this.matchSpecificities = specificities;
    }

}
