/*
 * Parses one experiment variant from meta-data JSON and writes it back in the same shape. Its
 * alterations become the node's children, so a visitor's walk through accept and getChildren
 * reaches each VariantInfo below the variant.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The variant of one experiment that the meta data assigns to the user, with its alterations. */
public class AbVariant implements Node {
    private final long experimentId;
    private final String experimentName;
    private final String experimentType;
    private final long variantId;
    private final String variantName;
    private final String variantType;
    private final int cycle;
    private final Long enrollmentTime;
    private final List<VariantInfo> alterations;

    AbVariant(long experimentId, String experimentName, String experimentType, long variantId, String variantName,
              String variantType, int cycle, Long enrollmentTime, List<VariantInfo> alterations) {
        this.experimentId = experimentId;
        this.experimentName = experimentName;
        this.experimentType = experimentType;
        this.variantId = variantId;
        this.variantName = variantName;
        this.variantType = variantType;
        this.cycle = cycle;
        this.enrollmentTime = enrollmentTime;
        // unmodifiableList wraps rather than copies, so the list passed in must not change
        // afterwards.
        this.alterations = Collections.unmodifiableList(alterations);
    }

    public static AbVariant fromJson(JSONObject json, Config config) throws JSONException {
        List<VariantInfo> alterations = new ArrayList<VariantInfo>();
        // A missing "alterations" array leaves the variant with no alterations instead of failing.
        JSONArray array = json.optJSONArray("alterations");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                alterations.add(VariantInfo.fromJson(array.getJSONObject(i), config));
            }
        }
        // experimentId, experimentName, variantId and variantName are required, and
        // getLong/getString throw JSONException without them; the types default to null, the cycle
        // to -1 and enrolledAt to null.
        return new AbVariant(json.getLong("experimentId"), json.getString("experimentName"),
                json.optString("experimentType", null), json.getLong("variantId"), json.getString("variantName"),
                json.optString("variantType", null), json.optInt("cycle", -1),
                json.has("enrolledAt") ? json.getLong("enrolledAt") : null, alterations);
    }

    public JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (VariantInfo alteration : alterations) {
            array.put(alteration.getJson());
        }
        JSONObject json = new JSONObject().put("experimentId", experimentId).put("experimentName", experimentName)
                .put("variantId", variantId).put("variantName", variantName).put("cycle", cycle)
                .put("alterations", array);
        // putOpt skips nulls, so absent optional fields stay absent after a round trip; cycle is
        // always written, so -1 comes back as -1.
        json.putOpt("experimentType", experimentType).putOpt("variantType", variantType)
                .putOpt("enrolledAt", enrollmentTime);
        return json;
    }

    /**
     * Returns the primitive id boxed as a Long.
     */
    public Long getExperimentId() {
        return experimentId;
    }

    public String getExperimentName() {
        return experimentName;
    }

    public String getExperimentType() {
        return experimentType;
    }

    public long getVariantId() {
        return variantId;
    }

    public String getVariantName() {
        return variantName;
    }

    public String getVariantType() {
        return variantType;
    }

    /** The experiment's cycle the assignment belongs to; -1 when the experiment has none. */
    public int getCycle() {
        return cycle;
    }

    /** When the user was enrolled (epoch ms), or null. */
    public Long getEnrollmentTime() {
        return enrollmentTime;
    }

    @Override
    public boolean accept(AcceptFilter filter) {
        return filter.accept(this);
    }

    @Override
    public List<Node> getChildren() {
        // A fresh list on each call, so callers can change it without touching the alterations.
        return new ArrayList<Node>(alterations);
    }
}
