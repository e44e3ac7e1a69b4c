/*
 * Checks how TargetingCondition evaluates against a SessionState, returning TRUE, FALSE or null
 * for unknown. rule builds a condition through its non-public constructor with a null Config, and
 * map and session build the inputs. Each test evaluates rules over session config, user
 * attributes, lists of records and flags.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Targeting rules on a session; served rules read hidden ("") keys, so they are built with TargetingCondition's constructor. */
@RunWith(RobolectricTestRunner.class)
public class TargetingTest {
    private static final Boolean T = Boolean.TRUE;
    private static final Boolean F = Boolean.FALSE;

    private static TargetingCondition rule(ValueSource source, Operator operator, Object operand) throws Exception {
        // Reflection reaches the declared constructor; the condition type comes from
        // TargetingCondition.typeOf for the operator, and the Config argument is null.
        Constructor<TargetingCondition> c = TargetingCondition.class.getDeclaredConstructor(ConditionType.class, ValueSource.class,
                Operator.class, Object.class, Config.class);
        c.setAccessible(true);
        return c.newInstance(TargetingCondition.typeOf(operator), source, operator, operand, null);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<String, Object>();
        // Reads alternating keys and values: map("a", 1) gives {a=1}. An odd count throws
        // ArrayIndexOutOfBoundsException on the last key, and a non-string key throws
        // ClassCastException.
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static SessionState session(Map<String, Object> config, Map<String, Object> attributes) {
        // Only the session config and attributes vary; every other part is empty, with
        // DefaultSettings.INITIAL and 0.
        return new SessionState(new SessionConfig(config), attributes, map(), Collections.<String, Boolean>emptyMap(),
                Collections.<Map<String, Object>>emptyList(), Collections.<String, Set<String>>emptyMap(),
                DefaultSettings.INITIAL, 0);
    }

    private static SessionState attributes(Object... kv) {
        return session(map(), map(kv));
    }

    @Test
    public void attributeRuleFollowsTheUserAttribute() throws Exception {
        TargetingCondition gold = rule(new PropertyValueSource("plan"), Operator.EQUALS, "Gold");
        // Equality ignores case: operand Gold matches attribute gold, while a missing attribute
        // gives null rather than FALSE.
        assertEquals(T, gold.evaluate(attributes("plan", "gold")));
        assertEquals(F, gold.evaluate(attributes("plan", "silver")));
        assertNull(gold.evaluate(attributes()));
    }

    @Test
    public void sessionConfigValuesCompareAsNumbersAndLists() throws Exception {
        SessionState s = session(map("apiLevel", "30", "device", null), map());
        // The config string 30 compares as a number: it is above 28 and not at or below 29.5.
        assertEquals(T, rule(new AttributeCriterion("apiLevel"), Operator.GREATER_THAN, 28).evaluate(s));
        assertEquals(F, rule(new AttributeCriterion("apiLevel"), Operator.LESS_THAN_OR_EQUAL, 29.5).evaluate(s));
        // A null in the list leaves a failed match unknown: [28, null] gives null, while [28,
        // null, 30] still finds 30.
        assertEquals(T, rule(new AttributeCriterion("apiLevel"), Operator.IN_LIST, Arrays.asList(28, null, 30)).evaluate(s));
        assertNull(rule(new AttributeCriterion("apiLevel"), Operator.IN_LIST, Arrays.asList(28, null)).evaluate(s));
        assertEquals(T, rule(new AttributeCriterion("apiLevel"), Operator.NOT_IN_LIST, Arrays.asList(1, 2)).evaluate(s));
        // Key operators take a null source and the key name as operand; device is present with a
        // null value, so HAS_KEY and IS_NULL both hold.
        assertEquals(T, rule(null, Operator.HAS_KEY, "device").evaluate(s));
        assertEquals(T, rule(null, Operator.IS_NULL, "device").evaluate(s));
        assertEquals(T, rule(null, Operator.LACKS_KEY, "model").evaluate(s));
    }

    @Test
    public void combinedRulesAreThreeValued() throws Exception {
        SessionState s = attributes("plan", "gold");
        TargetingCondition yes = rule(new PropertyValueSource("plan"), Operator.EQUALS, "gold");
        TargetingCondition no = rule(new PropertyValueSource("plan"), Operator.EQUALS, "free");
        TargetingCondition unknown = rule(new PropertyValueSource("age"), Operator.GREATER_THAN, 18);
        // AND is null with TRUE and unknown, but FALSE once any part is FALSE; OR is TRUE once any
        // part is TRUE; NOT keeps unknown as unknown.
        assertNull(rule(null, Operator.AND, Arrays.asList(yes, unknown)).evaluate(s));
        assertEquals(F, rule(null, Operator.AND, Arrays.asList(unknown, no)).evaluate(s));
        assertEquals(T, rule(null, Operator.OR, Arrays.asList(unknown, yes)).evaluate(s));
        assertNull(rule(null, Operator.NOT, Arrays.asList(unknown)).evaluate(s));
        // IS_UNKNOWN and IS_KNOWN turn whether a result is known into a definite TRUE or FALSE.
        assertEquals(T, rule(null, Operator.IS_UNKNOWN, Arrays.asList(unknown)).evaluate(s));
        assertEquals(T, rule(null, Operator.IS_KNOWN, Arrays.asList(no)).evaluate(s));
    }

    @Test
    public void mapRuleMatchesAnyRecordAndFlagRuleReadsFlags() throws Exception {
        TargetingCondition bought = rule(new PropertyValueSource("purchases"), Operator.MATCHES_MAP, map("sku", "A1", "count", "2"));
        List<Map<String, Object>> hit = Arrays.asList(map("sku", "B2"), map("sku", "A1", "count", 2, "price", 3));
        // The list matches when any record holds every operand pair; the string 2 equals the
        // number 2, and extra keys such as price don't matter.
        assertEquals(T, bought.evaluate(attributes("purchases", hit)));
        // A count of 1 against 2 fails the only record, so the result is FALSE.
        assertEquals(F, bought.evaluate(attributes("purchases", Arrays.asList(map("sku", "A1", "count", 1)))));

        // A flag rule reads the session's flags, set with withFlags, not its attributes.
        TargetingCondition flag = rule(new KeyValueSource("newCheckout"), Operator.IS_TRUE, null);
        Map<String, Boolean> on = Collections.singletonMap("newCheckout", true);
        assertEquals(T, flag.evaluate(attributes().withFlags(on)));
        assertEquals(F, flag.evaluate(attributes().withFlags(Collections.singletonMap("newCheckout", false))));
    }
}
