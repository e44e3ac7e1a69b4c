/*
 * Checks that meta data from the stub server reaches the Store, survives a restart while the
 * server is down, and triggers the app's listeners. startAndAwait runs setup in the foreground and
 * polls the Store for the variable color, which CHECKOUT sets to red. The first test runs it twice
 * with a disable in between. The second queues setup and listener registration on TaskScheduler
 * and pumps the main looper until both notifications arrive.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubs.StubServer;

/** Meta data served by the server is fetched and applied, and applied again at a restart with the server down. */
@RunWith(RobolectricTestRunner.class)
public class ServedMetaDataTest {
    /**
     * One experiment, Checkout, with variant b, whose only alteration sets the string variable
     * color to red.
     */
    private static final String CHECKOUT = "{\"generation\": 2, \"variants\": [{\"experimentId\": 1, \"experimentName\": "
            + "\"Checkout\", \"variantId\": 11, \"variantName\": \"b\", \"alterations\": [{\"kind\": \"variable\", "
            + "\"key\": \"color\", \"type\": \"string\", \"value\": \"red\"}]}]}";
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Apptimize.disable();
    }

    private VariantInfo startAndAwait(String serverUrl) throws InterruptedException {
        Apptimize.setup(context, "app-key", new ApptimizeOptions().setSetupInBackground(false).setServerUrl(serverUrl));
        Store store = Apptimize.manager.getStore();
        // Polls at most 100 times, 100 ms apart, so about ten seconds; the value may still be null
        // when the wait runs out.
        for (int i = 0; i < 100 && store.getValue("color") == null; i++) {
            Thread.sleep(100);
        }
        return store.getValue("color");
    }

    @Test
    public void fetchedMetaDataIsAppliedAndAppliedAgainAfterARestartWithTheServerDown() throws Exception {
        ApptimizeSetupTest.serveHiddenServiceName();
        StubServer server = StubServer.start(0);
        server.metaData().serve(CHECKOUT);
        String url = server.url();
        try {
            assertEquals("red", startAndAwait(url).getValue());
        } finally {
            // The server is stopped before the restart, so the second run can only get red from
            // what the first run kept.
            server.stop();
        }
        // Ends the first instance so that the setup below starts over.
        Apptimize.disable();

        assertEquals("red", startAndAwait(url).getValue());
    }

    /** The app's listeners, added before the fetched meta data is applied, are called when the apply ends. */
    @Test
    public void theListenersAreCalledWhenTheFetchedMetaDataIsApplied() throws Exception {
        ApptimizeSetupTest.serveHiddenServiceName();
        final StubServer server = StubServer.start(0);
        server.metaData().serve(CHECKOUT);
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        try {
            // Setup and the listeners in one task, so that the listeners are in before the fetch's apply reaches the Store
            TaskScheduler.execute(new Task() {
                @Override
                public void run() {
                    Apptimize.setup(context, "app-key",
                            new ApptimizeOptions().setSetupInBackground(false).setServerUrl(server.url()));
                    Apptimize.manager.addExperimentsProcessedListener(new Apptimize.OnExperimentsProcessedListener() {
                        @Override public void onExperimentsProcessed() { calls.add("processed"); }
                    });
                    Apptimize.manager.addEnrollmentListener(new Apptimize.OnTestEnrollmentChangedListener() {
                        @Override public void onEnrolledInTest(ApptimizeTestInfo info) { calls.add("enrolled " + info.getTestName()); }
                        @Override public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) { }
                    });
                }
            });
            // The notifications run on the main thread: keep its looper going, as Android would
            List<String> wanted = Arrays.asList("processed", "enrolled Checkout");
            // Idles the main looper every 20 ms for up to 15 seconds, stopping as soon as both
            // wanted calls are in.
            for (long end = System.currentTimeMillis() + 15000; !calls.containsAll(wanted) && System.currentTimeMillis() < end; ) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // The message shows the calls that did arrive if one is missing.
            assertTrue(calls.toString(), calls.containsAll(wanted));
        } finally {
            server.stop();
        }
    }
}
