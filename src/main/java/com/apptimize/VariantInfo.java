/*
 * Base of the per-key alterations: it stores the key, the override flag and optional experiment
 * and variant ids. getJson writes those fields and then has the subclass add its kind and fields
 * through writeFields. fromJson does the reverse: it reads the shared fields and picks TestRecord
 * or VariableValueRecord by the "kind" string. As a Node it is always a leaf.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An alteration an enrolled variant makes: the value the app gets for a key (a code block's method, a dynamic
 * variable's value). Snapshots map keys to these.
 */
public abstract class VariantInfo implements Node {
    // Flow guard of the SDK's control flow; it stays 0.
    static int loopGuard = 0;

    private final String key;
    private final boolean overridden;
    private final Long experimentId;
    private final Long variantId;

    VariantInfo(String key, boolean overridden, Long experimentId, Long variantId) {
        this.key = key;
        this.overridden = overridden;
        this.experimentId = experimentId;
        this.variantId = variantId;
    }

    /** The name the app asks for (a test or variable name). */
    public String getKey() {
        return key;
    }

    /** The kind of value (for a variable: its type). */
    public abstract String getType();

    public abstract Object getValue();

    /** True when the app must use its own default instead of this value. */
    public boolean isOverridden() {
        return overridden;
    }

    /**
     * Null when the JSON had no "variantId"; WinnerReference never matches such an alteration.
     */
    public Long getVariantId() {
        return variantId;
    }

    /** The JSON of this alteration, as fromJson reads it. */
    public JSONObject getJson() throws JSONException {
        // The ids are written only when non-null, so fromJson, which checks has(), restores a
        // missing id as null.
        JSONObject json = new JSONObject().put("key", key).put("overridden", overridden);
        if (experimentId != null) {
            json.put("experimentId", experimentId);
        }
        if (variantId != null) {
            json.put("variantId", variantId);
        }
        writeFields(json);
        return json;
    }

    abstract void writeFields(JSONObject json) throws JSONException;

    /** Reads an alteration of the kind its "kind" names ("test" or "variable"). */
    public static VariantInfo fromJson(JSONObject json, Config config) throws JSONException {
        String kind = json.getString("kind");
        String key = json.getString("key");
        // A missing "overridden" reads as false; getJson always writes it.
        boolean overridden = json.optBoolean("overridden", false);
        Long experimentId = json.has("experimentId") ? json.getLong("experimentId") : null;
        Long variantId = json.has("variantId") ? json.getLong("variantId") : null;
        // Example: {"kind":"test","key":"t","method":"m"} gives a TestRecord with overridden false
        // and both ids null.
        if (TestRecord.KIND.equals(kind)) {
            return new TestRecord(key, json.getString("method"), overridden, experimentId, variantId);
        }
        if (VariableValueRecord.KIND.equals(kind)) {
            return new VariableValueRecord(key, json.getString("type"), JsonMaps.toJava(json.opt("value")),
                    json.optString("default", null), overridden, experimentId, variantId);
        }
        // Any other kind string fails; a missing "kind" has already thrown in getString.
        throw new JSONException("Unknown alteration kind " + kind);
    }

    @Override
    public List<Node> getChildren() {
        return Collections.emptyList();
    }
}
