/*
 * Parses one experiment's winner entry: a required "experimentName" and an optional "variantIds"
 * array, which becomes a list of WinnerReferences.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** An experiment whose winner was selected, with the winning variants. */
public class WinnerGroup {
    private final String experimentName;
    private final List<WinnerReference> winningVariants;

    private WinnerGroup(String experimentName, List<WinnerReference> winningVariants) {
        this.experimentName = experimentName;
        this.winningVariants = winningVariants;
    }

    static WinnerGroup fromJson(JSONObject json) throws JSONException {
        // Stays null when "variantIds" is absent, so callers must tell "no list" from an empty
        // one; [] gives an empty list.
        List<WinnerReference> winners = null;
        JSONArray ids = json.optJSONArray("variantIds");
        if (ids != null) {
            winners = new ArrayList<WinnerReference>();
            for (int i = 0; i < ids.length(); i++) {
                // getLong throws for an element that cannot be read as a long, which fails the
                // whole entry.
                winners.add(new WinnerReference(ids.getLong(i)));
            }
        }
        return new WinnerGroup(json.getString("experimentName"), winners);
    }

    public String getExperimentName() {
        return experimentName;
    }

    /** The winning variants, or null when the meta data names none. */
    public Iterable<WinnerReference> getWinningVariants() {
        // Returns the internal list itself, not a copy.
        return winningVariants;
    }
}
