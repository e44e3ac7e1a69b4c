/*
 * Uses the library only as an app in another package would, through static Apptimize calls. The
 * stub meta data serves experiment checkout_test, an int variable items of 3 and the flag
 * new_checkout. The test shows runTest doing nothing before setup. Once test infos appear, it runs
 * the served variant, reads the variable and flags, and gets a tracked event to the results
 * endpoint. tearDown reaches disable by reflection.
 */
package com.example.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.lang.reflect.Method;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeTest;
import com.apptimize.ExperimentKey;

import stubs.StubServer;

/** The app's calls as an app outside the library's package makes them: through the facade only. */
@RunWith(RobolectricTestRunner.class)
public class FacadeTest {
    private StubServer server;

    public static class CheckoutTest extends ApptimizeTest {
        /**
         * Names the branch runTest chose; it stays null while nothing has run.
         */
        String ran;
        @Override public void baseline() { ran = "baseline"; }
        public void variant1() { ran = "variant1"; }
    }

    @After
    public void tearDown() throws Exception {
        // The app has no call that stops the library; the next test class needs it stopped.
        Method disable = Apptimize.class.getDeclaredMethod("disable");
        disable.setAccessible(true);
        disable.invoke(null);
        server.stop();
    }

    @Test
    public void theAppRunsATestReadsAVariableAndAFlagAndTracksAnEvent() throws Exception {
        server = StubServer.start(0);
        server.metaData().serve("{\"generation\": 1, \"uploadUrls\": [\"results\"], \"variants\": [{\"experimentId\": 1,"
                + " \"experimentName\": \"checkout_test\", \"variantId\": 11, \"variantName\": \"variant1\", \"cycle\": 1,"
                + " \"alterations\": [{\"kind\": \"test\", \"key\": \"checkout_test\", \"method\": \"variant1\"},"
                + " {\"kind\": \"variable\", \"key\": \"items\", \"type\": \"int\", \"value\": 3}]}],"
                + " \"flags\": [{\"name\": \"new_checkout\"}]}");
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).setSystemService("", app.getSystemService(Context.ACTIVITY_SERVICE));
        CheckoutTest checkout = new CheckoutTest();
        // Called before setup: the checks below expect no branch to run and no test infos yet.
        Apptimize.runTest("checkout_test", checkout);
        assertNull("before setup nothing runs", checkout.ran);
        assertTrue(Apptimize.getTestInfos().isEmpty());

        Apptimize.setup(app, "app-key", new ApptimizeOptions().setSetupInBackground(false).setServerUrl(server.url()));
        // Polls up to 150 times, 100 ms apart, until setup's fetch has produced test infos.
        for (int i = 0; i < 150 && Apptimize.getTestInfos().isEmpty(); i++) {
            Thread.sleep(100);
        }
        Apptimize.runTest("checkout_test", checkout);
        assertEquals("variant1", checkout.ran);
        // items is served as 3, so the default 1 is not used.
        assertEquals(3, Apptimize.getIntegerValue("items", 1));
        assertTrue(Apptimize.getFlagValue("new_checkout"));
        // A flag absent from the served list reads false.
        assertFalse(Apptimize.getFlagValue("old_checkout"));

        Apptimize.trackEvent("purchase", ExperimentKey.EVENT, Collections.<String, Object>singletonMap("price", 4.99));
        // Polls the received bodies for up to 15 seconds until one mentions purchase.
        for (int i = 0; i < 150 && !server.results().received().toString().contains("purchase"); i++) {
            Thread.sleep(100);
        }
        // Checks for the quoted name, which is stricter than the loop's plain substring test.
        assertTrue(server.results().received().toString().contains("\"purchase\""));
    }
}
