/*
 * Exercises ApptimizeImpl and its Store against meta data that enrolls experiment 1, t1, in the
 * variant named variant1, with a test alteration for key t1 and an int variable v of 7. setUp
 * starts the stub server, runs setup and waits until the Store has a snapshot. Each test then
 * calls impl directly, and calls that need the scheduler go through inTask. tearDown disables the
 * library and stops the server.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/** The Store through ApptimizeImpl, on meta data that the stub server serves, enrolling experiment 1. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private StubServer server;
    private ApptimizeImpl impl;
    private final List<String> calls = new ArrayList<String>();

    /**
     * Records which branch runTest chose: baseline, or variant1 when the served test alteration
     * names that method.
     */
    public static class Code extends ApptimizeTest {
        final List<String> calls;
        Code(List<String> calls) { this.calls = calls; }
        @Override public void baseline() { calls.add("baseline"); }
        public void variant1() { calls.add("variant1"); }
    }

    @Before
    public void setUp() throws Exception {
        ApptimizeSetupTest.serveHiddenServiceName();
        server = StubServer.start(0);
        // The test alteration links key t1 to method variant1; t2 has none, so runTest on t2 falls
        // back to the baseline.
        server.metaData().serve("{\"generation\": 1, \"variants\": [{\"experimentId\": 1, \"experimentName\": \"t1\","
                + " \"variantId\": 11, \"variantName\": \"variant1\", \"cycle\": 1, \"alterations\": ["
                + "{\"kind\": \"test\", \"key\": \"t1\", \"method\": \"variant1\"},"
                + " {\"kind\": \"variable\", \"key\": \"v\", \"type\": \"int\", \"value\": 7}]}]}");
        Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key", new ApptimizeOptions().setServerUrl(server.url()));
        long deadline = System.currentTimeMillis() + 15000;
        // Waits up to 15 seconds, 50 ms apart, for the manager and its snapshot; impl may still be
        // null or lack a snapshot if the wait runs out.
        while ((Apptimize.manager == null || Apptimize.manager.getStore().getSnapshot() == null)
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        impl = Apptimize.manager;
    }

    @After
    public void tearDown() {
        Apptimize.disable();
        server.stop();
    }

    @Test
    public void runTestRunsTheEnrolledVariantAndCallsTheRunListeners() {
        impl.addTestRunListener(new Apptimize.OnTestRunListener() {
            @Override public void onTestRun(ApptimizeTestInfo info, Apptimize.IsFirstTestRun first) {
                calls.add("run " + info.getTestName() + " " + first);
            }
        });
        inTask(new Runnable() { public void run() {
            // t1 runs variant1 and fires the run listener with YES as its first run; t2, unknown
            // to the meta data, runs baseline and fires no listener.
            impl.runTest("t1", new Code(calls));
            impl.runTest("t2", new Code(calls));
        }});
        assertEquals("[variant1, baseline, run t1 YES]", calls.toString());
        assertTrue(impl.getTestInfos().get("t1").userHasParticipated());
    }

    @Test
    public void variableReadsTheServedValueAndTheDefaultOnATypeMismatch() {
        assertEquals(Integer.valueOf(7), impl.getVariableValue(ApptimizeVar.createInteger("v", 3)));
        // Drains earlier events first, so the check below sees only what the string read logged.
        impl.getConfig().getEvents().drainEvents();
        // v is served as an int, so a string read returns the default d and logs a VARIABLE_ERROR
        // event.
        assertEquals("d", impl.getVariableValue(ApptimizeVar.createString("v", "d")));
        assertTrue(impl.getConfig().getEvents().drainEvents().toString().contains("VARIABLE_ERROR"));
    }

    @Test
    public void attributesAreReadBack() {
        impl.setAttribute(AttributeScope.DEFAULT, "age", 30);
        assertEquals(30, impl.getAttribute("age"));
        // The attribute also shows up in the Store's session state, not only through getAttribute.
        assertEquals(30, impl.getStore().getSessionState().getAttributes().get("age"));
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
        // The listener may also hear the start-up enrollment, which can come late.
        int unenrolled = calls.indexOf("CUSTOMER_USER_ID_CHANGED t1");
        // From the unenrollment onward, the next two entries must be that unenrollment followed by
        // the new enrollment.
        assertEquals("[CUSTOMER_USER_ID_CHANGED t1, enrolled t1]", calls.subList(unenrolled, unenrolled + 2).toString());
        // The device id follows the value given to setPushToken.
        assertEquals("customer-2", impl.getDeviceId());
    }

    private static void inTask(final Runnable body) {
        // The tests assert right after inTask, so they rely on execute having run the body by the
        // time it returns.
        TaskScheduler.execute(new Task() { @Override public void run() { body.run(); } });
    }
}
