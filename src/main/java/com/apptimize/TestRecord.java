/*
 * Stores which method of the app's test object a code-block test runs, and writes it as JSON with
 * kind "test" and the method name so VariantInfo.fromJson can read it back.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A code-block alteration: the method of the app's test object to run for the test named by the key. */
public class TestRecord extends VariantInfo {
    /**
     * Kind tag that writeFields writes and VariantInfo.fromJson matches to rebuild a TestRecord.
     */
    static final String KIND = "test";

    private final String methodName;

    public TestRecord(String testName, String methodName, boolean overridden, Long experimentId, Long variantId) {
        super(testName, overridden, experimentId, variantId);
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }

    @Override
    public String getType() {
        return KIND;
    }

    @Override
    public Object getValue() {
        // The method name is also the generic value, so getValue and getMethodName always agree.
        return methodName;
    }

    @Override
    void writeFields(JSONObject json) throws JSONException {
        // Adds only the subclass fields; VariantInfo.getJson has already written the key, the
        // overridden flag and the ids.
        json.put("kind", KIND).put("method", methodName);
    }

    @Override
    public boolean accept(AcceptFilter filter) {
        // Double dispatch: calls the filter's TestRecord overload, not its VariantInfo one.
        return filter.accept(this);
    }
}
