/*
 * Starts the SDK against a stub server with a dashboard socket and opens an activity so the
 * library connects. The tests then check both directions of that socket: a JSON message from the
 * server reaches the tracker's command handler, and setting an attribute makes the library send
 * its attribute key list. Setup runs in the foreground, so Apptimize.manager exists when setup
 * returns. Each test ends by disabling the SDK before the server stops.
 */
package com.apptimize;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DashboardSocket;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DashboardSessionTest {
    private StubServer server;
    private DashboardSocket dashboard;

    @Before
    public void startSession() throws Exception {
        ApptimizeSetupTest.serveHiddenServiceName();
        server = StubServer.start(0);
        dashboard = server.dashboard();
        // Foreground setup makes Apptimize.setup finish its work before returning, which the
        // manager check on the next line relies on.
        Apptimize.setup(RuntimeEnvironment.getApplication(), "dashboard-test-key", new ApptimizeOptions()
                .setServerUrl(server.url()).setDashboardUrl(dashboard.url()).setSetupInBackground(false));
        assertNotNull(Apptimize.manager);
        // Building and setting up an Activity drives it through its start; per the assertion's
        // message, the first started activity is what opens the dashboard socket.
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue("the app's first started activity opens the dashboard socket", dashboard.awaitLibrary(10000));
        // the server sees the socket open before the library does; the library's ConfigJson shows its side is open
        assertNotNull(dashboard.awaitMessage(0, 10000));
    }

    @After
    public void stop() {
        // The SDK is disabled first so the library stops using the socket before the server behind
        // it goes away.
        Apptimize.disable();
        server.stop();
    }

    /** The message types are hidden strings (""), so every JSON message lands in the first handler: refresh. */
    @Test
    public void aMessageFromTheServerReachesItsHandler() throws Exception {
        // The latch lets the test wait up to 10 seconds for refresh to be called, whichever thread
        // calls it.
        final CountDownLatch refreshed = new CountDownLatch(1);
        // Replaces the tracker's handler with one whose refresh counts down the latch; every other
        // callback stays a no-op.
        Apptimize.manager.getTracker().setCommandHandler(new RecordingHandler() {
            @Override
            public void refresh() {
                refreshed.countDown();
            }
        });
        // An empty JSON object is enough, since with the hidden type strings every message is
        // routed to refresh.
        assertTrue(dashboard.sendToLibrary("{}"));
        assertTrue(refreshed.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void settingAnAttributeSendsTheKeyList() throws Exception {
        Apptimize.manager.setAttribute(AttributeScope.DEFAULT, "plan", "gold");
        // Reads the library's messages in order from index 0, waiting up to 10 s for each; it ends
        // only on a key list containing "plan" or on a null message, which fails the assert, so
        // earlier messages are skipped.
        for (int i = 0; ; i++) {
            String message = dashboard.awaitMessage(i, 10000);
            assertNotNull("no key list arrived", message);
            // The key list sits under the hidden key "", and optJSONArray gives null for messages
            // without an array there.
            JSONArray keys = new JSONObject(message).optJSONArray("");
            if (keys != null && keys.toString().contains("\"plan\"")) {
                return;
            }
        }
    }

    /**
     * A CommandHandler whose callbacks all do nothing, so a test overrides only the one it
     * watches.
     */
    private static class RecordingHandler implements CommandHandler {
        public void refresh() {
        }

        public void handleCommand(JSONObject message) {
        }

        public void applyChange(JSONObject message) {
        }

        public void revertChange(JSONObject message) {
        }

        public void previewChange(JSONObject message) {
        }

        public void updateState(JSONObject message) {
        }

        public void syncState(JSONObject message) {
        }
    }
}
