/*
 * Builds a SyncManager over database-backed stores and a FeatureFlagManager. It pushes hand-built
 * meta data through updateState with a session whose only attribute is plan, then reads back flag
 * values and the snapshot's enrollment. The apply helper is the single entry point, so each test
 * calls it once per plan value and checks what the same meta data yields for that user. The model
 * classes have private constructors and hidden JSON keys, so build makes them by reflection rather
 * than from JSON.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Meta data applied through SyncManager (targeting, flags, enrollment) into its snapshot. */
@RunWith(RobolectricTestRunner.class)
public class MetaDataApplyTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final HttpConfig events = new HttpConfig();
    private final Config config = new Config(events, new ConfigRequest(), new ConfigResponse(events));
    /**
     * Must stay above sync: field initializers run in order, and newSyncManager, called from
     * sync's initializer, passes this field; declared below, it would pass null.
     */
    private final FeatureFlagManager flags = new FeatureFlagManager(new TaskExecutor(), config);
    private final SyncManager sync = newSyncManager();

    private SyncManager newSyncManager() {
        DataManager data = new DataManager(config);
        // The meta-data and local meta-data databases are lazy providers on the shared thread
        // pool, and the same db is given to both MetaDataStore and SyncManager.
        DatabaseHolder db = new LazyDatabaseProvider(context, DbType.META_DATA, ThreadPools.threadPool);
        return new SyncManager(new MetaDataStore(db, config, false), db,
                new LazyDatabaseProvider(context, DbType.LOCAL_META_DATA, ThreadPools.threadPool),
                Collections.<ImageLoadListener>emptyList(), null, new ConfigStore(config, "app"), flags,
                "app", "user", "session", config, data.getIdentityProvider());
    }

    private void apply(ExperimentAssignment meta, String plan) {
        // The session's attributes hold only plan, which the targeting condition compares with
        // "pro".
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("plan", plan);
        SessionState state = new SessionState(new SessionConfig(attributes), Collections.<String, Object>emptyMap(),
                Collections.<String, Object>emptyMap(), Collections.<String, Boolean>emptyMap(),
                Collections.<Map<String, Object>>emptyList(), Collections.<String, java.util.Set<String>>emptyMap(),
                DefaultSettings.INITIAL, 0);
        // Every apply passes the same hash and etag with empty results, so only the session's plan
        // differs between calls.
        sync.updateState(meta, "hash", "etag", true, new ResultsV3(new HashMap<Long, ExperimentResult>(),
                new ArrayList<ExperimentResult>(), 0L), Collections.<Long>emptySet(), state, null);
    }

    /** TargetingCondition, RuleSet and ExperimentAssignment have private constructors, and their JSON keys are hidden (""). */
    private static Object build(Class<?> type, Object... args) throws Exception {
        // Starts from the first declared constructor and switches to any whose parameter count
        // equals the argument count; with two arguments, a two-parameter constructor is picked.
        Constructor<?> constructor = type.getDeclaredConstructors()[0];
        for (Constructor<?> c : type.getDeclaredConstructors()) {
            if (c.getParameterTypes().length == args.length) {
                constructor = c;
            }
        }
        // Needed because these constructors are private; without it newInstance throws
        // IllegalAccessException.
        constructor.setAccessible(true);
        return constructor.newInstance(args);
    }

    private TargetingCondition planIsPro() throws Exception {
        // An equality condition that holds when the plan attribute equals "pro".
        return (TargetingCondition) build(TargetingCondition.class, ConditionType.EQUALITY, new AttributeCriterion("plan"),
                Operator.EQUALS, "pro", config);
    }

    private static AbVariant variant(long experimentId, String name, VariantInfo... alterations) {
        // Ids derive from the experiment: variant(2, "Banner") gets variant id 20 and the name
        // "Banner-b".
        return new AbVariant(experimentId, name, null, experimentId * 10, name + "-b", null, -1, null,
                Arrays.asList(alterations));
    }

    private static ExperimentAssignment assignment(List<ExperimentDefinition> definitions, List<AbVariant> variants,
                                                   List<FeatureFlag> flagList) throws Exception {
        // Generation 3 is given both in the JSON and as an argument, and every list except
        // definitions, variants and flags is empty.
        return (ExperimentAssignment) build(ExperimentAssignment.class, new JSONObject("{\"generation\":3}"), 3,
                Collections.emptyList(), Collections.emptyList(), definitions, Collections.emptyList(),
                variants, flagList, Collections.emptyList());
    }

    @Test
    public void aFeatureFlagReadsOnForAMatchingUserAndOffOtherwise() throws Exception {
        ExperimentAssignment meta = assignment(Collections.<ExperimentDefinition>emptyList(),
                Collections.<AbVariant>emptyList(),
                Collections.singletonList(new FeatureFlag("dark_mode", Collections.singletonList(planIsPro()), false)));

        apply(meta, "pro");
        // Flags reflect the last apply: with pro the condition holds and the flag is on; with free
        // it is off.
        assertEquals(Boolean.TRUE, flags.getFlags().get("dark_mode"));
        apply(meta, "free");
        assertEquals(Boolean.FALSE, flags.getFlags().get("dark_mode"));
    }

    @Test
    public void aStickyFlagStaysOnOnceOn() throws Exception {
        ExperimentAssignment meta = assignment(Collections.<ExperimentDefinition>emptyList(),
                Collections.<AbVariant>emptyList(),
                Collections.singletonList(new FeatureFlag("beta", Collections.singletonList(planIsPro()), true)));

        // The last FeatureFlag argument is true here; once the flag is on for pro, the free apply
        // leaves it on.
        apply(meta, "pro");
        apply(meta, "free");
        assertEquals(Boolean.TRUE, flags.getFlags().get("beta"));
    }

    @Test
    public void anExperimentTargetedOnAnAttributeEnrollsOnlyWhenTheAttributeMatches() throws Exception {
        // The record is tied to experiment 2 and variant 20, the ids that variant(2, "Banner",
        // ...) produces.
        VariantInfo banner = new VariableValueRecord("banner", "string", "big", null, false, 2L, 20L);
        // The definition's rule set holds planIsPro, so enrollment depends on the plan.
        ExperimentDefinition targeted = (ExperimentDefinition) build(ExperimentDefinition.class, ItemList.empty(),
                build(RuleSet.class, Collections.singletonList(planIsPro()), Collections.emptyList()),
                Metadata.fromJson(new JSONObject(), config), Collections.singletonList(variant(2, "Banner", banner)),
                Collections.emptyList(), null);
        ExperimentAssignment meta = assignment(Collections.singletonList(targeted),
                Collections.<AbVariant>emptyList(), Collections.<FeatureFlag>emptyList());

        apply(meta, "free");
        // For free nothing is enrolled and the banner variable gets no experiment value.
        assertTrue(sync.getSnapshot().getEnrolledIds().isEmpty());
        assertFalse(sync.getSnapshot().getExperiments().containsKey("banner"));

        apply(meta, "pro");
        // For pro experiment 2 is enrolled and banner takes the variant's value "big".
        assertEquals(Collections.singleton(2L), sync.getSnapshot().getEnrolledIds());
        assertEquals("big", sync.getSnapshot().getExperiments().get("banner").getValue());
    }
}
