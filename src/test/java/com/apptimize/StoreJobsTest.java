package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 3, 4, 6-9 through ApptimizeImpl and the Store built by Apptimize.setup, on a snapshot enrolling experiment 1. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {
    private ApptimizeImpl impl;
    private Store store;
    private final List<String> calls = new ArrayList<String>();

    public static class Code extends ApptimizeTest {
        final List<String> calls;
        Code(List<String> calls) { this.calls = calls; }
        @Override public void baseline() { calls.add("baseline"); }
        public void variant1() { calls.add("variant1"); }
    }

    @Before
    public void setUp() throws Exception {
        ApptimizeSetupTest.serveHiddenServiceName();
        Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key", new ApptimizeOptions().setSetupInBackground(false));
        impl = Apptimize.manager;
        store = impl.getStore();
        ExperimentAssignment meta = ExperimentAssignment.fromJson(new JSONObject("{generation:1,variants:[{experimentId:1,"
                + "experimentName:t1,variantId:11,variantName:variant1,cycle:1}]}"), impl.getConfig());
        Map<String, VariantInfo> tests = new HashMap<String, VariantInfo>();
        tests.put("t1", new TestRecord("t1", "variant1", false, 1L, 11L));
        Map<String, VariantInfo> vars = new HashMap<String, VariantInfo>();
        vars.put("v", new VariableValueRecord("v", VariableHelper.INTEGER, 7, "7", false, 1L, 11L));
        ConfigSource source = new ConfigSource("s", "k", "t", 0, meta, new HashSet<Long>(), 0, true);
        ((MetaDataStore) field(store, "v")).set(source);
        ExperimentSnapshot snapshot = new ExperimentSnapshot(source,
                tests, vars, Collections.singletonMap("t1", 1L), Collections.singleton(1L), tests.keySet(), new ArrayList<ActionList>());
        set(field(store, "C"), "snapshot", snapshot);
        Map<Long, ExperimentResult> results = Collections.singletonMap(1L, new ExperimentResult(1, 11, 1));
        ((gj) field(store, "a")).a(results, new ArrayList<ExperimentResult>());
    }

    @After
    public void tearDown() {
        Apptimize.disable();
    }

    @Test
    public void runTestRunsTheEnrolledVariantAndCallsTheRunListeners() {
        impl.addTestRunListener(new Apptimize.OnTestRunListener() {
            @Override public void onTestRun(ApptimizeTestInfo info, Apptimize.IsFirstTestRun first) {
                calls.add("run " + info.getTestName() + " " + first);
            }
        });
        inTask(new Runnable() { public void run() {
            impl.runTest("t1", new Code(calls));
            impl.runTest("t2", new Code(calls));
        }});
        assertEquals("[variant1, baseline, run t1 YES]", calls.toString());
        assertTrue(impl.getTestInfos().get("t1").userHasParticipated());
    }

    @Test
    public void variableReadsTheServedValueAndTheDefaultOnATypeMismatch() {
        assertEquals(Integer.valueOf(7), impl.getVariableValue(ApptimizeVar.createInteger("v", 3)));
        impl.getConfig().getEvents().drainEvents();
        assertEquals("d", impl.getVariableValue(ApptimizeVar.createString("v", "d")));
        assertTrue(impl.getConfig().getEvents().drainEvents().toString().contains("VARIABLE_ERROR"));
    }

    @Test
    public void trackedValuesLandInTheResultsAndAttributesAreReadBack() throws Exception {
        impl.putDouble("spend", 2.5);
        impl.putDouble("spend", 1.5);
        impl.setUserId("click");
        JSONObject values = ((gj) field(store, "a")).h().getEntries().get(1L).toJson().getJSONObject("values");
        assertEquals(4.0, values.getDouble("spend"), 0);
        assertEquals(1.0, values.getDouble("click"), 0);

        impl.setAttribute(AttributeScope.DEFAULT, "age", 30);
        assertEquals(30, impl.getAttribute("age"));
        assertEquals(30, store.getSessionState().getAttributes().get("age"));
        impl.clearAttributes(AttributeScope.DEFAULT);
        assertEquals(null, impl.getAttribute("age"));
    }

    @Test
    public void aCustomerIdChangeUnenrollsAndEnrollsAgain() {
        impl.addEnrollmentListener(new Apptimize.OnTestEnrollmentChangedListener() {
            @Override public void onEnrolledInTest(ApptimizeTestInfo info) { calls.add("enrolled " + info.getTestName()); }
            @Override public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                calls.add(reason + " " + info.getTestName());
            }
        });
        inTask(new Runnable() { public void run() { impl.setPushToken("customer-2"); }});
        assertEquals("[CUSTOMER_USER_ID_CHANGED t1, enrolled t1]", calls.toString());
        assertEquals("customer-2", impl.getDeviceId());
    }

    private static void inTask(final Runnable body) {
        TaskScheduler.execute(new Task() { @Override public void run() { body.run(); } });
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }
}
