package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The meta-data document as the server serves it, kept (ConfigSource) and read back. */
@RunWith(RobolectricTestRunner.class)
public class MetaDataModelTest {
    // the first-commit parsers read their keys under "": a config needs {"": []}, a definition may be {}
    static final String DOCUMENT = "{generation: 7, configs: [{'': []}], experiments: [{}],"
            + " winners: [{experimentName: 'old', variantIds: [51]}],"
            + " variants: [{experimentId: 5, experimentName: 'checkout', variantId: 51, variantName: 'blue', cycle: 2,"
            + "  alterations: [{kind: 'test', key: 'checkout', method: 'blue', variantId: 51},"
            + "   {kind: 'variable', key: 'sizes', type: 'list', value: [1, 2], default: '[]', variantId: 51}]}]}";

    @Test
    public void keptMetaDataReadsBackAsServed() throws Exception {
        ExperimentAssignment served = ExperimentAssignment.fromJson(new JSONObject(DOCUMENT), null);
        ConfigSource kept = new ConfigSource("session", "hash", "etag1", 100L, served,
                new HashSet<Long>(Collections.singleton(51L)), 5L, true);
        kept.getForcedVariants().add(9L);

        ConfigSource back = ConfigSource.fromJson(new JSONObject(kept.getJson().toString()), null);
        assertEquals("hash", back.getKey());
        assertEquals("etag1", back.getTag());
        assertEquals(Cache.currentOrigin(), back.getOrigin());
        assertEquals(Collections.singleton(51L), back.getForcedVariants());
        ExperimentAssignment meta = (ExperimentAssignment) back.getNode();
        assertEquals(7, meta.getGeneration());
        assertEquals(3, meta.getChildren().size());
        assertEquals(1, meta.getExperimentConfigs().get(0).toPayload().getAttributes().size());

        AbVariant variant = meta.findVariant(5);
        assertEquals("blue", variant.getVariantName());
        assertEquals(2, variant.getCycle());
        assertNull(meta.findVariant(51));
        assertEquals("blue", ((TestRecord) variant.getChildren().get(0)).getMethodName());
        VariableValueRecord sizes = (VariableValueRecord) variant.getChildren().get(1);
        assertEquals(Arrays.asList(1, 2), sizes.getValue());
        assertEquals("[]", sizes.getValueString());
        VariableValueRecord copy = (VariableValueRecord) VariantInfo.fromJson(sizes.getJson(), null);
        assertEquals(sizes.getValue(), copy.getValue());

        // a variant of a winner group is recognised in the snapshot's values
        WinnerReference winner = meta.getWinnerGroups().iterator().next().getWinningVariants().iterator().next();
        assertTrue(Collections.<Object>singletonList(sizes).contains(winner));
    }

    @Test
    public void servedRuleWithAHiddenKeyIsRefused() throws Exception {
        try {
            ExperimentAssignment.fromJson(new JSONObject("{generation: 1, filters: [{'': 'plan'}]}"), null);
            fail();
        } catch (JSONException expected) {
            // every value source reads key "": three sources at once
        }
        ExperimentAssignment meta = ExperimentAssignment.fromJson(new JSONObject("{generation: 1, filters: [{}]}"), null);
        assertNull(meta.getFilters().get(0).evaluate(null));
    }

    @Test
    public void settingsMergeAndChecksumBytes() throws Exception {
        Map<String, String> templates = new HashMap<String, String>();
        templates.put("segments", "http://127.0.0.1/s");
        DefaultSettings pushed = DefaultSettings.fromJson(new JSONObject().put("urlTemplates", new JSONObject(templates)));
        DefaultSettingsBuilder builder = new DefaultSettingsBuilder(DefaultSettings.INITIAL);
        builder.merge(pushed);
        builder.merge(DefaultSettings.fromJson(new JSONObject().put("name", "n")));
        DefaultSettings merged = builder.build();
        assertEquals(templates, merged.getUrlTemplates());
        assertEquals(merged, DefaultSettings.fromJson(merged.toJson()));
        DefaultSettingsBuilder reset = new DefaultSettingsBuilder(merged);
        reset.merge(DefaultSettings.RESET);
        assertTrue(reset.build().getUrlTemplates().isEmpty());

        assertArrayEquals(ChecksumUtils.toBytes(new LinkedHashSet<String>(Arrays.asList("a", "b"))),
                ChecksumUtils.toBytes(new LinkedHashSet<String>(Arrays.asList("b", "a"))));
    }
}
