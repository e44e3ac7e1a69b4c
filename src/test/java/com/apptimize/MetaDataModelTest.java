/*
 * Parses served meta-data JSON with ExperimentAssignment.fromJson: a filter with a value under the
 * hidden key "" is rejected with a JSONException, while an empty filter parses and evaluates to
 * null.
 */
package com.apptimize;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Parsing the meta-data document as the server serves it. */
@RunWith(RobolectricTestRunner.class)
public class MetaDataModelTest {
    @Test
    public void servedRuleWithAHiddenKeyIsRefused() throws Exception {
        try {
            ExperimentAssignment.fromJson(new JSONObject("{generation: 1, filters: [{'': 'plan'}]}"), null);
            fail();
        } catch (JSONException expected) {
            // every value source reads key "": three sources at once
        }
        ExperimentAssignment meta = ExperimentAssignment.fromJson(new JSONObject("{generation: 1, filters: [{}]}"), null);
        // An empty filter has no value source, so evaluating it with null input returns null
        // instead of throwing.
        assertNull(meta.getFilters().get(0).evaluate(null));
    }
}
